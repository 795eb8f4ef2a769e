/*
 * Music tab of the picker: queries external media storage for music, optionally filtered by search
 * text, and shows the results through a MEDIA MelodyAdapter. Choosing a row stops any preview,
 * records the item, writes it as the activity result, starts a new preview through the foreground
 * service and passes the choice on to the hosting MelodyActivity. Loading needs permission to read
 * external storage; without it, a request is made, and the list is reloaded from the intent's
 * saved search text once permission is granted. The preselected item comes from the
 * EXTRA_MELODY_URI extra of the activity intent.
 */
package com.calvaro.alarmclock.melody;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.ui.DividerDecoration;

import com.calvaro.alarmclock.R;
import com.calvaro.alarmclock.service.MusicForegroundService;

public class MusicListFragment extends Fragment {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    private MelodyAdapter adapter;
    private MelodyItem selectedItem = null;
    private TextView emptyView;
    private boolean picked = false;

    /**
     * Set only when the fragment is attached to a MelodyActivity, and cleared on detach.
     */
    private MelodyAdapter.SelectionListener externalListener = null;

    private MelodyAdapter.SelectionListener selectionListener =
            new MelodyAdapter.SelectionListener() {
                @Override
                public void onItemSelected(int position, MelodyAdapter.SourceType sourceType) {
                    // The previous preview is stopped before the new one is started.
                    MusicForegroundService.stopRingtone(getContext(), false);
                    selectedItem = adapter.getItem(position);
                    picked = true;
                    setResultMelody(selectedItem);
                    MusicForegroundService.startRingtone(getContext(),
                            selectedItem.getPath(),
                            -1,
                            false, false);
                    if (null != externalListener) {
                        externalListener.onItemSelected(position, MelodyAdapter.SourceType.MEDIA);
                    }
                }
            };

    /**
     * Always restricts rows to music. With a non-empty query it also matches title or artist
     * containing the text; for example, "rain" gives "is_music != 0 and (title like ? or artist
     * like ?)" with both arguments "%rain%". The text goes in as bound arguments, not into the
     * where string.
     */
    private Cursor queryMedia(String q) {
        String where = "is_music != 0";
        String[] whereArgs = null;
        if (!TextUtils.isEmpty(q)) {
            where = String.format("%s and (%s like ? or %s like ?)",
                    where, "title", "artist");
            whereArgs = new String[] {"%" + q + "%", "%" + q + "%"};
        }

        // MelodyAdapter.readItem depends on this column order for MEDIA: artist at 1, title at 2
        // and data path at 3.
        String[] fields = new String[] {
                "_id",
                "artist",
                "title",
                "_data",
                "_display_name",
                "duration"
        };
        // managedQuery ties the cursor's lifecycle to the activity.
        @SuppressWarnings("deprecation") Cursor c =
                getActivity().managedQuery(
                        android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                fields,
                where,
                whereArgs,
                null);
        return c;
    }

    public static MusicListFragment newInstance(int sectionNumber) {
        MusicListFragment fragment = new MusicListFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    private void reloadFromIntent() {
        String sq = getActivity().getIntent().getStringExtra("EXTRA_MUSIC_SEARCH_TEXT");
        loadMediaList(sq);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1234 matches the request code used in loadMediaList, and only a grant of the first
        // requested permission triggers a reload.
        if (requestCode == 1234) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                reloadFromIntent();
            }
        }
    }

    /**
     * A position of -1 clears the selection, which is what MelodyActivity passes when a ringtone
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

    public void setResultMelody(MelodyItem mi) {
        Intent result = new Intent();
        result.putExtra("EXTRA_MELODY_URI", mi.getPath());
        result.putExtra("EXTRA_MELODY_TITLE", mi.getTitle());
        // The path is returned both as the extra and as the result data Uri, and the title is
        // returned alongside it.
        result.setData(Uri.parse(mi.getPath()));
        getActivity().setResult(Activity.RESULT_OK, result);
    }

    public void loadMediaList(String searchText) {
        // Without the permission, the method returns before touching the list, and
        // onRequestPermissionsResult reloads it once access is granted.
        if (ContextCompat.checkSelfPermission(getContext(), "android.permission.READ_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                    1234);
            return;
        }
        Cursor cursor = queryMedia(searchText);
        // A new adapter is built on each load and given the current selectedItem, so the matching
        // row is checked again after a search.
        adapter = new MelodyAdapter(cursor, selectedItem, selectionListener,
                MelodyAdapter.SourceType.MEDIA);
        recyclerView.setAdapter(adapter);
        // The "not found" view is visible exactly when the cursor is empty.
        emptyView.setVisibility(cursor.getCount() > 0
                ? View.GONE : View.VISIBLE);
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
        View rootView = inflater.inflate(
                R.layout.fragment_melody, container, false);

        recyclerView = rootView.findViewById(R.id.rv_list);
        emptyView = rootView.findViewById(R.id.tvNotFound);
        recyclerView.addItemDecoration(
                new DividerDecoration(getContext()));
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // When the view is recreated after a pick, the result is sent again. If nothing is
        // selected yet, a path-only item built from the intent marks the preselected melody.
        if (picked && null != selectedItem) {
            setResultMelody(selectedItem);
        } else if (null == selectedItem) {
            String path =
                    getActivity().getIntent().getStringExtra("EXTRA_MELODY_URI");
            selectedItem = new MelodyItem(path, null, null);
        }
        // The list loads with the last saved search text, so the filter survives view recreation.
        reloadFromIntent();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        externalListener = null;
    }
}
