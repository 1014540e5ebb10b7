/*
 * Each start with a number adds one concurrent Request, counted in running; the service stops
 * itself when the last one finishes. A Request listens to both providers on the main looper and
 * keeps the most accurate fix seen. It tries to finish after the minimum wait, on each later fix,
 * and at the timeout. Finishing sends the answer SMS through Receiver's helpers and stores it as a
 * sent response (type 3).
 */
package de.evtelin.sms;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.evtelin.models.Tracking;
import de.evtelin.track.db.DBmanager;
import de.evtelin.utils.Constants;
import de.evtelin.utils.Logger;

/**
 * Answers a location request on the asked phone: it listens to the GPS and network providers and
 * sends the first fix within the request's precision (precision * 100 m), accepted after
 * Constants.minWaitTimeBeforeAccepting, or the best fix when the request's timeout runs out.
 */
public class ResponseService extends Service {

	int running = 0;
	Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents without a number, including a null intent, are ignored; START_NOT_STICKY keeps
		// the system from restarting the service with a null intent.
		if (intent != null && intent.getStringExtra("number") != null) {
			running++;
			new Request(intent.getStringExtra("number"), intent.getIntExtra("precision", Constants.SPECIAL_TRACK_PRECISION),
					intent.getIntExtra("timeout", Constants.SPECIAL_TRACK_TIMEOUT)).start();
		}
		return START_NOT_STICKY;
	}

	class Request implements LocationListener, Runnable {
		String number;
		float maxAccuracy;
		long timeoutMs;
		long startTime = System.currentTimeMillis();
		Location best;
		boolean done = false;
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);

		Request(String number, int precision, int timeout) {
			this.number = number;
			// Example: precision 5 accepts fixes of at most 500 m, and a timeout of 60 gives
			// 60,000 ms.
			maxAccuracy = precision * 100;
			timeoutMs = timeout * 1000L;
		}

		void start() {
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				try {
					// A provider that throws, for example when it is disabled or lacks permission,
					// is skipped, and the other one can still deliver.
					lm.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				} catch (Exception e) {
					Logger.log("Provider " + provider + " not usable: " + e.getMessage());
				}
			}
			// Two callbacks are posted: this Runnable after the minimum wait and onTimeout after
			// the full timeout. finish removes both.
			handler.postDelayed(this, Constants.minWaitTimeBeforeAccepting);
			handler.postDelayed(onTimeout, timeoutMs);
		}

		Runnable onTimeout = new Runnable() {
			@Override
			public void run() {
				finish(true);
			}
		};

		/** The minimum wait is over: a good enough fix can go. */
		@Override
		public void run() {
			finish(false);
		}

		@Override
		public void onLocationChanged(Location location) {
			// Ties replace the older fix, so the newest of equally accurate fixes wins.
			if (best == null || location.getAccuracy() <= best.getAccuracy())
				best = location;
			if (System.currentTimeMillis() - startTime >= Constants.minWaitTimeBeforeAccepting)
				finish(false);
		}

		void finish(boolean timedOut) {
			// Before the timeout a fix goes out only if it meets maxAccuracy. The done flag makes
			// every later call do nothing, so each Request finishes once.
			if (done || (!timedOut && (best == null || best.getAccuracy() > maxAccuracy)))
				return;
			done = true;
			lm.removeUpdates(this);
			handler.removeCallbacks(this);
			handler.removeCallbacks(onTimeout);
			// At the timeout with no fix, the last known location stands in, GPS first.
			if (best == null) {
				try {
					best = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (best == null)
						best = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (best != null) {
				String text = Receiver.responseText(ResponseService.this, best, System.currentTimeMillis() - startTime);
				Receiver.sendSms(number, text);
				// The stored record is parsed from the very text that was sent, so both phones'
				// histories hold the same values.
				Tracking t = Receiver.toTracking(ResponseService.this, number, text.split(";"));
				DBmanager db = new DBmanager(ResponseService.this);
				db.open();
				db.addLocationRespond(t, 3);
				db.close();
				Logger.log("Answered " + number);
			} else {
				Logger.log("No location found for " + number);
			}
			// Only the last open Request stops the service. running is changed only on the main
			// thread, where onStartCommand and all posted and listener callbacks run.
			if (--running == 0)
				stopSelf();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
