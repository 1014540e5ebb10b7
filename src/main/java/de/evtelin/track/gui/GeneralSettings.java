/*
 * Settings screen with a preference fragment for the history display switch, deleting history and
 * editing the white list of contacts. The activity stores its SharedPreferences, editor and itself
 * in static fields, which the static nested fragment uses for reads, writes, dialogs and database
 * access. Deleting history and saving the white list go through DBmanager, and each opens and
 * closes its own connection. Pause, stop and restart handling sets PasswordActivity's flag and
 * shows the PIN dialog again after the screen was left.
 */
package de.evtelin.track.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import de.evtelin.track.db.DBmanager;
import de.evtelin.utils.ContactManager;

import java.util.ArrayList;
import de.evtelin.trackbysms.R;

public class GeneralSettings extends ActionBarActivity{

    /**
     * Static so the nested static fragment can reach the preferences, editor and context; they are
     * reassigned by each new GeneralSettings instance in onCreate.
     */
    public static SharedPreferences mPrefs;
    public static SharedPreferences.Editor editor;
    public static final String SHARED_PREFS_FILE_NAME = "de.evtelin.trackbysms_preferences";
    public static Activity mContext;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which already creates a fragment restored from saved state.
        mPrefs = getBaseContext().getSharedPreferences(SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
        editor = mPrefs.edit();
        mContext = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);
        setTitle(mContext.getText(R.string.general));

        Toolbar toolbar = (Toolbar) findViewById(R.id.action_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);  // Enable UP navigation button.
        }

        // replace swaps any fragment already in settings_content for a new MyPreferenceFragment.
        getFragmentManager().beginTransaction().replace(R.id.settings_content, new MyPreferenceFragment()).commit();


    }

    @Override
    protected void onPause() {
        // The flag is cleared on pause and set again on stop, so it ends up true only when the
        // activity was fully hidden.
        PasswordActivity.showOnNext_onStart = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PasswordActivity.showOnNext_onStart = true;
    }
    public static class MyPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener,
    Preference.OnPreferenceChangeListener{


        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.general_settings);

            CheckBoxPreference save_history = (CheckBoxPreference) findPreference("display_history");
            // When the key has never been written, the switch starts checked.
            save_history.setChecked(mPrefs.getBoolean("display_history", true));
            save_history.setOnPreferenceChangeListener(this);

            Preference delete_history = findPreference("delete_history");
            delete_history.setOnPreferenceClickListener(this);
            findPreference("white_list").setOnPreferenceClickListener(this);

            PasswordActivity.init(mContext,new Handler());

        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            if(preference.getKey().equals("display_history")) {
                // commit writes the value synchronously, and apply queues the same pending changes
                // again.
                editor.putBoolean("display_history",(Boolean) newValue);
                editor.commit();
                editor.apply();

            }
            // Returning true accepts the change, so the checkbox shows its new state.
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {

            if(preference.getKey().equals("delete_history"))  {
                showDeleteHistory();

            } else if(preference.getKey().equals("white_list")) {
                showWhiteList();
            }

            // Returns false after opening the dialog, so the click is not reported as handled.
            return false;
        }

        final void showDeleteHistory() {
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setTitle(mContext.getText(R.string.history_delete_title));
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.setMessage(R.string.history_delete_text);
            alert.setPositiveButton(mContext.getText(R.string.delete), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The database is changed only when the user confirms; Cancel closes the
                    // dialog without touching it.
                    DBmanager db = new DBmanager(mContext);
                    db.open();
                    db.deleteAllContent();
                    db.close();
                }
            });

            alert.setNegativeButton(mContext.getText(android.R.string.cancel), null);

            alert.show();
        }

        /**
         * Multi-choice list of the phone's contacts, checked from the stored white list. Saving
         * replaces the stored list with the checked contacts.
         */
        final void showWhiteList() {
            // The phone's contacts are read again on each opening, so newly added contacts appear.
            final ArrayList<ContactManager.Contact> contacts = ContactManager.getAllContacts(mContext);
            DBmanager db = new DBmanager(mContext);
            db.open();
            ArrayList<ContactManager.Contact> whiteList = db.getWhiteListNumbers();
            db.close();
            String[] names = new String[contacts.size()];
            final boolean[] checked = new boolean[contacts.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = contacts.get(i).getContactName() + " (" + contacts.get(i).getContactNumber() + ")";
                // A contact is pre-checked when whiteList.contains finds an equal Contact, so this
                // relies on Contact's equals.
                checked[i] = whiteList.contains(contacts.get(i));
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setTitle(R.string.white_list_title);
            alert.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // The same array is captured by the save listener, so every toggle made before
                    // Save is what gets stored.
                    checked[which] = isChecked;
                }
            });
            alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DBmanager db = new DBmanager(mContext);
                    db.open();
                    // Every stored entry is deleted first and then each checked contact is added,
                    // so unchecked contacts disappear and the stored list matches the checked
                    // items exactly.
                    db.deleteAllWLNumbers();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            ContactManager.Contact contact = contacts.get(i);
                            db.addWhiteListNumber(contact.getContactName(), contact.getContactNumber(), contact.getContactID());
                        }
                    }
                    db.close();
                }
            });
            alert.setNegativeButton(android.R.string.cancel, null);
            alert.show();
        }
    }



    /**PIN check/input part**/

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return the activity is registered with PasswordActivity again, and the PIN dialog
        // opens if isShowPassword says so.
        PasswordActivity.init(this, new Handler());

        if(PasswordActivity.isShowPassword())
            PasswordActivity.showPWinputDialog();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Any of the three home ids finishes the screen; other items return false.
        switch(item.getItemId()) {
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
        finish();
    }

}
