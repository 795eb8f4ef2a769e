/*
 * Shows alarms in a RecyclerView, one row per Alarm with its formatted time, a repeat description
 * and an enabled checkbox. Each row holder is built with the OnAlarmActionListener and reports
 * taps, long presses, checkbox clicks and edit clicks by adapter position. The list is held by
 * reference, so the owner and the adapter see the same entries. removeItem does not notify the
 * RecyclerView, so the caller must call notifyItemRemoved itself.
 */
package com.calvaro.alarmclock.alarms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.ui.AlarmScheduler;

import com.calvaro.alarmclock.R;
import com.calvaro.alarmclock.provider.Alarm;

import java.util.List;

public class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.AlarmViewHolder> {
    private Context context = null;
    private List<Alarm> alarms;
    private OnAlarmActionListener listener;
    
    public AlarmAdapter(Context context, List<Alarm> alarms, OnAlarmActionListener listener) {
        this.context = context;
        this.alarms = alarms;
        this.listener = listener;
    }
    
    /**
     * Swaps the two entries rather than shifting the ones in between; moving 0 to 2 in [A, B, C]
     * gives [C, B, A]. For adjacent positions a swap and a move give the same order.
     */
    public void moveItem(int oldPos, int newPos) {
        notifyItemMoved(oldPos, newPos);
        Alarm from = alarms.get(oldPos);
        Alarm to = alarms.get(newPos);
        alarms.set(newPos, from);
        alarms.set(oldPos, to);
    }
    
    @Override
    public AlarmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                               .inflate(R.layout.alarm_item_list, parent, false);
        return new AlarmViewHolder(v, listener);
    }
    
    @Override
    public void onBindViewHolder(AlarmViewHolder holder, int position) {
        Alarm alarm = alarms.get(position);
        holder.titleView.setText(AlarmScheduler.formatAlarmTime(alarm));
        // When the repeat type equals 1 the days line is hidden, and its text is cleared so a
        // recycled holder keeps no earlier row's days.
        if (alarm.getRepeatType() == 1) {
            holder.daysText.setVisibility(View.GONE);
            holder.daysText.setText(null);
        }
        else {
            holder.daysText.setVisibility(View.VISIBLE);
            holder.daysText.setText(AlarmScheduler.describeRepeat(context, alarm.getRepeatType(), true));
        }
        // Setting the state in code does not reach onItemToggled, because the checkbox reports
        // through an OnClickListener, which only user clicks trigger.
        holder.enabledCheckBox.setChecked(alarm.isEnabled());
    }
    
    /**
     * Replaces the list reference and redraws every row, since the adapter cannot tell which items
     * changed.
     */
    public void setAlarms(List<Alarm> alarms) {
        this.alarms = alarms;
        notifyDataSetChanged();
    }
    
    public Alarm getAlarm(int position) {
        return alarms.get(position);
    }
    
    public void removeItem(int position) {
        alarms.remove(position);
    }
    
    @Override
    public int getItemCount() {
        return alarms.size();
    }
    
    /**
     * Finds the row's views once, when the holder is created. Its listeners report
     * getAdapterPosition(), which can be RecyclerView.NO_POSITION while a removal or update is
     * still pending.
     */
    public static class AlarmViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView daysText;
        public CheckBox enabledCheckBox;
        public AppCompatImageView editButton;
        
        public OnAlarmActionListener listener;
        
        public AlarmViewHolder(View itemView, OnAlarmActionListener actionListener) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv);
            daysText = itemView.findViewById(R.id.tv2);
            enabledCheckBox = itemView.findViewById(R.id.cb);
            editButton = itemView.findViewById(R.id.ivEdit);
            this.listener = actionListener;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the row flips the checkbox itself, then reports the new state, so
                    // the row and the checkbox end in the same state.
                    enabledCheckBox.setChecked(!enabledCheckBox.isChecked());
                    if (listener != null) {
                        listener.onItemToggled(getAdapterPosition(),
                                               enabledCheckBox.isChecked()); // позиция элемента в адаптере
                    }
                }
            });
            
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) listener.onItemLongClick(v);
                    // Returning true consumes the long click, so releasing the row does not also click it.
                    return true;
                }
            });
            
            enabledCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time onClick runs the CheckBox has already toggled, so the new state
                    // is read rather than flipped.
                    boolean isChecked = ((CheckBox) v).isChecked();
                    if (listener != null) {
                        listener.onItemToggled(getAdapterPosition(),
                                               isChecked); // позиция элемента в адаптере
                    }
                }
            });
            
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemEdit(getAdapterPosition());
                    }
                }
            });
            
        }
    }
    
    /**
     * Row callbacks: a long press passes the row view, while a toggle or an edit passes the
     * adapter position.
     */
    interface OnAlarmActionListener {
        void onItemLongClick(View v);
        
        void onItemToggled(int position, boolean selected);
        
        void onItemEdit(int position);
    }
}
