/*
 * Drives the main screen end to end. Entering a number and pressing track sends a request SMS and
 * starts TrackingStatusService. The sent and delivery PendingIntents are fired by hand to move the
 * status text through its stages. Answers and refusals arrive through Host.deliverSms, and the
 * tests check the map marker, info panel, status text, notifications and the history row left
 * behind. A TextWatcher records every status text in shown, so tests can match the whole sequence.
 * tearDown stops any running service so none carries into the next test.
 */
package de.evtelin.trackbysms;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.evtelin.Host;
import de.evtelin.track.db.DBmanager;
import de.evtelin.track.gui.AutoTrackingSettings;
import de.evtelin.track.gui.GeneralSettings;
import de.evtelin.track.gui.History;
import de.evtelin.utils.Constants;
import de.evtelin.utils.ContactManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * takesOnlyAskedPhonesAnswer tracks "0170 1234567" and accepts answers from this number, so
	 * both forms count as the same phone.
	 */
	static final String NR = "+491701234567";
	ActivityController<MainActivity> ctl;
	MainActivity main;
	List<String> shown = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Host.reset();
		start();
	}

	void start() {
		// The launcher intent opens the screen the way the home screen does.
		ctl = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		main = ctl.get();
		// The watcher is added after setup, so texts set during creation are not recorded.
		main.tvStatus.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {
			}

			public void onTextChanged(CharSequence s, int a, int b, int c) {
			}

			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
	}

	@After
	public void tearDown() {
		// Host.service gives null when no instance runs, which serviceRuns also relies on.
		TrackingStatusService s = (TrackingStatusService) Host.service(TrackingStatusService.class);
		if (s != null)
			s.stopAll();
	}

	ShadowSmsManager.TextSmsParams track(String number) throws Exception {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Clearing first means null shows that this click sent nothing, as refusesWrongNumber
		// expects.
		sms.clearLastSentTextMessageParams();
		main.etNumber.setText(number);
		main.btTrack.performClick();
		Host.run();
		return sms.getLastSentTextMessageParams();
	}

	void report(PendingIntent pi, int code) throws Exception {
		// Sending with a code delivers the intent as if the SMS layer had reported that result;
		// Host.run lets the receivers react.
		pi.send(code);
		Host.run();
	}

	String status() {
		return main.tvStatus.getText().toString();
	}

	boolean serviceRuns() {
		return Host.service(TrackingStatusService.class) != null;
	}

	@Test
	public void launcherShowsMainScreen() {
		Intent i = main.getPackageManager().getLaunchIntentForPackage(main.getPackageName());
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		assertNotNull(main.getSupportActionBar());
		assertEquals(View.VISIBLE, main.btTrack.getVisibility());
		assertNotNull(MainActivity.map);
		assertTrue(MainActivity.visible);
	}

	@Test
	public void asksForLocation() throws Exception {
		ShadowSmsManager.TextSmsParams sms = track(NR);
		assertEquals(NR, sms.getDestinationAddress());
		// The third field follows the timeout setting: 120 with none stored here, 1 in
		// notLocatedInTime.
		assertEquals("#TRACK#REQ;3;120;1", sms.getText());
		report(sms.getSentIntent(), Activity.RESULT_OK);
		// About a second passes before delivery, so the sending counter may tick; the pattern
		// accepts any number of those ticks.
		Thread.sleep(1300);
		Host.run();
		report(sms.getDeliveryIntent(), Activity.RESULT_OK);
		Thread.sleep(300);
		Host.run();
		// Required order: the counter at 0 s, optional ticks, sent, delivered, then the waiting
		// counter. The joined list is passed as the message so a failure shows it.
		assertTrue(shown.toString(), String.join("|", shown).matches(
				"Sending request… 0 s\\|(Sending request… \\d s\\|)*Request sent\\|Request delivered\\|Waiting for the answer… \\d s.*"));
	}

	@Test
	public void refusesWrongNumber() throws Exception {
		// An empty number and letters each show their own message, and neither sends an SMS or
		// starts the service.
		assertNull(track(""));
		assertEquals(main.getString(R.string.no_number_entered), status());
		assertNull(track("abcd"));
		assertEquals(main.getString(R.string.invalid_number), status());
		assertFalse(serviceRuns());
	}

	@Test
	public void cancelsRequest() throws Exception {
		track(NR);
		main.btCancel.performClick();
		Host.run();
		assertEquals("", status());
		assertFalse(serviceRuns());
		// After cancelling, a further 1.1 s must bring no status change, so no counter keeps
		// ticking.
		shown.clear();
		Thread.sleep(1100);
		Host.run();
		assertEquals("[]", shown.toString());
		assertEquals(View.VISIBLE, main.btTrack.getVisibility());
		// A stored timeout of "1" plus 7 s of idle looper time lets the wait run out. Cancelling
		// first must keep the first history row from getting 5, the code notLocatedInTime shows
		// for the not-found case.
		main.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, 0).edit().putString("timeout", "1").commit();
		report(track(NR).getDeliveryIntent(), Activity.RESULT_OK);
		Thread.sleep(300);
		Host.run();
		main.btCancel.performClick();
		Host.run();
		// idleFor moves the main looper's clock 7 s forward without real waiting, running delayed
		// posts due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		Host.run();
		assertEquals("", status());
		DBmanager db = new DBmanager(main);
		db.open();
		assertNotEquals(5, db.getHistory(1, false)[0].request_response);
		db.close();
	}

	@Test
	public void notLocatedInTime() throws Exception {
		main.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, 0).edit().putString("timeout", "1").commit();
		report(track(NR).getDeliveryIntent(), Activity.RESULT_OK);
		Thread.sleep(300);
		Host.run();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		Host.run();
		assertEquals(main.getString(R.string.phone_not_found), status());
		assertFalse(serviceRuns());
		DBmanager db = new DBmanager(main);
		db.open();
		assertEquals(5, db.getHistory(1, false)[0].request_response);
		db.close();
		main.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, 0).edit().putString("timeout", "").commit();
		// An empty stored timeout still sends 1, the value from before, not 120.
		assertEquals("#TRACK#REQ;3;1;1", track(NR).getText());
	}

	@Test
	public void showsAnswer() throws Exception {
		String answer = "#TRACK#RES;52.5;13.25;20.0;gps;80;2;3;1234;4;5000";
		track(NR);
		Host.deliverSms(NR, answer);
		// The first two fields of the answer give the marker's position, and the sixth appears as
		// "80%" battery.
		assertEquals(52.5, MainActivity.map.getMarkers().get(0).getPosition().latitude, 1e-6);
		assertEquals(View.VISIBLE, main.findViewById(R.id.info_container).getVisibility());
		assertEquals("80%", ((TextView) main.findViewById(R.id.detail_battery)).getText().toString());
		assertEquals(main.getString(R.string.status_received), status());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// While the screen is visible, no notification is posted; after pause and stop, the same
		// answer posts one.
		assertEquals(0, shadowOf(nm).size());
		Thread.sleep(300);
		assertEquals(1, Settings.System.getInt(main.getContentResolver(), MainActivity.mySecuryTitle, 0));
		ctl.pause().stop();
		track(NR);
		Host.deliverSms(NR, answer);
		assertEquals(1, shadowOf(nm).size());
		assertFalse(serviceRuns());
		// A fresh main screen still shows the marker for the answer received while it was hidden.
		start();
		assertEquals(13.25, MainActivity.map.getMarkers().get(0).getPosition().longitude, 1e-6);
	}

	@Test
	public void takesOnlyAskedPhonesAnswer() throws Exception {
		track("0170 1234567");
		// Messages from another number are ignored: the service keeps running and no marker
		// appears, until the tracked phone answers.
		Host.deliverSms("022144556677", "#TRACK#NWL");
		Host.deliverSms("022144556677", "#TRACK#RES;50.0;7.0;20.0;gps;80;2;3;1234;4;5000");
		assertTrue(serviceRuns());
		assertTrue(MainActivity.map.getMarkers().isEmpty());
		Host.deliverSms(NR, "#TRACK#RES;52.5;13.25;20.0;gps;80;2;3;1234;4;5000");
		assertFalse(serviceRuns());
		assertEquals(52.5, MainActivity.map.getMarkers().get(0).getPosition().latitude, 1e-6);
	}

	@Test
	public void failedReportsShowErrors() throws Exception {
		// A failed send and a cancelled delivery each show their error text and stop the service.
		report(track(NR).getSentIntent(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertEquals(main.getString(R.string.track_send_error), status());
		assertFalse(serviceRuns());
		report(track(NR).getDeliveryIntent(), Activity.RESULT_CANCELED);
		assertEquals(main.getString(R.string.delivery_error), status());
		assertFalse(serviceRuns());
		// The name is looked up the same way the screen looks it up, so the expected texts match
		// with or without contacts.
		String name = ContactManager.getContactName(main, NR);
		track(NR);
		Host.deliverSms(NR, "#TRACK#NLS");
		assertEquals(main.getString(R.string.location_services_answer, name), status());
		track(NR);
		Host.deliverSms(NR, "#TRACK#NWL");
		assertEquals(main.getString(R.string.not_on_whitelist_answer, name), status());
		assertFalse(serviceRuns());
	}

	@Test
	public void menuPinAndBuyDialog() throws Exception {
		int[] ids = { R.id.menu_history, R.id.menu_settings, R.id.menu_auto };
		Class<?>[] to = { History.class, GeneralSettings.class, AutoTrackingSettings.class };
		// ids and to pair by index, each menu item with the screen it must start.
		for (int k = 0; k < 3; k++) {
			shadowOf(main).clickMenuItem(ids[k]);
			assertEquals(to[k].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		MainActivity.showBuyDialog(main);
		// The buy dialog's positive button opens the store page of the premium package.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run();
		assertEquals("market://details?id=" + Constants.premium_plus_version_package,
				shadowOf(main).getNextStartedActivity().getDataString());
		main.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, 0).edit().putString("pin", "1234").commit();
		// After a PIN is stored, leaving and returning shows the PIN dialog.
		ctl.pause().stop().restart().start().resume();
		Host.run();
		assertEquals(main.getString(R.string.pin_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Returns one row for any query: the contact's name and NR in their columns, null for the
		 * photo, 1 elsewhere.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			MatrixCursor.RowBuilder row = c.newRow();
			for (String col : p)
				row.add(col.equals(Phone.DISPLAY_NAME) ? "Anna" : col.equals(Phone.NUMBER) ? NR
						: col.equals(Phone.PHOTO_THUMBNAIL_URI) ? null : 1);
			return c;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void picksFavouriteOrSuggestion() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		assertEquals("Anna", ContactManager.getContactName(main, NR));
		track(NR);
		// After a request to NR, a fresh screen is expected to offer that number as a favourite
		// once the field gains focus.
		tearDown();
		Host.reset();
		start();
		main.etNumber.requestFocus();
		assertTrue(main.favorites.isVisible());
		main.favorites.performItemClick(null, 0, 0);
		// Spaces are removed because the field may display the number formatted.
		assertEquals(NR, main.etNumber.getText().toString().replace(" ", ""));
		assertFalse(main.favorites.isVisible());
		main.etNumber.setText("Ann");
		// Typing part of the name; the sleep and Host.run let suggestions load before the
		// drop-down opens.
		Thread.sleep(200);
		Host.run();
		main.etNumber.showDropDown();
		((ListPopupWindow) ReflectionHelpers.getField(main.etNumber, "mPopup")).getListView().performItemClick(main.etNumber, 0, 0);
		assertEquals(NR, main.etNumber.getText().toString().replace(" ", ""));
	}
}
