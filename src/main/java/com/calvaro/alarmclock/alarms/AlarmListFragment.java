/*
 * Lists the stored alarms and reacts to edits made on the list itself. Alarms load off the main
 * thread through AlarmListLoader. The load runs on every resume and on every change under
 * Alarmprovider.CONTENT_URI while the fragment is resumed. Toggling a row saves the alarm through
 * AlarmDao, then schedules or cancels it through AlarmScheduler. A right swipe asks MainActivity
 * for a delete dialog, which calls back removeAlarm or refreshAlarmItem. Dragging a row saves a
 * new sort order for the moved alarm. onCreateView creates the adapter, and onResume runs after
 * it, so the adapter exists when onLoadFinished uses it.
 */
package com.calvaro.alarmclock.alarms;

import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.store.AlarmDao;
import app.alarm.ui.AlarmScheduler;
import app.alarm.ui.DividerDecoration;

import com.calvaro.alarmclock.R;
import com.calvaro.alarmclock.alarms.detail.EditAlarmActivity;
import com.calvaro.alarmclock.provider.Alarm;
import com.calvaro.alarmclock.provider.Alarmprovider;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class AlarmListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Alarm>> {
    
    /**
     * The same list instance is given to the adapter in onCreateView. It is replaced by the loaded
     * list on each load.
     */
    private List<Alarm> alarms = new ArrayList<>();
    
    /* for adapter */
    private RecyclerView.LayoutManager layoutManager;
    private AlarmAdapter adapter;
    
    private RecyclerView recyclerView;
    private FloatingActionButton addButton;
    
    /* for long click,animation effect */
    private View selectedView = null;
    
    /**
     * The Handler is bound to the thread that creates the fragment, so onChange runs there and can
     * restart the loader.
     */
    private final ContentObserver alarmObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            reloadAlarms();
        }
    };
    
    public static AlarmListFragment newInstance() {
        AlarmListFragment fragment = new AlarmListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    
    private void clearSelection() {
        if (selectedView != null) {
            selectedView.setSelected(false);
            selectedView = null;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // With notifyForDescendants true, a change to any URI under CONTENT_URI triggers a reload.
        // Registration here pairs with unregistration in onPause.
        getActivity().getContentResolver().registerContentObserver(Alarmprovider.CONTENT_URI,
                                                         true,
                                                         alarmObserver);
        
        reloadAlarms();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        getActivity().getContentResolver().unregisterContentObserver(alarmObserver);
    }
    
    private void reloadAlarms() {
        // restartLoader drops the previous loader with id 0 and creates a new one. forceLoad is
        // needed because AlarmListLoader does not override onStartLoading, so an AsyncTaskLoader
        // would not start loading by itself.
        getLoaderManager().restartLoader(0, null, this).forceLoad();
    }
    
    
    /**
     * The entry is removed from the adapter's list before notifyItemRemoved, so the item count
     * matches what the RecyclerView expects. Only an enabled alarm is cancelled with
     * AlarmScheduler before the stored record is deleted.
     */
    public void removeAlarm(final Alarm alarm, final int alarmPosition) {
        this.adapter.removeItem(alarmPosition);
        if (alarm.isEnabled()) {
            AlarmScheduler.cancelAlarm(getContext(), alarm); // отменим
        }
        AlarmDao.getInstance().deleteAlarm(getContext(), alarm);
        adapter.notifyItemRemoved(alarmPosition); // удаляем элемент из списка
    }
    
    /**
     * Redraws one row. After a declined or cancelled delete, this brings the swiped-away row back
     * into view.
     */
    public void refreshAlarmItem(int alarmPosition) {
        adapter.notifyItemChanged(alarmPosition);
    }
    
    @Override
    public Loader<List<Alarm>> onCreateLoader(int id, Bundle args) {
        return new AlarmListLoader(getContext());
    }
    
    @Override
    public void onLoadFinished(Loader<List<Alarm>> loader, List<Alarm> data) {
        // The loaded list becomes both the fragment's list and the adapter's list.
        this.alarms = data;
        adapter.setAlarms(data);
    }
    
    @Override
    public void onLoaderReset(Loader<List<Alarm>> loader) {
        // Gives the adapter a fresh empty list so it stops using the list of the loader being
        // reset.
        alarms = new ArrayList<>();
        adapter.setAlarms(alarms);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_alarm_list, container, false);
        recyclerView = rootView.findViewById(R.id.alarm_recycler_view);
        recyclerView.addItemDecoration(new DividerDecoration(getContext()));
        
        addButton = rootView.findViewById(R.id.fab);
        addButton.setColorFilter(Color.WHITE);
        
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        
        // When the finger lifts, the long-press highlight is cleared after 200 ms. Returning false
        // leaves the touch to the RecyclerView, so scrolling and row clicks still work.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clearSelection();
                        }
                    }, 200);
                }
                return false;
            }
        });
        
        // itemActionListener is a field initializer, so it is already set when onCreateView runs.
        adapter = new AlarmAdapter(getContext(), alarms, itemActionListener);
        recyclerView.setAdapter(adapter);
        
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), EditAlarmActivity.class);
                // Starts the editor with no alarm id, so the user can create a new alarm. On
                // return, onResume reloads the list.
                startActivityForResult(i, 3344);
            }
        });
        
        itemTouchHelper.attachToRecyclerView(recyclerView);
        
        return rootView;
    }
    
    /**
     * Answers the adapter's row callbacks.
     */
    private AlarmAdapter.OnAlarmActionListener itemActionListener = new AlarmAdapter.OnAlarmActionListener() {
        @Override
        public void onItemLongClick(View v) {
            v.setSelected(true);
            selectedView = v;
        }
        
        @Override
        public void onItemToggled(int position, boolean selected) {
            // The alarm is saved with its new enabled flag before it is scheduled or cancelled.
            Alarm alarm = adapter.getAlarm(position);
            alarm.setEnabled(selected);
            AlarmDao.getInstance().updateAlarm(getContext(), alarm);
            if (selected) {
                AlarmScheduler.scheduleAlarm(getContext(), alarm, false);
            }
            else {
                AlarmScheduler.cancelAlarm(getContext(), alarm);
            }
        }
        
        @Override
        public void onItemEdit(int position) {
            Alarm alarm = adapter.getAlarm(position);
            Intent i = new Intent(getContext(), EditAlarmActivity.class);
            // Passes the alarm id so the editor opens this existing alarm instead of a new one.
            i.putExtra("EXTRA_ALARM_ID", alarm.getId());
            startActivityForResult(i, 3345);
        }
    };
    
    /**
     * Dragging is allowed up and down, and swiping only to the right.
     */
    private ItemTouchHelper.SimpleCallback swipeCallback = new
            
            ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper
                    .DOWN, ItemTouchHelper.RIGHT) {
                // drag up and down to reorder, swipe right to delete
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    // Accepting every move makes ItemTouchHelper call onMoved, where the list and
                    // the stored order change.
                    return true;
                }
                
                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    // The swipe does not remove anything here. The row stays swiped out until the
                    // dialog answers, with either removeAlarm or refreshAlarmItem.
                    int position = viewHolder.getAdapterPosition();
                    Alarm alarm = adapter.getAlarm(position);
                    ((MainActivity) AlarmListFragment.this.getActivity()).showDeleteDialog(alarm, position);
                }
                
                @Override
                public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int xd, int yd) {
                    
                    // Both alarms are read before moveItem swaps them. The new order is the
                    // target's order plus 1 when moving down, or minus 1 when moving up. With a
                    // target order of 5, that gives 6 or 4. Only the moved alarm is saved.
                    Alarm alarm = AlarmListFragment.this.adapter.getAlarm(fromPos);
                    int preOrder = AlarmListFragment.this.adapter.getAlarm(toPos).getSortOrder();
                    int newOrder = fromPos < toPos ? (preOrder + 1) : (preOrder - 1);
                    alarm.setSortOrder(newOrder);
                    
                    AlarmDao.getInstance().updateAlarm(AlarmListFragment.this.getContext(), alarm);
                    adapter.moveItem(fromPos, toPos);
                }
            };
    
    /**
     * Field initializers run in textual order, so swipeCallback must be declared above; if it came
     * below, the helper would be built with null.
     */
    private ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
}
