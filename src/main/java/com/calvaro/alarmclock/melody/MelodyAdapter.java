/*
 * Binds rows of a cursor to checkbox list items and keeps at most one item checked; the rows are
 * ringtone rows or media-store music rows, depending on SourceType. The selection is tracked by
 * melody path in selectedItem. At bind time, any row whose path matches is checked and its
 * position is recorded in selectedPosition. Touch listeners stop a checked row from being
 * unchecked. Clicking an unchecked row checks its box, after which the adapter moves the selection
 * and notifies the SelectionListener with the row position and the adapter's SourceType.
 */
package com.calvaro.alarmclock.melody;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.calvaro.alarmclock.R;

public class MelodyAdapter extends RecyclerView.Adapter<MelodyAdapter.ViewHolder> {

    /**
     * Chooses which cursor column layout readItem expects.
     */
    public static enum SourceType {
        RINGTONE, MEDIA
    }

    public static interface SelectionListener {
        void onItemSelected(int position, SourceType sourceType);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private SelectionListener listener;
        private MelodyAdapter adapter;
        public CheckBox checkBox;
        private SourceType sourceType;

        public ViewHolder(final View itemView,
                          SelectionListener listener,
                          final MelodyAdapter adapter,
                          SourceType sourceType) {
            super(itemView);

            checkBox = itemView.findViewById(R.id.cb);
            this.listener = listener;
            this.adapter = adapter;
            this.sourceType = sourceType;

            // Touches on an already checked item are consumed so it cannot be unchecked
            itemView.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Touches on a checked row are swallowed, so tapping the selected row
                            // again does nothing.
                            boolean checked = checkBox.isChecked();
                            if (checked) {
                                return true;
                            }
                            return false;
                        }
                    }
            );
            checkBox.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            boolean checked = checkBox.isChecked();
                            if (checked) {
                                return true;
                            }
                            return false;
                        }
                    }
            );
            itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click anywhere on the row is forwarded to the checkbox, so the row
                            // and the box behave the same.
                            checkBox.performClick();
                        }
                    });

            checkBox.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CheckBox cb = (CheckBox)v;
                            boolean selected = cb.isChecked();
                            // Only the change to checked is reported. The adapter is updated
                            // first, so its selectedItem is current when the listener calls
                            // getItem.
                            if (ViewHolder.this.listener != null
                                && selected) {
                                adapter.setSelectedPosition(getAdapterPosition());
                                ViewHolder.this
                                    .listener
                                    .onItemSelected(getAdapterPosition(), sourceType);
                            }
                        }
                    });
        }
    }

    /**
     * A value of -1 means that no row is selected.
     */
    public int selectedPosition = -1;
    private Cursor cursor;
    public MelodyItem selectedItem;
    private SelectionListener listener;
    private SourceType sourceType;

    public MelodyAdapter(Cursor cursor,
                         MelodyItem selectedItem,
                         SelectionListener listener,
                         SourceType sourceType) {
        this.sourceType = sourceType;
        this.cursor = cursor;
        this.selectedItem = selectedItem;
        this.listener = listener;
    }

    /**
     * readItem moves the shared cursor to the position first. For MEDIA it expects artist, title
     * and data path in columns 1 to 3. For RINGTONE it takes the title from column 1 and builds
     * the path from column 2, a slash and the integer id in column 0; for example, base B and id
     * 42 give B/42.
     */
    private MelodyItem readItem(int position) {
        cursor.moveToPosition(position);

        MelodyItem mi;
        String title = null;
        String artist = null;
        String path = null;

        if (sourceType == SourceType.MEDIA) {
            artist = cursor.getString(1);
            title = cursor.getString(2);
            path = cursor.getString(3);

            mi = new MelodyItem(path, artist, title);
        } else {
            title = cursor.getString(1);
            path = String.format("%s/%d", cursor.getString(2), cursor.getInt(0));

            mi = new MelodyItem(path, null, title);
        }
        return mi;
    }

    public MelodyItem getItem(int position) {
        return readItem(position);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MelodyItem mi = readItem(position);
        holder.checkBox.setText(mi.getLabel());
        // isSamePath returns false for a null selectedItem, so no row is checked in that case.
        if (mi.isSamePath(selectedItem)) {
            holder.checkBox.setChecked(true);
            // selectedPosition is set only during binding, so it stays -1 until the matching row
            // has been bound.
            selectedPosition = position;
        } else {
            holder.checkBox.setChecked(false);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View card = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sound_item_list, parent, false);
        return new ViewHolder(card, listener, this, sourceType);
    }

    /**
     * Stores the new position and resolves its item, or null for a negative position. It then
     * redraws the old and the new row so the previous checkbox is cleared.
     */
    public void setSelectedPosition(int position) {
        final int oldPosition = selectedPosition;
        selectedPosition = position;
        selectedItem = selectedPosition >= 0
                ? readItem(selectedPosition)
                : null;

        notifyItemChanged(oldPosition);
        notifyItemChanged(selectedPosition);
    }

    @Override
    public int getItemCount() {
        // A null cursor shows as an empty list.
        return null == cursor
                ? 0 : cursor.getCount();
    }
}
