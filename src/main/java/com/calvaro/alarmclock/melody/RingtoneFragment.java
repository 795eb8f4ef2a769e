/*
 * Ringtone tab of the picker: lists every ringtone type from RingtoneManager through a RINGTONE
 * MelodyAdapter. Picking a row stops any preview, sets the row's URI as the activity result,
 * starts a preview of it and passes the choice on to the hosting MelodyActivity. Unlike the music
 * tab, it does no permission check or filtering, and its result carries the URI without a title.
 */
package com.calvaro.alarmclock.melody;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.ui.DividerDecoration;

import com.calvaro.alarmclock.R;
import com.calvaro.alarmclock.service.MusicForegroundService;

public class RingtoneFragment
        extends Fragment {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    private MelodyAdapter adapter;
    private MelodyItem selectedItem;
    private boolean picked = false;

    /**
     * Set only when the fragment is attached to a MelodyActivity, and cleared on detach.
     */
    private MelodyAdapter.SelectionListener externalListener;

    private MelodyAdapter.SelectionListener selectionListener =
            new MelodyAdapter.SelectionListener() {
                @Override
                public void onItemSelected(int position, MelodyAdapter.SourceType sourceType) {
                    // The previous preview is stopped before the new one is started.
                    MusicForegroundService.stopRingtone(getContext(), false);
                    MelodyItem mi = adapter.getItem(position);
                    // For ringtone rows, the path is the content URI that readItem built from the
                    // base URI and the row id.
                    Uri melodyUri = Uri.parse(mi.getPath());
                    picked = true;
                    setResultUri(melodyUri);
                    MusicForegroundService.startRingtone(getContext(),
                            mi.getPath(),
                            -1,
                            false, false);
                    if (null != externalListener) {
                        externalListener.onItemSelected(position, MelodyAdapter.SourceType.RINGTONE);
                    }
                }
            };

    /**
     * TYPE_ALL covers ringtone, notification and alarm sounds. The cursor's columns are id at 0,
     * title at 1 and base URI at 2, which matches what MelodyAdapter.readItem expects for
     * RINGTONE.
     */
    private Cursor queryRingtones() {
        RingtoneManager rm = new RingtoneManager(getContext());
        rm.setType(RingtoneManager.TYPE_ALL);
        return rm.getCursor();
    }

    public static RingtoneFragment newInstance(int sectionNumber) {
        RingtoneFragment fragment = new RingtoneFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A position of -1 clears the selection, which is what MelodyActivity passes when a music item
     * is chosen.
     */
    public void selectPosition(int position) {
        selectedItem = position >= 0
                ? adapter.getItem(position)
                : null;
        if (adapter != null) {
            adapter.setSelectedPosition(position);
        }
    }

    public void setResultUri(Uri melodyUri) {
        Intent result = new Intent();
        // The URI is returned both as a string extra and as the result data.
        result.putExtra("EXTRA_MELODY_URI", melodyUri.toString());
        result.setData(melodyUri);
        getActivity().setResult(Activity.RESULT_OK, result);
    }

    public void loadRingtones() {
        Cursor c = queryRingtones();
        // The adapter is rebuilt each time the view is created and given selectedItem, so the
        // preselected ringtone is checked.
        adapter = new MelodyAdapter(c, selectedItem, selectionListener,
                MelodyAdapter.SourceType.RINGTONE);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MelodyActivity) {
            externalListener = (MelodyActivity)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView =
                inflater.inflate(R.layout.fragment_melody, container, false);
        recyclerView = rootView.findViewById(R.id.rv_list);
        recyclerView.addItemDecoration(
                new DividerDecoration(getContext()));
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // When the view is recreated after a pick, the result is sent again. If nothing is
        // selected yet, a path-only item built from the intent's EXTRA_MELODY_URI marks the
        // preselected ringtone.
        if (picked && null != selectedItem) {
            setResultUri(Uri.parse(selectedItem.getPath()));
        } else if (null == selectedItem) {
            String path =
                    getActivity().getIntent().getStringExtra("EXTRA_MELODY_URI");
            selectedItem = new MelodyItem(path, null, null);
        }
        loadRingtones();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        externalListener = null;
    }
}
