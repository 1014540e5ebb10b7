/*
 * Tests the screen that compares travel times from the phone's position to the address in the last
 * tracking answer. Geocoding is replaced by the Geo shadow. Directions come either from a local
 * DirectionsServer or from a port with nothing listening. openAndFix feeds one GPS fix, then
 * drains the main looper until the transit text appears. The last two tests call the accuracy
 * check and the map-bounds helper directly, on an activity that is never started.
 */
package de.evtelin.track.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;

import de.evtelin.Host;
import de.evtelin.track.location.DistanceHandler;
import de.evtelin.trackbysms.MainActivity;
import de.evtelin.trackbysms.R;
import directions.stub.DirectionsServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DistanceCalculatorTest.Geo.class)
public class DistanceCalculatorTest {
	/**
	 * Set by openAndFix or by the direct-call tests; text reads views through it.
	 */
	DistanceCalculator dc;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		// The screen takes its destination from the static MainActivity.lastTracking, as the first
		// check in openAndFix shows. setUp sets it after Host.reset so every test sees "Target St
		// 9".
		MainActivity.lastTracking = HistoryTest.answer("Target St 9");
	}

	/** The platform Geocoder: one address with two lines for any point. */
	@Implements(Geocoder.class)
	public static class Geo {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// Any coordinates give this same address, so the start text is fixed; the test expects
			// its two lines joined with ", ".
			Address a = new Address(Locale.US);
			a.setAddressLine(0, "Start St 1");
			a.setAddressLine(1, "Berlin");
			return List.of(a);
		}
	}

	String text(int id) {
		return ((TextView) dc.findViewById(id)).getText().toString();
	}

	/** Opens the screen, gives it a fix at 52.5, 13.4 and waits for the transit line. */
	void openAndFix() throws Exception {
		dc = Robolectric.buildActivity(DistanceCalculator.class).setup().get();
		assertEquals("Target St 9", text(R.id.destination));
		// Before any fix arrives, the car row is still empty.
		assertEquals("", text(R.id.tvCarDistance));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(52.5);
		l.setLongitude(13.4);
		l.setAccuracy(20);
		shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// The directions answer arrives asynchronously. The loop sleeps and drains the main looper
		// up to 100 times, about 5 s, until the transit text is set. The extra pass afterwards
		// lets updates posted with that text land too.
		for (int i = 0; i < 100 && text(R.id.tvTransit).isEmpty(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		Thread.sleep(50);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void showsAddressesAndTimesFromTheService() throws Exception {
		// Port 0 lets the system pick a free port, and server.url() hands it to the static
		// DistanceHandler.serviceUrl before the screen opens. The server is stopped in finally
		// even if opening fails; the texts stay set, so the checks run afterwards.
		DirectionsServer server = DirectionsServer.start(0);
		try {
			DistanceHandler.serviceUrl = server.url();
			openAndFix();
		} finally {
			server.stop();
		}
		assertEquals("Start St 1, Berlin", text(R.id.start));
		// Each row shows a duration and a distance joined by " - ", as formatted from the stub's
		// answer.
		assertEquals("12 mins - 10.2 km", text(R.id.tvCarDistance));
		assertEquals("2 hours 2 mins - 10.2 km", text(R.id.tvByFootDistance));
		assertEquals("20 mins - 10.2 km", text(R.id.tvTransit));
	}

	@Test
	public void showsNoInternetWhenTheServiceIsUnreachable() throws Exception {
		// Binding port 0 on loopback and closing it at once leaves a known port with nothing
		// listening. Every request is then refused, and all three rows show the no-internet text.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		DistanceHandler.serviceUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/json";
		openAndFix();
		String no = dc.getString(R.string.no_internet_or_slow);
		assertEquals(no, text(R.id.tvCarDistance));
		assertEquals(no, text(R.id.tvByFootDistance));
		assertEquals(no, text(R.id.tvTransit));
	}

	static Location acc(float m) {
		Location l = new Location("gps");
		l.setAccuracy(m);
		return l;
	}

	@Test
	public void newStartOnlyWhenAccuracyEntersATighterBand() {
		dc = new DistanceCalculator();
		// With no previous location, any fix counts as a new start.
		assertTrue(dc.isDiffetenceBigEnough(null, acc(900)));
		dc.startLocation = acc(300);
		// The cases trace accuracy bands. 300 to 150 stays in one band and is refused, while 300
		// to 100 enters a tighter band. 501 to 250 crosses 500, and 51 to 25 crosses 50. 50 to 5
		// gains no new band and is refused.
		assertFalse(dc.isDiffetenceBigEnough(acc(300), acc(150)));
		assertTrue(dc.isDiffetenceBigEnough(acc(300), acc(100)));
		assertTrue(dc.isDiffetenceBigEnough(acc(501), acc(250)));
		assertTrue(dc.isDiffetenceBigEnough(acc(51), acc(25)));
		assertFalse(dc.isDiffetenceBigEnough(acc(50), acc(5)));
	}

	@Test
	public void boundsReachAtLeast709mAroundTheCentre() {
		// A single point grows into a box whose corner lies 0.00638° north and 0.01276° west of
		// it. At latitude 60 a degree of longitude is half as long, so both offsets come to about
		// 709 m.
		LatLngBounds b = new DistanceCalculator().createBoundsWithMinDiagonal(new LatLng(60, 10), new LatLng(60, 10));
		assertEquals(60.00638, b.northeast.latitude, 1e-5);
		assertEquals(9.98724, b.southwest.longitude, 1e-5);
		// Bounds already wider than the minimum come back unchanged, here the box from 52,13 to
		// 53,14.
		b = new DistanceCalculator().createBoundsWithMinDiagonal(new LatLng(53, 14), new LatLng(52, 13));
		assertEquals(new LatLngBounds(new LatLng(52, 13), new LatLng(53, 14)), b);
	}
}
