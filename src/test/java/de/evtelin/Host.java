package de.evtelin;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import de.evtelin.track.db.DBmanager;
import de.evtelin.trackbysms.MainActivity;
import de.evtelin.trackbysms.TrackingStatusService;
import de.evtelin.utils.ContactManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper that plays the parts of the Android system the tests need: it runs the services the
 * app starts (one instance per class, destroyed when it stops itself) and delivers SMS.
 */
public class Host {

	static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	static int startId = 0;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Forgets the app's static state of earlier tests (the app keeps it for its process). */
	public static void reset() throws Exception {
		running.clear();
		DBmanager.mPrefs = null;
		TrackingStatusService.state = TrackingStatusService.STATE_NOP;
		MainActivity.visible = false;
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		Field contacts = ContactManager.class.getDeclaredField("contacts");
		contacts.setAccessible(true);
		contacts.set(null, null);
	}

	/** Runs the main looper, the started services and their stops until nothing is left to do. */
	@SuppressWarnings("unchecked")
	public static void run() throws Exception {
		boolean busy = true;
		while (busy) {
			ShadowLooper.idleMainLooper();
			busy = false;
			Intent intent;
			while ((intent = shadowOf(app()).getNextStartedService()) != null) {
				busy = true;
				String name = intent.getComponent().getClassName();
				ServiceController<? extends Service> c = running.get(name);
				if (c == null) {
					c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
					running.put(name, c);
				}
				c.withIntent(intent).startCommand(0, ++startId);
			}
			for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext();) {
				ServiceController<? extends Service> c = it.next();
				if (shadowOf(c.get()).isStoppedBySelf()) {
					it.remove();
					c.destroy();
					busy = true;
				}
			}
		}
	}

	public static Service service(Class<? extends Service> c) {
		ServiceController<? extends Service> controller = running.get(c.getName());
		return controller == null ? null : controller.get();
	}

	/** Delivers a text SMS as the system would: an SMS_RECEIVED broadcast with a GSM PDU. */
	public static void deliverSms(String from, String body) throws Exception {
		Intent i = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		i.putExtra("pdus", new Object[] { pdu(from, body) });
		i.putExtra("format", "3gpp");
		app().sendBroadcast(i);
		run();
	}

	/** A GSM SMS-DELIVER PDU in the 7-bit default alphabet (ASCII letters, digits, #;.-+). */
	static byte[] pdu(String from, String body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0); // no service centre address
		out.write(0x04); // SMS-DELIVER, no more messages
		String digits = from.replace("+", "");
		out.write(digits.length());
		out.write(from.startsWith("+") ? 0x91 : 0x81);
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int k = 0; k < padded.length(); k += 2)
			out.write(Integer.parseInt("" + padded.charAt(k + 1) + padded.charAt(k), 16));
		out.write(0); // protocol id
		out.write(0); // 7-bit default alphabet
		for (int b : new int[] { 0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00 })
			out.write(b); // time stamp 2026-12-17 12:00:00
		out.write(body.length());
		int bits = 0, acc = 0;
		for (char ch : body.toCharArray()) {
			acc |= (ch & 0x7F) << bits;
			bits += 7;
			while (bits >= 8) {
				out.write(acc & 0xFF);
				acc >>= 8;
				bits -= 8;
			}
		}
		if (bits > 0)
			out.write(acc & 0xFF);
		return out.toByteArray();
	}
}
