/*
 * Builds the request SMS REQ;precision;timeout;kind and logs each request as sent (type 3).
 * sendSMSRequest serves the manual request: it registers two receivers for the radio's sent and
 * delivery reports. They forward each result to TrackingStatusService as an action until stop
 * unregisters them. sendAutomaticRequest serves the alarm receivers and asks for no reports.
 * simulateSending feeds the same actions on timers.
 */
package de.evtelin.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;

import de.evtelin.track.db.DBmanager;
import de.evtelin.trackbysms.TrackingStatusService;
import de.evtelin.utils.Constants;
import de.evtelin.utils.Logger;

/**
 * Sends a location request by SMS and turns the radio's sent and delivery reports into
 * TrackingStatusService actions (1 sent, 2 send failed, 3 delivered, 4 delivery failed).
 */
public class Sender {

	/**
	 * Message prefixes. Receiver compares the first semicolon-separated field against them, or the
	 * whole body for the two refusals.
	 */
	public static final String REQUEST = "#TRACK#REQ";
	public static final String RESPONSE = "#TRACK#RES";
	public static final String NOT_ON_WHITE_LIST = "#TRACK#NWL";
	public static final String NO_LOCATION_SERVICES = "#TRACK#NLS";

	/**
	 * Actions of the sent and delivered PendingIntents; the report receivers filter on them.
	 */
	static final String SENT = "de.evtelin.sms.SENT";
	static final String DELIVERED = "de.evtelin.sms.DELIVERED";

	/**
	 * Set once the answer is in; late reports of the same request are then ignored.
	 */
	public static boolean responseIsReceived = false;

	Context mContext;
	String number;
	Handler handler = new Handler(Looper.getMainLooper());
	BroadcastReceiver sentReceiver, deliveredReceiver;

	public Sender(Context context, String number) {
		mContext = context;
		this.number = number;
	}

	public void sendSMSRequest() {
		responseIsReceived = false;
		// The timeout is read from TrackingStatusService, so it has to be set there before
		// sending.
		int timeout = TrackingStatusService.timeout;
		// The receivers are registered before the SMS goes out, so no early report is missed. stop
		// has to be called later to release them.
		sentReceiver = reportReceiver(1, 2);
		deliveredReceiver = reportReceiver(3, 4);
		mContext.registerReceiver(sentReceiver, new IntentFilter(SENT));
		mContext.registerReceiver(deliveredReceiver, new IntentFilter(DELIVERED));
		// Request code 0 and fixed actions mean every request shares these PendingIntents.
		PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0, new Intent(SENT), 0);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(mContext, 0, new Intent(DELIVERED), 0);

		SmsManager.getDefault().sendTextMessage(number, null,
				requestText(Constants.SPECIAL_TRACK_PRECISION, timeout, 1), sentPI, deliveredPI);
		// Logged right after the SMS is handed to the radio, whatever the reports later say.
		record(mContext, number, Constants.SPECIAL_TRACK_PRECISION, timeout);
		Logger.log("Request sent to " + number);
	}

	/**
	 * Sends an interval (kind 12) or fixed-time (kind 13) request, with no running request to
	 * report to.
	 */
	public static void sendAutomaticRequest(Context c, String number, int kind) {
		SmsManager.getDefault().sendTextMessage(number, null,
				requestText(Constants.SPECIAL_TRACK_PRECISION, Constants.SPECIAL_TRACK_TIMEOUT, kind), null, null);
		record(c, number, Constants.SPECIAL_TRACK_PRECISION, Constants.SPECIAL_TRACK_TIMEOUT);
		Logger.log("Automatic request " + kind + " sent to " + number);
	}

	/**
	 * Example: precision 5, timeout 60 and kind 13 give #TRACK#REQ;5;60;13.
	 */
	static String requestText(int precision, int timeout, int kind) {
		return REQUEST + ";" + precision + ";" + timeout + ";" + kind;
	}

	static void record(Context c, String number, int precision, int timeout) {
		DBmanager db = new DBmanager(c);
		db.open();
		// Every request from this class is logged as a plain sent request with type 3, automatic
		// ones included.
		db.addLocationRequest(3, number, precision, timeout);
		db.close();
	}

	BroadcastReceiver reportReceiver(final int okAction, final int errorAction) {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// RESULT_OK picks the success action; any other result code picks the failure
				// action.
				if (!responseIsReceived)
					startAction(getResultCode() == Activity.RESULT_OK ? okAction : errorAction);
			}
		};
	}

	void startAction(int action) {
		Intent i = new Intent(mContext, TrackingStatusService.class);
		i.putExtra("action", action);
		mContext.startService(i);
	}

	/**
	 * Stops listening for the reports.
	 */
	public void stop() {
		// Unregistering a receiver that is no longer registered throws. That case is swallowed, so
		// stop can be called twice.
		for (BroadcastReceiver r : new BroadcastReceiver[] { sentReceiver, deliveredReceiver }) {
			try {
				if (r != null)
					mContext.unregisterReceiver(r);
			} catch (IllegalArgumentException e) {
				// already unregistered
			}
		}
		sentReceiver = deliveredReceiver = null;
	}

	/**
	 * Delivers the given actions to the service after the delays, as the radio would.
	 */
	public void simulateSending(final int sentAction, int sentDelayMs, final int deliveredAction, int deliveredDelayMs) {
		// Both runnables run on the main looper, and each delay counts from this call, not from
		// the other action.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startAction(sentAction);
			}
		}, sentDelayMs);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startAction(deliveredAction);
			}
		}, deliveredDelayMs);
	}
}
