/*
 * Edits one alarm, either loaded by the id in the activity's EXTRA_ALARM_ID extra or created with
 * defaults, then saves it to the store and the scheduler. onCreateView builds the alarm, a time
 * picker and a list whose rows the adapter draws from the shared alarm field. Row events come back
 * through the AlarmEditListener methods, which change that alarm and tell the adapter which row to
 * redraw. The repeat and postpone rows open the nested dialogs through the activity, and confirmed
 * values return through the activity to setRepeatFlags or setPostponeTime. The melody row starts
 * MelodyActivity and reads its result in onActivityResult, while the volume row starts or adjusts
 * a ringtone preview that onPause and onStopPreview stop.
 */
package com.calvaro.alarmclock.alarms.detail;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.store.AlarmDao;
import app.alarm.ui.AlarmScheduler;
import app.alarm.ui.DividerDecoration;

import com.calvaro.alarmclock.R;
import com.calvaro.alarmclock.melody.MelodyActivity;
import com.calvaro.alarmclock.provider.Alarm;
import com.calvaro.alarmclock.service.MusicForegroundService;
import com.calvaro.dateview.charting.DateView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class EditAlarmActivityFragment extends Fragment implements EditAlarmAdapter.AlarmEditListener {

    private FloatingActionButton saveButton;
    private DateView timeView;
    private RecyclerView recyclerView;
    /**
     * Display name of the chosen melody. It is filled from the ringtone while building the view or
     * from MelodyActivity's result, and passed to the adapter together with the alarm.
     */
    private String melodyTitle = null;
    private EditAlarmAdapter adapter = null;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * The alarm being edited, shared with the adapter through setData. Every row change writes
     * into it, and nothing reaches the store until saveAlarm runs.
     */
    private Alarm alarm = null;

    /**
     * True while a ringtone preview plays. onVolumeChanged uses it to choose between starting
     * playback and only changing the volume, and onPause uses it to stop the preview.
     */
    private boolean previewing = false;

    private AudioManager audioManager = null;

    public EditAlarmActivityFragment() {
    }

    /**
     * The button is hidden, not only disabled, so a save cannot be requested before the picker
     * holds a full time.
     */
    private void setSaveButtonEnabled(boolean enabled) {
        saveButton.setEnabled(enabled);
        saveButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the picker on each resume so the button matches whatever time the view holds.
        setSaveButtonEnabled(timeView.isTimeComplete());
    }

    /**
     * Converts the picker's time to seconds since midnight, so 7:30 gives 7*3600 + 30*60 = 27000,
     * and uses the same value as the sort order. It also clears any postpone time. An id above
     * zero means the alarm is already stored and is updated. Otherwise the alarm is inserted and
     * the id parsed from the returned URI is written back before scheduling.
     */
    public void saveAlarm() {
        int hours = timeView.getHour();
        int minutes = timeView.getMinute();
        alarm.setTime(hours * 60 * 60 + minutes * 60);
        alarm.setSortOrder(alarm.getTime());
        alarm.setPostponeTime(0);
        long id = alarm.getId();
        if (id > 0) {
            AlarmDao.getInstance().updateAlarm(getContext(), alarm);
        } else {
            Uri uri = AlarmDao.getInstance().insertAlarm(getContext(), alarm);
            id = ContentUris.parseId(uri);
            alarm.setId(id);
        }

        // Enabled alarms are scheduled and disabled ones are cancelled through the scheduler, so
        // saving with the switch off also cancels the alarm.
        if (alarm.isEnabled()) {
            AlarmScheduler.scheduleAlarm(getContext(), alarm, false);
        } else {
            AlarmScheduler.cancelAlarm(getContext(), alarm);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops the preview whenever the fragment pauses, so the ringtone is not left playing
        // behind other screens.
        if (previewing) {
            onStopPreview();
        }
    }

    /**
     * Called through the activity once the postpone dialog is confirmed. The value becomes the
     * alarm's start time. Only the row at the POSTPONE ordinal is redrawn, which relies on row
     * positions equalling enum ordinals.
     */
    public void setPostponeTime(long postponeTime) {
        alarm.setStartTime(postponeTime);
        adapter.notifyItemChanged(EditAlarmAdapter.ItemType.POSTPONE.ordinal());
    }

    /**
     * Called through the activity once the repeat dialog is confirmed. Only the REPEAT_TYPE row is
     * redrawn.
     */
    public void setRepeatFlags(int repeatType) {
        alarm.setRepeatType(repeatType);
        adapter.notifyItemChanged(EditAlarmAdapter.ItemType.REPEAT_TYPE.ordinal());
    }

    @Override
    public void onStopPreview() {
        // Clears the flag and tells the adapter, so the volume row hides its stop button as
        // playback stops.
        previewing = false;
        adapter.setPlaying(false);
        MusicForegroundService.stopRingtone(getContext(), false);
    }

    @Override
    public void onVolumeChanged(int volume) {
        // The first drag starts the ringtone at the chosen volume and shows the stop button. Later
        // drags during playback only set the music stream volume, mapped through
        // computeVolumeIndex, without restarting the ringtone.
        boolean oldPreview = previewing;
        alarm.setVolume(volume);
        previewing = true;
        if (!oldPreview) {
            MusicForegroundService.startRingtone(getContext(), alarm.getMelodyUri(), volume, false, false);
            adapter.setPlaying(previewing);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    MusicForegroundService.computeVolumeIndex(audioManager, volume),
                    0);
        }
    }

    @Override
    public void onItemClicked(EditAlarmAdapter.ItemType itemType) {
        // Repeat and postpone open dialogs through the hosting activity, so the casts require
        // EditAlarmActivity as the host. Other item types do nothing on click.
        switch (itemType) {
            case REPEAT_TYPE: {
                ((EditAlarmActivity)getActivity()).showRepeatDialog(alarm);
                break;
            }
            case MELODY: {
                Intent intent = new Intent(getContext(), MelodyActivity.class);
                // Passes the current melody to the picker. Request code 455 must match the check
                // in onActivityResult.
                intent.putExtra("EXTRA_MELODY_URI", alarm.getMelodyUri());
                startActivityForResult(intent, 455);
                break;
            }
            case POSTPONE: {
                ((EditAlarmActivity)getActivity()).showPostponeDialog(alarm);
                break;
            }
            default:
                break;
        }
    }



    @Override
    public void onToggled(EditAlarmAdapter.ItemType itemType, boolean isCheck) {
        // Only the two checkbox rows change the alarm here, and the change stays in memory until
        // saved.
        switch (itemType) {
            case TURN_FLAG: {
                alarm.setEnabled(isCheck);
                break;
            }
            case INCREASE_VOLUME_FLAG: {
                alarm.setSmoothVolume(isCheck);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stores the URI string from the extra. When no title extra is returned, the title falls
        // back to the ringtone title read from the result's data URI.
        if (requestCode == 455 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            alarm.setMelodyUri(data.getStringExtra("EXTRA_MELODY_URI"));
            melodyTitle = data.getStringExtra("EXTRA_MELODY_TITLE");
            if (melodyTitle == null) {
                melodyTitle = RingtoneManager.getRingtone(getContext(), uri).getTitle(getContext());
            }
            // If the result arrives before the view exists, the title stays in melodyTitle and
            // onCreateView passes it on later.
            if (adapter != null) {
                adapter.setData(alarm, melodyTitle);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retaining the instance keeps the alarm, title and preview flag across configuration
        // changes. The alarm == null check below then avoids reloading and dropping unsaved edits.
        setRetainInstance(true);
        // A missing extra gives -1, which skips the lookup and leads to a new alarm.
        long alarmId = getActivity().getIntent().getLongExtra("EXTRA_ALARM_ID", -1);
        if (alarmId >= 0 && alarm == null) {
            alarm = AlarmDao.getInstance().getAlarmById(getContext(), alarmId);
        }
        // Also reached when the lookup returns no alarm. A new alarm gets repeat flag 1, smooth
        // volume, enabled state and the default ringtone with its title, when a default exists.
        if (alarm == null) {
            alarm = new Alarm();
            alarm.setRepeatType(1);
            alarm.setSmoothVolume(true);
            alarm.setEnabled(true);
            Uri defaultAlarmUri = RingtoneManager.getActualDefaultRingtoneUri(getActivity().getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
            if (defaultAlarmUri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), defaultAlarmUri);
                alarm.setMelodyUri(defaultAlarmUri.toString());
                if (ringtone != null) {
                    melodyTitle = ringtone.getTitle(getContext());
                }
            }
        }
        // Loaded alarms get their title from the stored melody URI.
        if (melodyTitle == null && alarm.getMelodyUri() != null) {
            Uri ringtoneUri = Uri.parse(alarm.getMelodyUri());
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);
            if (ringtone != null) {
                melodyTitle = ringtone.getTitle(getContext());
            }
        }

        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        View view = inflater.inflate(R.layout.fragment_edit_alarm, container, false);
        saveButton = view.findViewById(R.id.fab_save);
        saveButton.setColorFilter(Color.WHITE);
        timeView = view.findViewById(R.id.dt_view);
        recyclerView = view.findViewById(R.id.rv_alarm);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAlarm();
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
        // The current preview flag is passed in so a rebuilt list starts with the same playing
        // state as the fragment.
        adapter = new EditAlarmAdapter(getContext(), this, previewing);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerDecoration(getContext()));
        recyclerView.setAdapter(adapter);
        adapter.setData(alarm, melodyTitle);
        // A non-negative time is shown in a collapsed picker. Otherwise the picker opens expanded
        // to ask for a time.
        if (alarm.getTime() >= 0) {
            timeView.setTime(alarm.getHours(), alarm.getMinutes());
            timeView.setExpand(false);
        } else {
            timeView.setExpand(true);
        }
        // Clearing the time hides the save button and setting one shows it, so the button tracks
        // whether a time is chosen.
        timeView.setOnChangeListener(new DateView.OnTimeChangeListener() {
            @Override
            public void onTimeCleared() {
                setSaveButtonEnabled(false);
            }

            @Override
            public void onTimeSet(int hour, int minute) {
                setSaveButtonEnabled(true);
            }
        });
        return view;
    }

    /**
     * Single-choice dialog whose rows match POSTPONE_TIMES by index. The choice is kept in
     * postponeMillis and sent to the activity only on OK, so Cancel leaves the alarm unchanged.
     */
    public static class PostponeDialog extends DialogFragment {
        /**
         * Long.MIN_VALUE equals the first POSTPONE_TIMES entry, so an unset value selects the
         * first row.
         */
        private long postponeMillis = Long.MIN_VALUE;
        public PostponeDialog() {
        }
        public static PostponeDialog newInstance(long postponeMillis){
            PostponeDialog dialog = new PostponeDialog();
            dialog.postponeMillis = postponeMillis;
            return dialog;
        }
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            //alarm dialog title
            View view = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_title_layout, null);
            TextView titleTextView = view.findViewById(R.id.tv);
            titleTextView.setText(R.string.postpone);
            builder.setCustomTitle(view);
            // index of the current value, or the array length when it is not listed
            int selectedIndex = 0;
            // Finds the matching index; for example, 600000 stops at index 2.
            while (selectedIndex < POSTPONE_TIMES.length && POSTPONE_TIMES[selectedIndex] != postponeMillis) {
                selectedIndex++;
            }
            builder.setSingleChoiceItems(R.array.postpone_time_array, selectedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    postponeMillis = POSTPONE_TIMES[which];
                }
            });
            // Sends whatever postponeMillis holds, which is the initial value if no row was
            // tapped.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((EditAlarmActivity)getActivity()).onPostponeSelected(postponeMillis);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return builder.create();
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @Override
        public void onDestroyView() {
            // The dialog is retained, so it keeps its selection across a configuration change.
            // Clearing the dismiss message while its view is destroyed keeps that teardown from
            // dismissing the retained dialog.
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
        }
    }

    /**
     * Multi-choice dialog whose row indexes map to the bits in DAY_FLAGS. repeatFlags accumulates
     * the checks and is sent to the activity only on OK.
     */
    public static class RepeatDialog extends DialogFragment {
        public int repeatFlags = 1;
        public RepeatDialog() {
        }
        /**
         * Maps each bit to its row; for example, flags 12 (4|8) check rows 2 and 3.
         */
        private boolean[] toCheckedStates(int checkedFlags) {
            boolean[] checkedStates = new boolean[DAY_FLAGS.length];
            for (int index = 0;index < DAY_FLAGS.length;index ++) {
                if ((DAY_FLAGS[index] & checkedFlags) > 0) {
                    checkedStates[index] = true;
                } else {
                    checkedStates[index] = false;
                }
            }
            return checkedStates;
        }
        public static RepeatDialog newInstance(int repeatFlags) {
            RepeatDialog dialog = new RepeatDialog();
            dialog.repeatFlags=  repeatFlags;
            return dialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            //alarm dialog title
            View view = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_title_layout, null);
            TextView titleTextView = view.findViewById(R.id.tv);
            titleTextView.setText(R.string.repetition);
            builder.setCustomTitle(view);

            boolean[] checkedStates = toCheckedStates(repeatFlags);
            builder.setMultiChoiceItems(R.array.alarm_repeat_type, checkedStates, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Unchecking uses XOR, which clears the bit because the row was checked; for
                    // example, 24 with row 3 unchecked becomes 16.
                    if (isChecked) {
                        repeatFlags |= DAY_FLAGS[which];
                    } else {
                        repeatFlags ^= DAY_FLAGS[which];
                    }
                    // Rows 0 and 1 exclude every other row: checking either one unchecks all
                    // others and sets flags to exactly 1 or 2. Checking a later row unchecks both
                    // and masks off bits 1 and 2. For example, from 1, checking row 3 gives 1|8 =
                    // 9, then 9 & 0x1fc = 8.
                    if (isChecked) {
                        if (which == 0) {
                            //keep only the first option checked
                            int index = 0;
                            while (index < DAY_FLAGS.length) {
                                if (index != which) {
                                    // Both the backing array and the visible list are updated, so
                                    // the shown checks stay in step with repeatFlags.
                                    checkedStates[index] = false;
                                    ((AlertDialog)dialog).getListView().setItemChecked(index, false);
                                }
                                index++;
                            }
                            repeatFlags = 1;
                        } else if (which == 1) {
                            //keep only the second option checked
                            int index = 0;
                            while (index < DAY_FLAGS.length) {
                                if (index != which) {
                                    checkedStates[index] = false;
                                    ((AlertDialog)dialog).getListView().setItemChecked(index, false);
                                }
                                index++;
                            }
                            repeatFlags = 2;
                        } else {
                            //uncheck the first two options
                            checkedStates[0] = false;
                            checkedStates[1] = false;
                            ((AlertDialog)dialog).getListView().setItemChecked(0, false);
                            ((AlertDialog)dialog).getListView().setItemChecked(1, false);
                            repeatFlags &= 0x1fc;
                        }
                    }
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((EditAlarmActivity)getActivity()).onRepeatSelected(repeatFlags);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //cancel
                }
            });
            return builder.create();
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @Override
        public void onDestroyView() {
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setDismissMessage(null);
            }
            super.onDestroyView();
        }
    }
    /**
     * One bit per repeat row, in row order. The values double, so flags combine with OR and test
     * with AND.
     */
    public static final int[] DAY_FLAGS = new int[]{
            1,
            2,
            4,
            8,
            16,
            32,
            64,
            128,
            256
    };
    /**
     * Postpone choices in milliseconds, in row order. The adapter shows positive values as minutes
     * (300000 / 60000 = 5) and anything at or below zero, including the first entry, as never.
     */
    public static final long[] POSTPONE_TIMES = {Long.MIN_VALUE, 300000L, 600000L, 900000L, 1200000L, 1800000L, 3600000L};
}
