/*
 * Exercises the melody picker, which has a ringtone tab built from internal audio rows and a music
 * tab built from external rows flagged as music. The tabs are kept in step with the action bar,
 * and the picker offers search, previews through the music service, and returns the picked melody
 * as the activity result. fillTheMediaLibrary seeds MediaLibraryProvider before each test. open
 * then builds the activity with the current melody and, optionally, the storage permission.
 * Helpers lay out the window so RecyclerView rows can be read as checkbox labels. The last test
 * drives the picker from the alarm edit screen and feeds its result back.
 */
package com.calvaro.alarmclock.melody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calvaro.alarmclock.R;
import com.calvaro.alarmclock.Screens;
import com.calvaro.alarmclock.alarms.detail.EditAlarmActivity;

import devicemedia.MediaLibraryProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The melody picker on the stand-in media library. */
@RunWith(RobolectricTestRunner.class)
public class MelodyActivityTest {
    /**
     * The tests expect the Bell row at id 1 and Chime at id 2, the order fillTheMediaLibrary
     * inserts them in.
     */
    private static final String BELL = MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/1";
    private static final String CHIME = MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/2";
    /**
     * Granted or withheld to decide whether the music tab may read external audio.
     */
    private static final String STORAGE = "android.permission.READ_EXTERNAL_STORAGE";

    private ActivityController<MelodyActivity> controller;
    private MelodyActivity activity;

    /**
     * Writes one audio row. flag names a column set to 1, such as is_music; a null flag leaves the
     * row unflagged, as with the voice memo that must appear in no list.
     */
    private static void add(Uri volume, String title, String artist, String path, String flag) {
        ContentValues row = new ContentValues();
        row.put("title", title);
        row.put("artist", artist);
        row.put("_data", path);
        row.put("mime_type", "audio/ogg");
        if (flag != null) {
            row.put(flag, 1);
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(volume, row);
    }

    @Before
    public void fillTheMediaLibrary() {
        Robolectric.setupContentProvider(MediaLibraryProvider.class, "media");
        add(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Bell", null, null, "is_ringtone");
        add(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "Chime", null, null, "is_alarm");
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Rock song", "Band", "/music/rock.mp3", "is_music");
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Quiet", "Pianist", "/music/quiet.mp3", "is_music");
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Voice memo", "Me", "/rec/memo.mp3", null);
        // Media info is registered for the two ringtone URIs only; music previews in these tests
        // are checked by their start intent alone.
        for (String sound : new String[] {BELL, CHIME}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse(sound)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /**
     * The permission must be granted before setup, since the music tab asks for it while the
     * activity is created. EXTRA_MELODY_URI names the melody shown checked.
     */
    private void open(String melodyUri, boolean storageGranted) {
        if (storageGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MelodyActivity.class)
                .putExtra("EXTRA_MELODY_URI", melodyUri);
        controller = Robolectric.buildActivity(MelodyActivity.class, intent).setup();
        activity = controller.get();
    }

    private Fragment tab(Class<? extends Fragment> type) {
        // findViewHolderForAdapterPosition finds only rows bound in a layout pass, so the window
        // is laid out at 480 by 800 before every lookup. A missing fragment fails the test with
        // its type name.
        View window = activity.getWindow().getDecorView();
        Screens.layOut(window, 480, 800);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private RecyclerView list(Class<? extends Fragment> type) {
        return tab(type).getView().findViewById(R.id.rv_list);
    }

    private CheckBox row(Class<? extends Fragment> type, int position) {
        return list(type).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cb);
    }

    /** Each row as its label, with a * when checked. */
    private List<String> rows(Class<? extends Fragment> type) {
        RecyclerView list = list(type);
        List<String> rows = new ArrayList<>();
        // A list with no adapter yet, as on the music tab before the permission is granted, gives
        // an empty list. Music rows read "artist - title", for example "Band - Rock song".
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            CheckBox box = row(type, i);
            rows.add(box.getText() + (box.isChecked() ? "*" : ""));
        }
        return rows;
    }

    /**
     * The menu is inflated into a MenuBuilder the test owns, so its search item's visibility can
     * be read directly.
     */
    private SearchView search(MenuBuilder menu) {
        activity.onCreateOptionsMenu(menu);
        return (SearchView) menu.findItem(R.id.search).getActionView();
    }

    /**
     * The edit screen's list is laid out 1600 tall so that adapter position 2, the melody row, is
     * bound.
     */
    private static View melodyRow(EditAlarmActivity edit) {
        RecyclerView rows = edit.findViewById(R.id.rv_alarm);
        Screens.layOut(rows, 480, 1600);
        return rows.findViewHolderForAdapterPosition(2).itemView;
    }

    /**
     * Each call pops one started-service intent. A preview sends a stop intent and then a play
     * intent, so the second call returns the play.
     */
    private Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void tabsFollowThePagerAndSearchShowsOnTheMusicTabOnly() {
        open(null, true);
        ActionBar bar = activity.getSupportActionBar();
        ViewPager pager = activity.findViewById(R.id.pager);
        MenuBuilder menu = new MenuBuilder(activity);
        search(menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        assertEquals("RINGTONES", bar.getTabAt(0).getText());
        assertEquals("MUSIC", bar.getTabAt(1).getText());

        // Moving either control must move the other: the pager drives the bar's tab and the bar's
        // tab drives the pager. The search item shows only on tab 1, music.
        pager.setCurrentItem(1);
        assertEquals(1, bar.getSelectedNavigationIndex());
        assertTrue(searchItem.isVisible());
        bar.selectTab(bar.getTabAt(0));
        assertEquals(0, pager.getCurrentItem());
        assertFalse(searchItem.isVisible());
    }

    @Test
    public void ringtoneTapChecksItAlonePreviewsAndReturnsIt() {
        // Opened with CHIME, Chime starts checked; the storage permission is withheld because the
        // ringtone tab does not need it.
        open(CHIME, false);
        assertEquals("[Bell, Chime*]", rows(RingtoneFragment.class).toString());

        // The tap checks Bell and unchecks Chime, stops any preview and starts one for BELL. It
        // also sets RESULT_OK with the URI both as an extra and as the intent data.
        row(RingtoneFragment.class, 0).performClick();
        assertEquals("[Bell*, Chime]", rows(RingtoneFragment.class).toString());
        assertEquals("ACTION_STOP_PLAY", nextService().getAction());
        assertEquals(BELL, nextService().getStringExtra("EXTRA_URI"));
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(BELL, shadow.getResultIntent().getStringExtra("EXTRA_MELODY_URI"));
        assertEquals(Uri.parse(BELL), shadow.getResultIntent().getData());

        // a checked row takes no touch, so it cannot be unchecked
        CheckBox bell = row(RingtoneFragment.class, 0);
        long now = SystemClock.uptimeMillis();
        // Raw down and up events at (5, 5) are sent instead of performClick, since the test is
        // that touch itself is ignored on a checked row.
        bell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bell.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(bell.isChecked());
    }

    @Test
    public void musicTabAsksForTheStoragePermissionThenListsMusicOnly() {
        // Without the permission the music list is empty and the activity asks for
        // READ_EXTERNAL_STORAGE.
        open(null, false);
        assertTrue(rows(MusicListFragment.class).isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // After granting, the result is delivered by hand. The list then holds only the two
        // is_music rows, not the voice memo, and the not-found text is hidden.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("[Band - Rock song, Pianist - Quiet]", rows(MusicListFragment.class).toString());
        assertEquals(View.GONE, tab(MusicListFragment.class).getView().findViewById(R.id.tvNotFound).getVisibility());
    }

    @Test
    public void searchFiltersOnTitleOrArtistAndIsKept() {
        open(null, true);
        SearchView searchView = search(new MenuBuilder(activity));
        // Search works on the music tab, selected here through the bar. "pian" matches the artist
        // "Pianist" and "rock" matches the title "Rock song", regardless of case.
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        searchView.setQuery("pian", true);
        assertEquals("[Pianist - Quiet]", rows(MusicListFragment.class).toString());
        searchView.setQuery("rock", true);
        assertEquals("[Band - Rock song]", rows(MusicListFragment.class).toString());
        // The latest query replaces the earlier one in the activity's intent extra.
        assertEquals("rock", activity.getIntent().getStringExtra("EXTRA_MUSIC_SEARCH_TEXT"));

        // "memo" matches only the unflagged voice memo, which is not music, so the list is empty
        // and the not-found text shows.
        searchView.setQuery("memo", true);
        assertTrue(rows(MusicListFragment.class).isEmpty());
        TextView notFound = tab(MusicListFragment.class).getView().findViewById(R.id.tvNotFound);
        assertEquals(View.VISIBLE, notFound.getVisibility());
    }

    @Test
    public void musicTapReturnsPathAndTitleAndUnchecksTheRingtone() {
        open(CHIME, true);
        // Position 1 is "Pianist - Quiet". Picking music also clears the ringtone tab's check, and
        // the result carries the file path plus the title.
        row(MusicListFragment.class, 1).performClick();
        assertEquals("[Band - Rock song, Pianist - Quiet*]", rows(MusicListFragment.class).toString());
        assertEquals("[Bell, Chime]", rows(RingtoneFragment.class).toString());
        // The first started service is the stop intent and is skipped.
        nextService();
        assertEquals("/music/quiet.mp3", nextService().getStringExtra("EXTRA_URI"));
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("/music/quiet.mp3", result.getStringExtra("EXTRA_MELODY_URI"));
        assertEquals("Quiet", result.getStringExtra("EXTRA_MELODY_TITLE"));

        // Finishing, then pausing and stopping, must send a stop so that a preview does not
        // outlive the picker.
        activity.finish();
        controller.pause().stop();
        assertEquals("ACTION_STOP_PLAY", nextService().getAction());
    }

    @Test
    public void editScreenShowsTheRingtoneTitles() {
        // The system ringtone setting points at CHIME, and a new alarm's edit screen shows its
        // title, Chime, as the melody.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.RINGTONE, CHIME);
        EditAlarmActivity edit = Robolectric.buildActivity(EditAlarmActivity.class).setup().get();
        View melodyRow = melodyRow(edit);
        assertEquals("Chime", ((TextView) melodyRow.findViewById(R.id.tv2)).getText().toString());

        melodyRow.performClick();
        // The picker is opened with the URI the edit screen passed. A ringtone pick returns no
        // title extra, so the edit screen must find the title Bell from the URI itself.
        ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
        open(started.intent.getStringExtra("EXTRA_MELODY_URI"), false);
        row(RingtoneFragment.class, 0).performClick();
        Intent picked = shadowOf(activity).getResultIntent();
        assertNull(picked.getStringExtra("EXTRA_MELODY_TITLE"));
        shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, picked);
        assertEquals("Bell", ((TextView) melodyRow(edit).findViewById(R.id.tv2)).getText().toString());
    }
}
