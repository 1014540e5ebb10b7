/*
 * Hosts the automatic-tracking settings screen. It opens the app's private preferences into static
 * fields, shows a toolbar with an up button, and places a preference fragment that links to the
 * fixed-timing list and the interval settings. The fragment reads the static activity reference
 * set in onCreate, so onCreate must run before the fragment starts. Lifecycle callbacks toggle
 * PasswordActivity.showOnNext_onStart and re-run the password check on restart, so returning to
 * this screen from outside can ask for the password again.
 */
package de.evtelin.track.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import de.evtelin.trackbysms.MainActivity;
import de.evtelin.trackbysms.R;
import de.evtelin.utils.Utils;

public class AutoTrackingSettings extends ActionBarActivity {

    /**
     * references to the app's SharedPreferences
     */
    public static final String SHARED_PREFS_FILE_NAME = "de.evtelin.trackbysms_preferences";
    /**
     * Static so other classes can read and write the same preferences. Both fields are only valid
     * after onCreate has run once.
     */
    public static SharedPreferences.Editor editor;
    public static SharedPreferences mPrefs;

    /**
     * Static reference the nested fragment uses to start activities and run the premium check; it
     * points to the most recently created instance.
     */
    static Activity mActivity;
    static Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.settings);

        mPrefs = getBaseContext().getSharedPreferences(
                SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        editor = mPrefs.edit();

        mActivity = this;
        setTitle(R.string.auto_settings_option);

        Toolbar toolbar = (Toolbar) findViewById(R.id.action_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        getFragmentManager().beginTransaction().replace(R.id.settings_content, new MyPreferenceFragment()).commit();

        // Hands this activity and a Handler bound to the main thread to PasswordActivity before
        // any password dialog can be shown.
        PasswordActivity.init(this, new Handler());
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause clears the flag and onStop sets it, so it ends up true only when the activity is
        // fully hidden, not when something merely covers it partly.
        PasswordActivity.showOnNext_onStart = false;

        if (toast != null){
            toast.cancel();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        PasswordActivity.showOnNext_onStart = true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-initialised before the check so a dialog shown now is attached to this instance.
        PasswordActivity.init(this, new Handler());
        if (PasswordActivity.isShowPassword()) {
            PasswordActivity.showPWinputDialog();
        }
    }

    public static class MyPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();

            // Clearing and re-adding the screen on every start rebuilds all preference views, so
            // values changed on the linked screens appear after returning.
            setPreferenceScreen(null);
            addPreferencesFromResource(R.xml.auto_settings);

            Preference info = findPreference("info");
            // The info entry only displays text, so it is made non-selectable and given its own
            // layout.
            info.setSelectable(false);
            info.setLayoutResource(R.layout.info_text);

            Preference fixed_timings = findPreference("fixed_timings");
            Preference interval_timings = findPreference("interval_timings");

            fixed_timings.setOnPreferenceClickListener(this);
            interval_timings.setOnPreferenceClickListener(this);

            // Without the premium add-on both entries stay visible but disabled, and the purchase
            // dialog is shown each time the fragment starts.
            if (!Utils.isPremiumPlusInstalled(mActivity)) {

                fixed_timings.setEnabled(false);
                interval_timings.setEnabled(false);

                MainActivity.showBuyDialog(mActivity);
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();

            if (key.equals("fixed_timings")) {

                mActivity.startActivity(new Intent(mActivity, FixedTimingsList.class));

                return true;
            } else if (key.equals("interval_timings")) {
                mActivity.startActivity(new Intent(mActivity, IntervalSettings.class));
                return true;
            }

            // Other keys return false so the default click handling still applies.
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.home:
            case R.id.homeAsUp:
                finish();
                handled = true;
                break;

            default:
                break;
        }

        // Returns true only for the home/up ids, which close the screen.
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen directly instead of going through the default back handling.
        finish();
    }
}
