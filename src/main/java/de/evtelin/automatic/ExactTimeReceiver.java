package de.evtelin.automatic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.evtelin.sms.Sender;
import de.evtelin.track.db.DBmanager;
import de.evtelin.utils.Constants;
import de.evtelin.utils.Utils;

import java.util.Calendar;

/**
 * Fixed-time tracking: with firstStart it only schedules the next active timing; when its alarm
 * fires it sends a fixed-time request (kind 13) to that timing's number and schedules the next.
 * The next start is stored under Constants.SP_EXACT_NEXT_START, 0 when none is active.
 */
public class ExactTimeReceiver extends BroadcastReceiver {

	static Context sContext;
	static PendingIntent pending;

	@Override
	public void onReceive(Context c, Intent intent) {
		String number = intent.getStringExtra(Constants.PHONE_NUMBER_EXTRA);
		if (!intent.getBooleanExtra(Constants.FIRST_START, false) && number != null) {
			Sender.sendAutomaticRequest(c, number, 13);
		}
		DBmanager db = new DBmanager(c);
		db.open();
		long now = System.currentTimeMillis();
		Utils.SpecialTimings next = null;
		for (Utils.SpecialTimings timing : db.getAffectedDays_Exact()) {
			if (timing.isActive()) {
				timing.setNextStartTime(nextStart(timing, now));
				if (next == null || timing.getNextStart() < next.getNextStart())
					next = timing;
			}
		}
		db.close();
		c.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, 0).edit()
				.putLong(Constants.SP_EXACT_NEXT_START, next == null ? 0 : next.getNextStart()).commit();

		calcelPendingIntents();
		if (next != null) {
			Intent i = new Intent(Constants.EXACT_TRACK_INTENT);
			i.setClass(c, ExactTimeReceiver.class);
			i.putExtra(Constants.PHONE_NUMBER_EXTRA, next.getPhoneNumber());
			sContext = c.getApplicationContext();
			pending = PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, next.getNextStart(), pending);
			if (intent.getBooleanExtra(Constants.SHOW_TOAST, false))
				IntervalReceiver.showNextStart(c, next.getNextStart());
		}
	}

	/**
	 * The timing's next weekday (Calendar day), hour and minute after now; a time already past
	 * moves on a week.
	 */
	static long nextStart(Utils.SpecialTimings timing, long now) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		c.set(Calendar.HOUR_OF_DAY, timing.getHour());
		c.set(Calendar.MINUTE, timing.getMin());
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_YEAR, (timing.getDay() - c.get(Calendar.DAY_OF_WEEK) + 7) % 7);
		if (c.getTimeInMillis() <= now)
			c.add(Calendar.DAY_OF_YEAR, 7);
		return c.getTimeInMillis();
	}

	/** Cancels the alarm set last. */
	public static void calcelPendingIntents() {
		if (pending != null) {
			((AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
			pending.cancel();
			pending = null;
		}
	}
}
