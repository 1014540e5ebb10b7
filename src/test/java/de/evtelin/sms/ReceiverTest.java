/*
 * Runs the SMS flow through Host, which delivers SMS as broadcasts and runs the services they
 * start; the asserts read the last sent SMS, the history rows and the notifications. The asked
 * phone answers requests with a fix, or with a refusal that is sent only once. The asking phone,
 * driven from MainActivity, ends its request when an answer comes. A sticky battery broadcast made
 * before each test supplies the level 80 seen in replies.
 */
package de.evtelin.sms;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import java.time.Duration;

import de.evtelin.Host;
import de.evtelin.models.Tracking;
import de.evtelin.track.db.DBmanager;
import de.evtelin.trackbysms.MainActivity;
import de.evtelin.trackbysms.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

	static final String ASKER = "+491701234567";
	Context c;
	LocationManager lm;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		c = Host.app();
		lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		c.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	/** The SMS sent since the last call, or null; forgets it. */
	static TextSmsParams sent() {
		// Clearing after reading lets a later call return null when nothing new was sent.
		TextSmsParams p = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		return p;
	}

	/** "type/row type/number" of each history entry, newest first. */
	String history() {
		DBmanager db = new DBmanager(c);
		db.open();
		StringBuilder s = new StringBuilder();
		for (Tracking t : db.getHistory(20, false))
			s.append(t.request_response).append('/').append(t.type).append('/').append(t.sendersNumber).append(' ');
		db.close();
		// trim drops the last space, so an empty history gives "".
		return s.toString().trim();
	}

	NotificationManager nm() {
		return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static Location fix(float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(52.52);
		l.setLongitude(13.405);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	static void advance(int seconds) throws Exception {
		// Moves the main looper's fake clock forward, then lets Host run any services that were
		// started or stopped in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		Host.run();
	}

	@Test
	public void requestIsAnsweredWithTheFix() throws Exception {
		// With the network provider on, the request is served, and the reply carries the injected
		// GPS fix with accuracy 20.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Host.deliverSms(ASKER, "#TRACK#REQ;3;60;1");
		shadowOf(lm).simulateLocation(fix(20));
		advance(5);
		TextSmsParams p = sent();
		assertEquals(ASKER, p.getDestinationAddress());
		// lat, lng, accuracy, provider, battery, connectivity (mobile), location settings (both), no GSM cell
		assertTrue(p.getText(), p.getText().matches("#TRACK#RES;52\\.52;13\\.405;20\\.0;gps;80;1;3;-1;4;\\d+"));
		// Newest first: the sent response, then the received request. The response service has
		// stopped and one notification remains.
		assertEquals("2/3/" + ASKER + " 1/4/" + ASKER, history());
		assertNull(Host.service(ResponseService.class));
		assertEquals(1, shadowOf(nm()).size()); // youAreTracked
	}

	@Test
	public void numberNotOnWhiteListIsToldOnceThenIgnored() throws Exception {
		DBmanager db = new DBmanager(c);
		db.open();
		// Only this number is on the white list, so ASKER's request is refused.
		db.addWhiteListNumber("Anna", "0170 7654321", 1);
		db.close();
		Host.deliverSms(ASKER, "#TRACK#REQ;3;60;1");
		TextSmsParams p = sent();
		assertEquals(ASKER + " #TRACK#NWL", p.getDestinationAddress() + " " + p.getText());
		// A second request gets no reply but is still recorded. Newest first, the history reads a
		// 10/10 entry, the second request, the 8/8 refusal and the first request.
		Host.deliverSms(ASKER, "#TRACK#REQ;3;60;1");
		assertNull(sent());
		assertEquals("10/10/A 1/4/A 8/8/A 1/4/A", history().replace(ASKER, "A"));
		assertNull(Host.service(ResponseService.class));
		// a listed number, written differently, is answered
		Host.deliverSms("+491707654321", "#TRACK#REQ;3;60;1");
		assertNotNull(Host.service(ResponseService.class));
	}

	@Test
	public void locationServicesOffIsToldOnce() throws Exception {
		// With both providers off the reply is #TRACK#NLS. The second request gets no reply, and
		// the history holds both requests around a 6/6 entry.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false); // network is off already
		Host.deliverSms(ASKER, "#TRACK#REQ;3;60;1");
		TextSmsParams p = sent();
		assertEquals(ASKER + " #TRACK#NLS", p.getDestinationAddress() + " " + p.getText());
		Host.deliverSms(ASKER, "#TRACK#REQ;3;60;1");
		assertNull(sent());
		assertEquals("1/4/A 6/6/A 1/4/A", history().replace(ASKER, "A"));
		assertNull(Host.service(ResponseService.class));
	}

	/** Starts a request from the main screen, delivers the asked phone's SMS, returns the status line. */
	static String ask(MainActivity a, String answer) throws Exception {
		// Fills the number field and clicks track; Host.run starts TrackingStatusService before
		// the answer SMS arrives.
		MainActivity.addNumber4Tracking(ASKER, null);
		a.findViewById(R.id.btTrack).performClick();
		Host.run();
		Host.deliverSms(ASKER, answer);
		return ((TextView) a.findViewById(R.id.tvStatus)).getText().toString();
	}

	@Test
	public void answerEndsTheRunningRequest() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The RES fields end up in lastTracking: 48.137 and 11.575 as x and y, 35.0 as accuracy,
		// 64 as battery and 2 as connectivity.
		assertEquals("Location received", ask(a, "#TRACK#RES;48.137;11.575;35.0;network;64;2;3;-1;4;4200"));
		Tracking t = MainActivity.lastTracking;
		assertEquals(48.137f, t.x, 0);
		assertEquals(11.575f, t.y, 0);
		assertEquals(35f, t.accuracy, 0);
		assertEquals(ASKER + " 64 2", t.sendersNumber + " " + t.batteryLvl + " " + t.connectivityState);
		// The answer stops the status service, and each later ask starts it again.
		assertNull(Host.service(de.evtelin.trackbysms.TrackingStatusService.class));
		assertTrue(ask(a, "#TRACK#NWL").contains("not on the white list"));
		assertTrue(ask(a, "#TRACK#NLS").contains("location services switched off"));
		String h = history();
		// History is newest first, so the entry of the last answer comes first and the earlier
		// answers follow.
		assertTrue(h, h.startsWith("7/7/" + ASKER) && h.contains(" 9/9/" + ASKER) && h.contains(" 2/4/" + ASKER));
	}

	@Test
	public void answerWithNoRequestRunningIsNotified() throws Exception {
		// With the screen not visible, an answer that arrives while no request is running is
		// stored and notified.
		MainActivity.visible = false;
		Host.deliverSms(ASKER, "#TRACK#RES;48.137;11.575;35.0;network;64;2;3;-1;4;4200");
		assertEquals("2/4/" + ASKER, history());
		assertEquals(1, shadowOf(nm()).size());
		assertNull(Host.service(de.evtelin.trackbysms.TrackingStatusService.class));
	}

	@Test
	public void otherSmsAreLeftAlone() throws Exception {
		// Bodies that lack the expected fields or add extra text lead to no reply, no history and
		// no service.
		for (String body : new String[] { "Hello", "#TRACK#REQ", "#TRACK#RES;1;2;3", "#TRACK#NWL again" })
			Host.deliverSms(ASKER, body);
		assertNull(sent());
		assertEquals("", history());
		assertNull(Host.service(ResponseService.class));
		assertNull(Host.service(de.evtelin.trackbysms.TrackingStatusService.class));
	}

	@Test
	public void timedRequestsAreRecordedWithTheirKind() throws Exception {
		// The last request field becomes the first value of the entry, 12 and 13 here.
		Host.deliverSms(ASKER, "#TRACK#REQ;3;60;12");
		Host.deliverSms(ASKER, "#TRACK#REQ;3;60;13");
		assertEquals("13/4/A 12/4/A", history().replace(ASKER, "A"));
	}

	@Test
	public void aFixOutsideThePrecisionGoesOnlyAtTheTimeout() throws Exception {
		// The fix's 500 m accuracy misses the requested precision: nothing is sent after 5
		// seconds, and after 8 seconds in all the same fix is sent.
		Host.deliverSms(ASKER, "#TRACK#REQ;1;8;1");
		shadowOf(lm).simulateLocation(fix(500));
		advance(5);
		assertNull(sent());
		advance(3);
		assertTrue(sent().getText().startsWith("#TRACK#RES;52.52;13.405;500.0;"));
	}
}
