/*
 * Hosts AlarmListFragment under the tag "alarms_fragment_tag" and sets up the action bar logo
 * along with the share and rate menu entries. It also handles deletion. The fragment's swipe calls
 * showDeleteDialog. DeleteAlarmDialog then calls deleteAlarm or refreshAlarmItem, which find the
 * fragment by its tag and forward the call. If the fragment is not found, both calls do nothing.
 */
package com.calvaro.alarmclock.alarms;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import app.alarm.ui.AlarmScheduler;

import com.calvaro.alarmclock.R;
import com.calvaro.alarmclock.provider.Alarm;

public class MainActivity extends AppCompatActivity {
    
    private ShareActionProvider shareActionProvider;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // getSupportActionBar() is assumed to return a non-null action bar, so the layout or theme must provide one.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.mipmap.ic_wake_up);
        actionBar.setIcon(R.mipmap.ic_wake_up);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        
        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a second list.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.main_content, AlarmListFragment.newInstance(), "alarms_fragment_tag");
            transaction.commit();
        }
    }
    
    /**
     * Builds a plain-text share: the message comes from a string resource formatted with the store
     * URL, and the subject is the URL itself.
     */
    private Intent createShareIntent() {
        Uri intentUri = Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName());
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_message_text), intentUri.toString()));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, intentUri.toString());
        return shareIntent;
    }
    
    /**
     * Does nothing until onCreateOptionsMenu has set the provider.
     */
    private void updateShareIntent() {
        if (shareActionProvider != null) {
            shareActionProvider.setShareIntent(createShareIntent());
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        
        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        // If the menu item has no action provider this is null, and updateShareIntent then skips
        // it.
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        
        updateShareIntent();
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {
            case R.id.menu_item_review:
                final String appName = getPackageName();
                // Tries the market: scheme first. If starting it throws, for example when no app
                // handles that scheme, it opens the web page instead.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                               Uri.parse("market://details?id=" + appName));
                    startActivity(intent);
                } catch (Exception anfe) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                               Uri.parse("http://play.google.com/store/apps/details?id=" + appName));
                    startActivity(intent);
                }
                break;
            case R.id.menu_item_share_in_actionbar:
                startActivity(Intent.createChooser(createShareIntent(),
                                                   getResources().getString(R.string.share_link)));
                break;
            
        }
        // Every item also goes to the superclass, including the two handled above.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Uses the same tag as the add in onCreate, and returns null when no such fragment is
     * attached.
     */
    public AlarmListFragment getAlarmListFragment() {
        return (AlarmListFragment) getSupportFragmentManager().findFragmentByTag("alarms_fragment_tag");
    }
    
    public void deleteAlarm(final Alarm alarm, final int alarmPosition) {
        AlarmListFragment alarmListFragment = getAlarmListFragment();
        if (alarmListFragment != null) {
            alarmListFragment.removeAlarm(alarm, alarmPosition);
        }
    }
    
    public void refreshAlarmItem(final int alarmPosition) {
        AlarmListFragment alarmListFragment = getAlarmListFragment();
        if (alarmListFragment != null) {
            alarmListFragment.refreshAlarmItem(alarmPosition);
        }
    }
    
    public void showDeleteDialog(final Alarm alarm, final int position) {
        DeleteAlarmDialog.newInstance(null, alarm, position).show(getSupportFragmentManager(), "alarmdeletedialog");
    }
    
    /**
     * Keeps the alarm and its position in fields set by newInstance instead of in arguments.
     * setRetainInstance keeps this same instance across configuration changes, so the fields
     * survive rotation.
     */
    public static class DeleteAlarmDialog extends DialogFragment {
        public String title = null;
        public Alarm alarm = null;
        public int alarmPosition = -1;
        
        public static DeleteAlarmDialog newInstance(String title, Alarm alarm, int alarmPosition) {
            
            DeleteAlarmDialog dFrag = new DeleteAlarmDialog();
            dFrag.title = title;
            dFrag.alarm = alarm;
            dFrag.alarmPosition = alarmPosition;
            return dFrag;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // showDeleteDialog passes a null title, so the dialog shows no title.
            builder.setTitle(title);
            builder.setMessage(String.format(getString(R.string.delete_alarm_question),
                                    AlarmScheduler.formatAlarmTime(alarm)));
            builder.setPositiveButton(R.string.delete_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // Confirming deletes the alarm through the activity, which forwards to the
                    // fragment's removeAlarm.
                    mainActivity.deleteAlarm(alarm, alarmPosition);
                }
            });
            builder.setNegativeButton(R.string.delete_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // Declining redraws the row at alarmPosition, so a swiped-away row comes back.
                    mainActivity.refreshAlarmItem(alarmPosition);
                }
            });
            
            return builder.create();
        }
        
        @Override
        public void onCancel(DialogInterface dialog) {
            
            super.onCancel(dialog);
            MainActivity mainActivity = (MainActivity) getActivity();
            // Back key or an outside tap redraws the row as the No button does.
            mainActivity.refreshAlarmItem(alarmPosition);
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            
            super.onCreate(savedInstanceState);
            // Without this the fragment would be rebuilt through its no-argument constructor after
            // a configuration change, losing alarm and alarmPosition.
            setRetainInstance(true);
        }
        
        @Override
        public void onDestroyView() {
            
            // Clears the dismiss message so that destroying the view during a configuration change
            // does not dismiss the retained dialog.
            if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
            super.onDestroyView();
        }
    }
    
}
