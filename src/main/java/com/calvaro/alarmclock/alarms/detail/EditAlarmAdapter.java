/*
 * Draws the alarm editor's settings list with one row per ItemType value, in enum order. Each
 * row's position doubles as its view type, so ordinals tie together positions, view types and the
 * item passed back to the listener. setData installs the alarm and melody title and redraws
 * everything, while setPlaying redraws only the volume row. Holders turn taps, checkbox toggles
 * and seek bar drags into AlarmEditListener calls. The listener, not the adapter, changes the
 * alarm and asks for redraws.
 */
package com.calvaro.alarmclock.alarms.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.ui.AlarmScheduler;

import com.calvaro.alarmclock.R;
import com.calvaro.alarmclock.provider.Alarm;

public class EditAlarmAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Context context;
    private AlarmEditListener listener;
    private String melodyTitle = null;
    private Alarm alarm = null;
    /**
     * Whether a ringtone preview is playing. It only controls the stop button on the volume row.
     */
    private boolean playing = false;
    /**
     * Defines the row order. Reordering the constants reorders the rows, and every lookup by
     * ordinal follows along.
     */
    enum ItemType {
        TURN_FLAG, REPEAT_TYPE,
        MELODY, VOLUME, POSTPONE, INCREASE_VOLUME_FLAG
    }

    /**
     * Implemented by the editing fragment. Holders report toggles, clicks on dialog-opening rows,
     * user volume changes and stop requests through it.
     */
    interface AlarmEditListener {
        void onToggled(ItemType itemType, boolean isCheck);
        void onItemClicked(ItemType itemType);
        void onVolumeChanged(int volume);
        void onStopPreview();
    }
    public EditAlarmAdapter(Context context, AlarmEditListener listener, boolean playing) {
        this.context = context;
        this.listener = listener;
        this.playing = playing;
    }

    public void setData(Alarm alarm, String melodyTitle) {
        this.alarm = alarm;
        this.melodyTitle = melodyTitle;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One row per ItemType once an alarm has been set, none before.
        return alarm == null ? 0 : ItemType.values().length;
    }

    /**
     * Each position gets its own view type, so onCreateViewHolder picks the layout from the
     * ItemType at that ordinal, and a holder is never rebound to a different row type.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Each holder cast matches the row type, because onCreateViewHolder built that holder from
        // the same ordinal.
        switch (ItemType.values()[position]) {
            case TURN_FLAG: {
                BooleanHolder booleanHolder = (BooleanHolder)holder;
                booleanHolder.checkBox.setText(R.string.turn_in);
                booleanHolder.checkBox.setChecked(alarm.isEnabled());
                break;
            }
            case INCREASE_VOLUME_FLAG: {
                BooleanHolder booleanHolder = (BooleanHolder)holder;
                booleanHolder.checkBox.setText(R.string.volume_increase_flag);
                booleanHolder.checkBox.setChecked(alarm.isSmoothVolume());
                break;
            }
            case REPEAT_TYPE: {
                RepeatHolder repeatHolder = (RepeatHolder)holder;
                if (alarm != null) {
                    repeatHolder.textView.setText(AlarmScheduler.describeRepeat(context, alarm.getRepeatType(), true));
                }
                break;
            }
            case MELODY: {
                MelodyHolder melodyHolder = (MelodyHolder)holder;
                melodyHolder.textView.setText(melodyTitle);
                break;
            }
            case POSTPONE: {
                PostponeHolder postponeHolder = (PostponeHolder)holder;
                // The start time is in milliseconds and shown as whole minutes, so 900000 gives
                // 15. Zero or negative values show the never string.
                if (alarm.getStartTime() > 0) {
                    long minutes = alarm.getStartTime()/60000L;
                    postponeHolder.textView.setText(String.format("%d %s", minutes, context.getString(R.string.minutes)));
                } else {
                    postponeHolder.textView.setText(R.string.never);
                }
                break;
            }
            case VOLUME: {
                VolumeHolder volumeHolder = (VolumeHolder)holder;
                volumeHolder.seekBar.setProgress(alarm.getVolume());
                // The stop button is visible only during a preview, letting the user end it
                // without dragging.
                if (playing) {
                    volumeHolder.stopButton.setVisibility(View.VISIBLE);
                } else {
                    volumeHolder.stopButton.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (ItemType.values()[viewType]) {
            case TURN_FLAG: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_boolean_type_item, parent, false);
                holder = new BooleanHolder(view, listener);
                break;
            }
            case INCREASE_VOLUME_FLAG: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_boolean_type_item, parent, false);
                holder = new BooleanHolder(view, listener);
                break;
            }
            case REPEAT_TYPE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_repeat_type_item, parent, false);
                holder = new RepeatHolder(view, listener);
                break;
            }
            case POSTPONE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_postpone_time_item, parent, false);
                holder = new PostponeHolder(view, listener);
                break;
            }
            case VOLUME: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_volume_item, parent, false);
                holder = new VolumeHolder(view, listener);
                break;
            }
            case MELODY: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_melody_item, parent, false);
                holder = new MelodyHolder(view, listener);
                break;
            }
        }
        return holder;
    }

    /**
     * Only the volume row depends on this flag, so only that row is rebound.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        notifyItemChanged(ItemType.VOLUME.ordinal());
    }

    /**
     * Shared by both checkbox rows. The adapter position picks which flag the listener toggles.
     */
    public static class BooleanHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public AlarmEditListener listener;

        public BooleanHolder(View view, AlarmEditListener listener) {
            super(view);
            this.checkBox = view.findViewById(R.id.cb);
            this.listener = listener;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (BooleanHolder.this.listener != null) {
                        EditAlarmAdapter.ItemType item = EditAlarmAdapter.ItemType.values()[getAdapterPosition()];
                        BooleanHolder.this.listener.onToggled(item, BooleanHolder.this.checkBox.isEnabled());
                    }
                }
            });
            // Tapping anywhere on the row flips the checkbox and reports the new checked state.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BooleanHolder.this.checkBox.setChecked(!BooleanHolder.this.checkBox.isChecked());
                    if (BooleanHolder.this.listener != null) {
                        EditAlarmAdapter.ItemType item = EditAlarmAdapter.ItemType.values()[getAdapterPosition()];
                        BooleanHolder.this.listener.onToggled(item, BooleanHolder.this.checkBox.isChecked());
                    }
                }
            });
            // A tap on the checkbox itself has already toggled it, so this listener only reports
            // the state.
            this.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox)v).isChecked();
                    if (BooleanHolder.this.listener != null) {
                        EditAlarmAdapter.ItemType item = EditAlarmAdapter.ItemType.values()[getAdapterPosition()];
                        BooleanHolder.this.listener.onToggled(item, checked);
                    }
                }
            });
        }

    }

    /**
     * A click reports POSTPONE, found by adapter position, and the fragment opens the postpone
     * dialog.
     */
    public static class PostponeHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public AlarmEditListener listener;

        public PostponeHolder(View view, AlarmEditListener listener) {
            super(view);
            this.textView = view.findViewById(R.id.tv2);
            this.listener = listener;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PostponeHolder.this.listener != null) {
                        EditAlarmAdapter.ItemType item = EditAlarmAdapter.ItemType.values()[getAdapterPosition()];
                        PostponeHolder.this.listener.onItemClicked(item);
                    }
                }
            });
        }

    }
    public static class VolumeHolder extends RecyclerView.ViewHolder {
        public AlarmEditListener listener;
        public SeekBar seekBar;
        public ImageView stopButton;

        public VolumeHolder(View view, AlarmEditListener listener) {
            super(view);
            this.seekBar = view.findViewById(R.id.seekBarVolume);
            this.stopButton = view.findViewById(R.id.btnStop);
            this.listener = listener;
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are reported, so setProgress during binding never starts a
                    // preview.
                    if (VolumeHolder.this.listener != null && fromUser) {
                        VolumeHolder.this.listener.onVolumeChanged(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Asks the fragment to stop the preview, and the fragment then hides this button
            // through setPlaying.
            this.stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (VolumeHolder.this.listener != null) {
                        VolumeHolder.this.listener.onStopPreview();
                    }
                }
            });

        }

    }
    /**
     * A click reports REPEAT_TYPE, found by adapter position, and the fragment opens the repeat
     * dialog.
     */
    public static class RepeatHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public AlarmEditListener listener;

        public RepeatHolder(View view, AlarmEditListener listener) {
            super(view);
            this.textView = view.findViewById(R.id.tv2);
            this.listener = listener;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (RepeatHolder.this.listener != null) {
                        EditAlarmAdapter.ItemType item = EditAlarmAdapter.ItemType.values()[getAdapterPosition()];
                        RepeatHolder.this.listener.onItemClicked(item);
                    }
                }
            });
        }

    }
    /**
     * A click reports MELODY, found by adapter position, and the fragment starts the melody
     * picker.
     */
    public static class MelodyHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public AlarmEditListener listener;

        public MelodyHolder(View view, AlarmEditListener listener) {
            super(view);
            this.textView = view.findViewById(R.id.tv2);
            this.listener = listener;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MelodyHolder.this.listener != null) {
                        EditAlarmAdapter.ItemType item = EditAlarmAdapter.ItemType.values()[getAdapterPosition()];
                        MelodyHolder.this.listener.onItemClicked(item);
                    }
                }
            });
        }
    }
}
