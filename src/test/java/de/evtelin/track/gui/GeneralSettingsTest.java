/*
 * Exercises the general settings screen: history recording, deleting history, the tracking
 * timeout, a contact-based white list, and the PIN asked when the screen returns. Settings are
 * changed through clicks on the fragment's preferences and their dialogs, with Host.run after each
 * step so queued work finishes before the checks. Effects are checked where they land: rows listed
 * by a fresh History screen, TrackingStatusService.timeout, and the refusal SMS sent when a given
 * number asks for a location. comeBack replays a full pause-to-resume cycle of the same activity.
 */
package de.evtelin.track.gui;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import de.evtelin.Host;
import de.evtelin.sms.Sender;
import de.evtelin.trackbysms.R;
import de.evtelin.trackbysms.TrackingStatusService;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {
	/**
	 * The two numbers the Contacts provider lists, in this order; the white-list tests tell them
	 * apart.
	 */
	static final String ANNA = "+491701111111", BOB = "+491702222222";
	ActivityController<GeneralSettings> screen;
	PreferenceFragment fragment;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		screen = Robolectric.buildActivity(GeneralSettings.class).setup();
		// The fragment reference must be looked up again after any recreate.
		fragment = (PreferenceFragment) screen.get().getFragmentManager().findFragmentById(R.id.settings_content);
	}

	AlertDialog click(String key) throws Exception {
		// Returns the newest shown dialog, which is an older one when this click opened none.
		fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
		Host.run();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void press(AlertDialog d, int button) throws Exception {
		d.getButton(button).performClick();
		Host.run();
	}

	void edit(String key, String value) throws Exception {
		AlertDialog d = click(key);
		((EditTextPreference) fragment.findPreference(key)).getEditText().setText(value);
		press(d, BUTTON_POSITIVE);
	}

	/** Rows the History screen lists. */
	int shown() {
		// A new History activity is built on each call so it reads the current rows; a missing
		// adapter counts as zero rows.
		ListAdapter a = Robolectric.buildActivity(History.class).setup().get().getListAdapter();
		return a == null ? 0 : a.getCount();
	}

	/** The refusal the asked phone sends, null for none. */
	String asked(String from) throws Exception {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Clearing first means a null result shows this request drew no reply, not that an older
		// message was read back.
		sms.clearLastSentTextMessageParams();
		Host.deliverSms(from, "#TRACK#REQ;3;60;1");
		return sms.getLastSentTextMessageParams() == null ? null : sms.getLastSentTextMessageParams().getText();
	}

	@Test
	public void historyOffStoresNothing() throws Exception {
		// This click unchecks display_history, so the request to ANNA is not stored; after the
		// recreate, the box must still read unchecked.
		click("display_history");
		new Sender(Host.app(), ANNA).sendSMSRequest();
		assertEquals(0, shown());
		// Clearing the static copy makes the recreated screen read the stored value, as a fresh
		// process would.
		GeneralSettings.mPrefs = null; // a new process restores the screen without the statics
		screen.recreate();
		fragment = (PreferenceFragment) screen.get().getFragmentManager().findFragmentById(R.id.settings_content);
		assertFalse(((CheckBoxPreference) fragment.findPreference("display_history")).isChecked());
		// Checking the box again turns history back on, so only the request to BOB appears.
		click("display_history");
		new Sender(Host.app(), BOB).sendSMSRequest();
		assertEquals(1, shown());
	}

	@Test
	public void deleteHistoryAfterConfirm() throws Exception {
		new Sender(Host.app(), ANNA).sendSMSRequest();
		// Cancel keeps the row; only OK removes it.
		press(click("delete_history"), BUTTON_NEGATIVE);
		assertEquals(1, shown());
		press(click("delete_history"), BUTTON_POSITIVE);
		assertEquals(0, shown());
	}

	@Test
	public void timeoutSetsServiceWait() throws Exception {
		edit("timeout", "7");
		// Only onCreate runs here, and the service's static timeout is expected to hold the stored
		// 7 afterwards.
		Robolectric.buildService(TrackingStatusService.class).create();
		assertEquals(7, TrackingStatusService.timeout);
	}

	@Test
	public void whiteListRefusesOthers() throws Exception {
		// Contact queries are answered by the provider below, so the white-list dialog lists ANNA
		// at item 0 and BOB at item 1.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		AlertDialog d = click("white_list");
		// Checking item 0 and saving white-lists ANNA only. BOB then gets the refusal, and ANNA
		// gets no reply.
		shadowOf(d).clickOnItem(0);
		press(d, BUTTON_POSITIVE);
		assertEquals("#TRACK#NWL", asked(BOB));
		assertNull(asked(ANNA));
		// the stored list is checked again and saving replaces it
		d = click("white_list");
		// Item 0 starting out checked shows that the saved list is loaded back into the dialog.
		assertTrue(d.getListView().isItemChecked(0));
		assertFalse(d.getListView().isItemChecked(1));
		// Clicks toggle the items, so item 0 goes off and item 1 on, and the roles of the two
		// numbers swap.
		shadowOf(d).clickOnItem(0);
		shadowOf(d).clickOnItem(1);
		press(d, BUTTON_POSITIVE);
		assertEquals("#TRACK#NWL", asked(ANNA));
		assertNull(asked(BOB));
	}

	@Test
	public void pinAskedOnReturn() throws Exception {
		edit("pin", "1234");
		// With a PIN stored, coming back to the screen shows an input dialog whose view is the
		// text field.
		AlertDialog d = comeBack();
		assertTrue(d.isShowing());
		EditText input = (EditText) shadowOf(d).getView();
		input.setText("1111");
		// A wrong PIN shows a toast and keeps the dialog open; the right one closes it and leaves
		// the activity running.
		press(d, BUTTON_POSITIVE);
		assertEquals(screen.get().getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		input.setText("1234");
		press(d, BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		assertFalse(screen.get().isFinishing());
		// Backing out of the PIN dialog finishes the screen instead of unlocking it.
		comeBack().onBackPressed();
		Host.run();
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void noPinOrAppNavigationAsksNothing() throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Without a PIN no dialog is added, so the newest dialog is the same object as before.
		assertSame(before, comeBack());
		edit("pin", "1234");
		before = ShadowAlertDialog.getLatestAlertDialog();
		// another screen of the app opened on top and closed again
		screen.pause();
		ActivityController<GeneralSettings> top = Robolectric.buildActivity(GeneralSettings.class).setup();
		screen.stop();
		top.pause();
		// In this order the first screen resumes before the other one stops, as in navigation
		// inside the app, and no PIN dialog may appear.
		screen.restart().start().resume();
		top.stop().destroy();
		Host.run();
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	AlertDialog comeBack() throws Exception {
		// Only this one activity leaves and returns, the same sequence a user causes by leaving
		// the app and coming back.
		screen.pause().stop().restart().start().resume();
		Host.run();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Answers any contacts query with two rows. Each requested column gets the name, the number, a
	 * row id of 1 or 2, or null, so the rows fit whatever projection the caller asks for.
	 */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			String[][] people = { { "Anna", ANNA }, { "Bob", BOB } };
			for (int k = 0; k < people.length; k++) {
				Object[] row = new Object[cols.length];
				for (int i = 0; i < cols.length; i++)
					row[i] = cols[i].equals(Phone.DISPLAY_NAME) ? people[k][0]
							: cols[i].equals(Phone.NUMBER) ? people[k][1] : cols[i].equals(Phone._ID) ? k + 1 : null;
				c.addRow(row);
			}
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}
}
