/*
 * Stores one event of each kind through DBmanager, then checks that the History screen lists them
 * in reverse order with their title and text. It also checks that a row's options dialog offers
 * map, navigation and locate actions, which act on the main screen. answer builds the Tracking
 * also used by DistanceCalculatorTest and InformationWizardTest, and N is the sender number those
 * tests share. setUp builds a MainActivity because the row options show their results there.
 */
package de.evtelin.track.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import de.evtelin.Host;
import de.evtelin.models.Tracking;
import de.evtelin.track.db.DBmanager;
import de.evtelin.trackbysms.MainActivity;
import de.evtelin.trackbysms.R;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	static final String N = "5551234";
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Each row as "title|text" without the trailing ", time". */
	static List<String> rows(ListView l) {
		List<String> out = new ArrayList<>();
		ListAdapter a = l.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, l);
			// The regex removes the final ", " and everything after it, so rows do not depend on
			// the clock.
			out.add(text(row, R.id.title) + "|" + text(row, R.id.text).replaceAll(", [^,]*$", ""));
		}
		return out;
	}

	static Tracking answer(String address) {
		Tracking t = new Tracking();
		t.sendersNumber = N;
		t.x = 52.5f;
		t.y = 13.25f;
		t.accuracy = 12.9f;
		t.address = address;
		// The end time is taken from the clock, which is why rows strips the time and other tests
		// compare against formatted values.
		t.trackingEndTime = System.currentTimeMillis();
		return t;
	}

	/** Clicks row pos of the history list, then item of the options dialog; returns its texts. */
	static List<String> pick(History h, int pos, int item) {
		shadowOf(h.getListView()).performItemClick(pos);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
			items.add(text(d.getListView().getAdapter().getView(i, null, d.getListView()), R.id.text));
		shadowOf(d).clickOnItem(item);
		return items;
	}

	@Test
	public void listsRowsAndOffersTheirOptions() throws Exception {
		DBmanager db = new DBmanager(main);
		db.open();
		db.addLocationRequest(3, N, 1, 60);
		db.addLocationRequest(4, N, 1, 60);
		db.addLocationRespond(answer(""), 4);
		db.addLocationRespond(answer("Main St 1"), 3);
		db.phoneCanNotBeLocated();
		db.noLocationServices(3, N);
		db.noLocationServices(4, N);
		db.notOnWhiteList(3, N);
		db.notOnWhiteList(4, N);
		db.trackRequestWithoutPermission(N);
		db.deliveryError(N);
		db.addLocationRequestSpecial(12, N, 1, 60);
		db.addLocationRequestSpecial(13, N, 1, 60);
		db.close();
		History h = Robolectric.buildActivity(History.class).setup().get();
		String n = "555-1234";
		// N is shown as 555-1234. The answer with an empty address falls back to its coordinates.
		// Accuracy 12.9 shows as 12m, so it is cut, not rounded.
		assertEquals(List.of("Location request received (fixed time)|" + n,
				"Location request received (interval)|" + n,
				"Location request not answered|" + n + " asked again but is not on your white list; nothing was sent",
				"Not on the white list|You are not on the white list of " + n,
				"Not on the white list|" + n + " is not on your white list and was told so",
				"Location services off|" + n + " has location services switched off",
				"Location services off|Your location services are off; " + n + " was told so",
				"Location error|The phone could not be located",
				"Location sent|Main St 1 (12m)\n" + n,
				"Location received|52.5 13.25 (+/-12m)\n" + n,
				"Location request received|" + n,
				"Location request sent|" + n), rows(h.getListView()));

		// Position 9 is the tenth row, the answer without an address, so its options quote its
		// coordinates. Item 1 starts navigation to the same latitude and longitude.
		assertEquals(List.of("Show on map: \"52.5, 13.25\"", "Navigate to: \"52.5, 13.25\"", "Locate: \"" + n + "\""),
				pick(h, 9, 1));
		Intent nav = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals("google.navigation:ll=52.5,13.25", nav.getDataString());
		// Item 0 puts a marker on the main screen's map at the row's latitude.
		pick(h, 9, 0);
		SupportMapFragment f = (SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.maps);
		assertEquals(52.5, f.getMap().getMarkers().get(0).getPosition().latitude, 1e-6);
		// Item 2 fills the main screen's number field with the raw N, not the formatted one.
		pick(h, 9, 2);
		assertEquals(N, text(main.getWindow().getDecorView(), R.id.etNumber));
		// The field is emptied first, so the check that follows proves row 11 filled it again.
		MainActivity.addNumber4Tracking("", null);
		// Row 11, the request sent, offers only the locate option.
		assertEquals(List.of("Locate: \"" + n + "\""), pick(h, 11, 0));
		assertEquals(N, text(main.getWindow().getDecorView(), R.id.etNumber));
	}
}
