/*
 * Melody picker with two tabs backed by a ViewPager: page 0 lists system ringtones and page 1
 * lists music from media storage, with a search box. The action bar tabs and the pager are kept in
 * step in both directions: a tab selection moves the pager, and a page change selects the tab.
 * When either list reports a selection through SelectionListener, the activity clears the
 * selection in the other list and collapses the search view, so at most one melody stays checked
 * across both tabs. The last submitted query is stored as an extra on the activity's own intent,
 * where the music fragment and the search view read it back. When the activity finishes, any
 * ringtone preview is stopped.
 */
package com.calvaro.alarmclock.melody;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.NavUtils;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.calvaro.alarmclock.R;
import com.calvaro.alarmclock.service.MusicForegroundService;

import java.lang.reflect.Method;
import java.util.Locale;

public class MelodyActivity extends AppCompatActivity
        implements ActionBar.TabListener, MelodyAdapter.SelectionListener {

    /**
     * Supplies the fragment for each tab, and the section number passed to newInstance equals the
     * page position.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return RingtoneFragment.newInstance(position);
                case 1:
                    return MusicListFragment.newInstance(position);
            }
            // getCount returns 2, so only positions 0 and 1 exist, and any other position yields
            // null.
            return null;
        }

        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the default locale so the tab text follows the user's
            // language rules.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.title_section2).toUpperCase(l);
            }
            return null;
        }
    }

    private SectionsPagerAdapter sectionsAdapter;
    private ViewPager pager;

    private MenuItem searchItem;
    private boolean searchEnabled = true;
    private SearchView searchView;

    // Forces the tabs below the action bar instead of embedding them into it
    public void hideEmbeddedTabs() {
        try {
            final ActionBar ab = getSupportActionBar();
            // The method is looked up on the concrete action bar class; if it is absent or the
            // call fails, the exception is swallowed and the tabs keep their default placement.
            Method setHasEmbeddedTabs =  ab.getClass().getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
            setHasEmbeddedTabs.setAccessible(true);
            setHasEmbeddedTabs.invoke(ab, false);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first MusicListFragment among the currently attached fragments, or null if none
     * is attached.
     */
    public MusicListFragment findMusicFragment() {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof MusicListFragment) {
                return (MusicListFragment)f;
            }
        }
        return null;
    }

    /**
     * Page 0 collapses and hides the search item and disables query handling; page 1 shows the
     * item and enables handling; any other position changes nothing. Before the options menu
     * exists, searchItem is null and only the flag is updated.
     */
    public void setSearchEnabledForPage(int position) {
        if (position == 0) {
            searchEnabled = false;
            if (searchItem != null) {
                MenuItemCompat.collapseActionView(searchItem);
                searchItem.setVisible(false);
            }
        }
        if (position == 1) {
            searchEnabled = true;
            if (searchItem != null) {
                searchItem.setVisible(true);
            }
        }
    }

    @Override
    public void onItemSelected(int position, MelodyAdapter.SourceType sourceType) {
        // A selection in one list clears the other: a RINGTONE pick deselects the music list and a
        // MEDIA pick deselects the ringtone list, in both cases by passing -1.
        for(Fragment f : getSupportFragmentManager().getFragments()) {
            if (sourceType == MelodyAdapter.SourceType.RINGTONE
                && (f instanceof MusicListFragment)) {
                ((MusicListFragment) f).selectPosition(-1);
            }
            if (sourceType == MelodyAdapter.SourceType.MEDIA
                    && (f instanceof RingtoneFragment)) {
                ((RingtoneFragment) f).selectPosition(-1);
            }
        }
        if (searchView != null
                && searchItem != null) {
            // searchEnabled is turned off while the view collapses so that any submit fired during
            // the collapse is ignored, and it is restored afterwards.
            searchEnabled = false;
            MenuItemCompat.collapseActionView(searchItem);
            searchView.clearFocus();
            searchEnabled = true;
        }
    }

    @Override
    public void onTabReselected(
            ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab,
                              FragmentTransaction fragmentTransaction) {
        pager.setCurrentItem(tab.getPosition());
        // Keeps search visibility matched to the tab; a swipe reaches this method too, because the
        // page listener selects the tab.
        setSearchEnabledForPage(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab,
                                FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The tabs are moved below the action bar again after each configuration change this
        // activity handles, as in onCreate.
        hideEmbeddedTabs();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_melody);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(
                ActionBar.NAVIGATION_MODE_TABS);

        sectionsAdapter = new SectionsPagerAdapter(
                getSupportFragmentManager());

        pager = findViewById(R.id.pager);
        pager.setAdapter(sectionsAdapter);
        // A swipe selects the matching tab, which calls onTabSelected and so keeps the search
        // state consistent.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        actionBar.setSelectedNavigationItem(position);
                    }
                });

        // One tab is created per adapter page, titled from the adapter, with this activity as the
        // tab listener.
        for (int i = 0; i < sectionsAdapter.getCount(); i++) {
            ActionBar.Tab tab = actionBar.newTab();

            tab.setText(sectionsAdapter.getPageTitle(i));
            tab.setTabListener(this);
            actionBar.addTab(tab);
        }
        hideEmbeddedTabs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_melody, menu);

        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchItem = menu.findItem(R.id.search);
        searchView =
                (SearchView) MenuItemCompat.getActionView(searchItem);
        // The search view uses the searchable configuration declared for this activity's own
        // component.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // A submit acts only while search is enabled. The query is saved on the
                        // activity intent so that the music fragment can reload with it on view
                        // recreation and the search view can restore it.
                        if (searchEnabled) {
                            getIntent()
                                .putExtra("EXTRA_MUSIC_SEARCH_TEXT", query);
                            findMusicFragment()
                                .loadMediaList(query);
                        }
                        // Returning false leaves the default submit handling to the SearchView.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return false;
                    }
                });
        searchView.setOnSearchClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening the search box refills it with the last submitted query without
                        // submitting it.
                        String s = getIntent().getStringExtra("EXTRA_MUSIC_SEARCH_TEXT");
                        searchView.setQuery(s, false);
                    }
                }
        );
        // If a query was saved, the search view is reopened with it; setQuery with submit true
        // routes it through onQueryTextSubmit, which reloads the music list, and clearFocus then
        // removes focus from the field.
        String q = getIntent().getStringExtra("EXTRA_MUSIC_SEARCH_TEXT");
        if (!TextUtils.isEmpty(q)) {
            MenuItemCompat.expandActionView(searchItem);
            searchView.setQuery(q, true);
            searchView.clearFocus();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // CLEAR_TOP removes activities above the parent, and SINGLE_TOP reuses the parent
            // instance instead of creating a new one.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Search visibility is recalculated from the current page each time the menu is prepared.
        int position = pager.getCurrentItem();
        setSearchEnabledForPage(position);
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The preview is stopped only when the activity is finishing, not when it is merely
        // stopped, for example by rotation or another activity coming to the front.
        if (isFinishing()) {
            MusicForegroundService.stopRingtone(this, false);
        }
    }
}
