/*
 * Parses incoming SMS of the app's semicolon-separated protocol and acts on them. On the asked
 * phone a request is logged and checked against the white list and the location settings. It is
 * then either refused by SMS or handed to ResponseService. On the asking phone an answer is stored
 * and passed to TrackingStatusService when it belongs to the running request; otherwise it is
 * shown as a toast or a notification. ResponseService reuses responseText, toTracking and sendSms,
 * so the answer format is built and parsed in one place.
 */
package de.evtelin.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import de.evtelin.models.Tracking;
import de.evtelin.track.db.DBmanager;
import de.evtelin.trackbysms.MainActivity;
import de.evtelin.trackbysms.TrackingStatusService;
import de.evtelin.utils.Constants;
import de.evtelin.utils.ContactManager;
import de.evtelin.utils.Logger;
import de.evtelin.utils.NotificationManger;
import de.evtelin.utils.Utils;

/**
 * Takes in the app's SMS: requests on the asked phone, answers and refusals on the asking phone.
 * Every other SMS is left alone.
 */
public class Receiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null || messages.length == 0 || messages[0] == null)
			return;
		// A long SMS arrives in several parts; their bodies are joined in order, and the first
		// part's sender stands for all of them.
		StringBuilder body = new StringBuilder();
		for (SmsMessage m : messages) {
			body.append(m.getMessageBody());
		}
		handle(context, messages[0].getOriginatingAddress(), body.toString());
	}

	static void handle(Context c, String from, String body) {
		// Request format: REQ;precision;timeout[;kind], with kind 1 when it is absent. Answer
		// format: RES followed by ten fields in the order responseText writes them.
		String[] parts = body.split(";");
		if (parts[0].equals(Sender.REQUEST) && parts.length >= 3) {
			onRequest(c, from, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
					parts.length > 3 ? Integer.parseInt(parts[3]) : 1);
		} else if (parts[0].equals(Sender.RESPONSE) && parts.length >= 11) {
			onResponse(c, toTracking(c, from, parts));
		} else if (body.equals(Sender.NOT_ON_WHITE_LIST) || body.equals(Sender.NO_LOCATION_SERVICES)) {
			// Refusals are stored with type 4 (received) and map to service action 9 for not on
			// white list and 8 for no location services.
			boolean notOnWL = body.equals(Sender.NOT_ON_WHITE_LIST);
			DBmanager db = new DBmanager(c);
			db.open();
			if (notOnWL)
				db.notOnWhiteList(4, from);
			else
				db.noLocationServices(4, from);
			db.close();
			if (isAnswerToRunningRequest(from))
				startServiceAction(c, notOnWL ? 9 : 8, null);
		}
	}

	static void onRequest(Context c, String from, int precision, int timeout, int kind) {
		Logger.log("Request " + kind + " from " + from);
		DBmanager db = new DBmanager(c);
		db.open();
		// Automatic requests (12 interval, 13 fixed time) are stored through their own method;
		// every other kind is stored as a received plain request.
		if (kind == 12 || kind == 13)
			db.addLocationRequestSpecial(kind, from, precision, timeout);
		else
			db.addLocationRequest(4, from, precision, timeout);

		// An empty white list lets every number through. Once it has entries, the sender must
		// match one of them under PhoneNumberUtils.compare, which tolerates different number
		// formats.
		boolean allowed = true;
		for (ContactManager.Contact contact : db.getWhiteListNumbers()) {
			allowed = false;
			if (PhoneNumberUtils.compare(contact.getContactNumber(), from)) {
				allowed = true;
				break;
			}
		}
		if (!allowed) {
			// The refusal SMS goes out once per number; later requests from that number are only
			// logged as tracking attempts without permission.
			if (!db.informedNotOnWL(from)) {
				sendSms(from, Sender.NOT_ON_WHITE_LIST);
				db.notOnWhiteList(3, from);
			} else {
				db.trackRequestWithoutPermission(from);
			}
		} else if (Utils.getLocationSettings(c) == Constants.LOCATION_SETTINGS_NO_PROVIDER) {
			// The same once-only refusal applies when no location provider is on; repeated
			// requests are not logged here.
			if (!db.informedNoLS(from)) {
				sendSms(from, Sender.NO_LOCATION_SERVICES);
				db.noLocationServices(3, from);
			}
		} else {
			// The tracked person is notified before the location search starts.
			new NotificationManger(c).youAreTracked(from, ContactManager.getContactName(c, from));
			Intent i = new Intent(c, ResponseService.class);
			i.putExtra("number", from);
			i.putExtra("precision", precision);
			i.putExtra("timeout", timeout);
			c.startService(i);
		}
		db.close();
	}

	static void onResponse(Context c, Tracking t) {
		t.loadAddressIfEmpty(c);
		DBmanager db = new DBmanager(c);
		db.open();
		db.addLocationRespond(t, 4);
		db.close();
		// The bundle keys mirror the Tracking fields so TrackingStatusService can rebuild the
		// answer for action 5.
		if (isAnswerToRunningRequest(t.sendersNumber)) {
			Bundle b = new Bundle();
			b.putFloat("x", t.x);
			b.putFloat("y", t.y);
			b.putFloat("accuracy", t.accuracy);
			b.putString("address", t.address);
			b.putString("sendersNumber", t.sendersNumber);
			b.putString("sendersName", t.sendersName);
			b.putString("provider", t.provider);
			b.putInt("batteryLvl", t.batteryLvl);
			b.putInt("connectivityState", t.connectivityState);
			b.putInt("locationSettingsState", t.locationSettingsState);
			b.putInt("cellID", t.cellID);
			b.putInt("movementType", t.movementType);
			b.putLong("trackingFinishedIn", t.trackingFinishedIn);
			b.putLong("trackingEndTime", t.trackingEndTime);
			startServiceAction(c, 5, b);
		} else if (MainActivity.visible) {
			new NotificationManger(c).youReceivedLocationToast(t.sendersNumber, t.sendersName, t.address);
		} else if (c.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, 0)
				.getBoolean("show_track_response_notification", true)) {
			new NotificationManger(c).youReceivedLocation(t.sendersNumber, t.sendersName, t.address, t.x, t.y, t.accuracy);
		}
	}

	/** Only the asked phone's answer or refusal counts for the running request. */
	static boolean isAnswerToRunningRequest(String from) {
		// TrackingStatusService.number holds the number of the request in progress.
		return TrackingStatusService.isStateRunning() && PhoneNumberUtils.compare(TrackingStatusService.number, from);
	}

	static void startServiceAction(Context c, int action, Bundle extras) {
		Intent i = new Intent(c, TrackingStatusService.class);
		if (extras != null)
			i.putExtras(extras);
		i.putExtra("action", action);
		c.startService(i);
	}

	static void sendSms(String number, String text) {
		SmsManager.getDefault().sendTextMessage(number, null, text, null, null);
	}

	/**
	 * The answer text: position, battery, connectivity, location settings, cell id, movement type
	 * (4, unknown) and the milliseconds it took.
	 */
	static String responseText(Context c, Location l, long tookMs) {
		// A failing cell lookup is sent as -1, so the rest of the answer still goes out.
		int cellId;
		try {
			cellId = Utils.getCellTowerID(c);
		} catch (Exception e) {
			cellId = -1;
		}
		// The field order must match the indexes 1–10 that toTracking reads, and the movement type
		// is always sent as 4. Example: #TRACK#RES;52.5;13.4;20.0;gps;80;1;2;1234;4;5300.
		return Sender.RESPONSE + ";" + l.getLatitude() + ";" + l.getLongitude() + ";" + l.getAccuracy() + ";"
				+ l.getProvider() + ";" + Utils.getBatteryLevel(c) + ";" + Utils.getConnectivityState(c) + ";"
				+ Utils.getLocationSettings(c) + ";" + cellId + ";4;" + tookMs;
	}

	/**
	 * Marked as history type 2. The end time is the moment the text is parsed on this phone.
	 */
	static Tracking toTracking(Context c, String number, String[] parts) {
		Tracking t = new Tracking();
		t.request_response = 2;
		t.sendersNumber = number;
		t.sendersName = ContactManager.getContactName(c, number);
		t.x = Float.parseFloat(parts[1]);
		t.y = Float.parseFloat(parts[2]);
		t.accuracy = Float.parseFloat(parts[3]);
		t.provider = parts[4];
		t.batteryLvl = Integer.parseInt(parts[5]);
		t.connectivityState = Integer.parseInt(parts[6]);
		t.locationSettingsState = Integer.parseInt(parts[7]);
		t.cellID = Integer.parseInt(parts[8]);
		t.movementType = Integer.parseInt(parts[9]);
		t.trackingFinishedIn = Long.parseLong(parts[10]);
		t.trackingEndTime = System.currentTimeMillis();
		return t;
	}

	/**
	 * After the delay, takes in an answer from TrackingStatusService.number built from this
	 * phone's last known location, as if it had come by SMS.
	 */
	public void simulateResponseReceived(final Context c, final int delayMs) {
		// Runs on the main thread after delayMs; the same delay is sent as the time the answer
		// took.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
				// A GPS fix is tried first and the network one is the fallback; with neither,
				// nothing is simulated.
				Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (l == null)
					l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (l == null) {
					Logger.log("No last known location to simulate an answer");
					return;
				}
				handle(c, TrackingStatusService.number, responseText(c, l, delayMs));
			}
		}, delayMs);
	}
}
