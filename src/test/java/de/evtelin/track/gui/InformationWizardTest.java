/*
 * Checks the info panel on the main screen, which describes the newest tracking answer. It covers
 * the contact, address with accuracy, time, battery, connectivity and location icons, and the
 * buttons to call, navigate, compute travel times and track again. The first test stores three
 * answers before MainActivity is built and expects the later of the two stored with 4, not the one
 * stored with 3 afterwards. The second test passes answers straight to MainActivity.setMarker to
 * cover other state values. image returns a view's drawable resource id, and click summarizes the
 * intent a button starts.
 */
package de.evtelin.track.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.evtelin.Host;
import de.evtelin.models.Tracking;
import de.evtelin.track.db.DBmanager;
import de.evtelin.trackbysms.MainActivity;
import de.evtelin.trackbysms.R;
import de.evtelin.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class InformationWizardTest {
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	int image(int id) {
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	String click(int id) {
		main.findViewById(id).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		// The summary is the action plus the data URI, or the class short name when there is no
		// data, so explicit screen starts read "null" for the action.
		return i.getAction() + " " + (i.getData() != null ? i.getData() : i.getComponent().getShortClassName());
	}

	@Test
	public void showsNewestAnswerOnStartAndItsButtonsAct() throws Exception {
		Tracking t = HistoryTest.answer("Main St 1");
		// Level 25 is expected in red while 26 in the other test is black, so 25 is the highest
		// level shown in red.
		t.batteryLvl = 25;
		// The icons asserted below tie 2 to wifi on and mobile data off, and 1 to GPS on and
		// network off.
		t.connectivityState = 2;
		t.locationSettingsState = 1;
		DBmanager db = new DBmanager(Host.app());
		db.open();
		db.addLocationRespond(HistoryTest.answer("Old St 2"), 4);
		db.addLocationRespond(t, 4);
		db.addLocationRespond(HistoryTest.answer("Sent St 3"), 3);
		db.close();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(View.VISIBLE, main.findViewById(R.id.info_container).getVisibility());
		assertEquals("555-1234", text(R.id.infoContactName));
		// Accuracy 12.9 is shown as 12.
		assertEquals("Main St 1 (+/-12m)", text(R.id.infoContactAddress));
		assertEquals(Utils.getCurrentTime(t.trackingEndTime), text(R.id.infoContactTime));
		assertEquals("25%", text(R.id.detail_battery));
		assertEquals(Color.RED, ((TextView) main.findViewById(R.id.detail_battery)).getCurrentTextColor());
		assertEquals(R.drawable.wifi_on, image(R.id.detail_wifi));
		assertEquals(R.drawable.mobile_data_off, image(R.id.detail_3g));
		assertEquals(R.drawable.gps_on, image(R.id.detail_tracking_gps));
		assertEquals(R.drawable.network_off, image(R.id.detail_tracking_network));

		assertEquals("android.intent.action.DIAL tel:5551234", click(R.id.detail_call));
		// Navigation uses the answer's x and y as latitude and longitude.
		assertEquals("android.intent.action.VIEW google.navigation:ll=52.5,13.25", click(R.id.detail_navigate));
		assertEquals("null de.evtelin.track.gui.DistanceCalculator", click(R.id.calculate_destination_times));
		main.findViewById(R.id.detail_track).performClick();
		// The track button fills the number field with the raw sender number.
		assertEquals(HistoryTest.N, text(R.id.etNumber));
	}

	@Test
	public void statesAboveRedBatteryBothOnAndUnknown() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Tracking t = HistoryTest.answer("A");
		t.batteryLvl = 26;
		// 3 turns both connectivity icons on and both location icons on, and the battery at 26
		// turns black.
		t.connectivityState = 3;
		t.locationSettingsState = 3;
		MainActivity.setMarker(t, false, true);
		assertEquals(Color.BLACK, ((TextView) main.findViewById(R.id.detail_battery)).getCurrentTextColor());
		assertEquals(R.drawable.wifi_on, image(R.id.detail_wifi));
		assertEquals(R.drawable.mobile_data_on, image(R.id.detail_3g));
		assertEquals(R.drawable.gps_on, image(R.id.detail_tracking_gps));
		assertEquals(R.drawable.network_on, image(R.id.detail_tracking_network));
		t.connectivityState = 0;
		// Connectivity 0 shows wifi off. Location state -1 gives the neutral GPS and network
		// icons, neither on nor off.
		t.locationSettingsState = -1;
		MainActivity.setMarker(t, false, true);
		assertEquals(R.drawable.wifi_off, image(R.id.detail_wifi));
		assertEquals(R.drawable.gps, image(R.id.detail_tracking_gps));
		assertEquals(R.drawable.network, image(R.id.detail_tracking_network));
	}
}
