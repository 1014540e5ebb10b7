/*
 * Hosts the interval-tracking preference screen in a toolbar activity guarded by the PIN check.
 * The fragment fills the start and end time lists with times of day and listens for changes while
 * it is resumed. Each change of one of its own preferences sends a FIRST_START broadcast to
 * IntervalReceiver, which reschedules without sending and shows the next start. The activity's
 * lifecycle methods set PasswordActivity's flag, so returning from the background asks for the
 * PIN.
 */
package de.evtelin.track.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import de.evtelin.automatic.IntervalReceiver;
import de.evtelin.trackbysms.R;
import de.evtelin.utils.Constants;

/**
 * Settings of interval tracking. Any change of them asks IntervalReceiver to reschedule.
 */
public class IntervalSettings extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        setTitle(R.string.interval_timings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.action_toolbar);
        // setSupportActionBar must run before getSupportActionBar, which otherwise has no toolbar
        // to return.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // replace swaps out any fragment already in the container instead of stacking a second
        // one.
        getFragmentManager().beginTransaction().replace(R.id.settings_content, new MyPreferenceFragment()).commit();

        // The PIN helper has to point at this activity before any dialog can be shown on it.
        PasswordActivity.init(this, new Handler());
    }

    public static class MyPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.interval_settings);

            // Times of day in INTERVAL_TIMEPICKER-minute steps, stored as minutes of the day.
            int count = 24 * 60 / Constants.INTERVAL_TIMEPICKER;
            // If INTERVAL_TIMEPICKER were 30, count would be 48, and entry 17 would read 08:30
            // with the value 510.
            String[] times = new String[count];
            String[] minutes = new String[count];
            for (int i = 0; i < count; i++) {
                int minute = i * Constants.INTERVAL_TIMEPICKER;
                times[i] = String.format("%02d:%02d", minute / 60, minute % 60);
                // Values are strings because ListPreference stores strings; IntervalReceiver reads
                // them back with Integer.parseInt.
                minutes[i] = "" + minute;
            }
            for (String key : new String[]{Constants.SP_INTERVAL_TRACK_START_TIME, Constants.SP_INTERVAL_TRACK_END_TIME}) {
                ListPreference time = (ListPreference) findPreference(key);
                time.setEntries(times);
                time.setEntryValues(minutes);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is active only while the screen is resumed; onPause removes it again.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only this screen's settings: the next starts the receivers store in the same file
            // would otherwise ask for a reschedule again and again.
            if (findPreference(key) == null)
                return;
            // FIRST_START makes the receiver reschedule without sending a request, and SHOW_TOAST
            // makes it show the new start.
            Intent i = new Intent(Constants.INTERVAL_TRACK_INTENT);
            i.setClass(getActivity(), IntervalReceiver.class);
            i.putExtra(Constants.FIRST_START, true);
            i.putExtra(Constants.SHOW_TOAST, true);
            getActivity().sendBroadcast(i);
        }
    }

    /** PIN check/input part, as on the other settings screens. */
    @Override
    protected void onPause() {
        // The flag is cleared on every pause and set again only in onStop, so a pause without a
        // stop asks for no PIN afterwards.
        PasswordActivity.showOnNext_onStart = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PasswordActivity.showOnNext_onStart = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Points the helper back at this activity, since another screen may have called init in
        // the meantime.
        PasswordActivity.init(this, new Handler());
        if (PasswordActivity.isShowPassword())
            PasswordActivity.showPWinputDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // All three home ids close the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.home:
            case R.id.homeAsUp:
                finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this activity.
        finish();
    }
}
