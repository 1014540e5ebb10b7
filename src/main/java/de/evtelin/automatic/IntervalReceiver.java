/*
 * Schedules interval tracking as a chain of single alarms. Each broadcast, whether the alarm
 * firing or a FIRST_START broadcast from the settings screen, may first send a request. It then
 * computes the next start from the stored preferences, stores it and replaces the pending alarm.
 * The alarm targets this receiver again, which keeps the chain going until nextStart returns 0.
 */
package de.evtelin.automatic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import de.evtelin.sms.Sender;
import de.evtelin.trackbysms.R;
import de.evtelin.utils.Constants;
import de.evtelin.utils.Utils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Interval tracking: with firstStart it only schedules; when its alarm fires it sends an interval
 * request (kind 12) to the recipient and schedules the next one. The next start is stored under
 * Constants.SP_INTERVAL_NEXT_START, 0 when nothing is scheduled.
 */
public class IntervalReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context c, Intent intent) {
		SharedPreferences prefs = c.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, 0);
		// Only a fired alarm sends a request; a FIRST_START broadcast only reschedules. With
		// tracking disabled nothing is sent, but the code still goes on to store and cancel.
		if (!intent.getBooleanExtra(Constants.FIRST_START, false)
				&& prefs.getBoolean(Constants.SP_INTERVAL_TRACK_ENABLED, false)) {
			Sender.sendAutomaticRequest(c, prefs.getString(Constants.SP_INTERVAL_TRACK_RECIPIENT, ""), 12);
		}
		long next = nextStart(prefs, System.currentTimeMillis());
		// Stored even when it is 0, so readers of SP_INTERVAL_NEXT_START can see that nothing is
		// scheduled.
		prefs.edit().putLong(Constants.SP_INTERVAL_NEXT_START, next).commit();

		Intent i = new Intent(Constants.INTERVAL_TRACK_INTENT);
		i.setClass(c, IntervalReceiver.class);
		// The same action, class and request code 0 give a matching PendingIntent on every call,
		// so the cancel below removes the alarm that any earlier call set.
		PendingIntent pending = PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pending);
		// When next is 0 the alarm stays cancelled and the chain stops until a settings change
		// restarts it.
		if (next > 0) {
			am.set(AlarmManager.RTC_WAKEUP, next, pending);
			if (intent.getBooleanExtra(Constants.SHOW_TOAST, false))
				showNextStart(c, next);
		}
	}

	/**
	 * Also used by ExactTimeReceiver; the time is formatted by Utils.time2Date with the two
	 * at-o'clock strings.
	 */
	static void showNextStart(Context c, long next) {
		Toast.makeText(c, c.getString(R.string.next_start_toast, Utils.time2Date(next,
				c.getString(R.string.at_o_clock), c.getString(R.string.at_o_clock2))), Toast.LENGTH_LONG).show();
	}

	/**
	 * The next start: now plus the interval, moved into the start and end time of the chosen days
	 * when the limitation is on; 0 when interval tracking is off or can't start.
	 */
	static long nextStart(SharedPreferences prefs, long now) {
		String recipient = prefs.getString(Constants.SP_INTERVAL_TRACK_RECIPIENT, "");
		// The interval is in minutes and stored as a string, with 60 as the default.
		int interval = Integer.parseInt(prefs.getString(Constants.SP_INTERVAL_TRACK_INTERVAL, "60"));
		if (!prefs.getBoolean(Constants.SP_INTERVAL_TRACK_ENABLED, false) || recipient.length() == 0 || interval <= 0)
			return 0;
		Calendar c = Calendar.getInstance();
		// The long literal keeps the minutes-to-milliseconds product in long range; an interval of
		// 60 adds 3,600,000 ms.
		c.setTimeInMillis(now + interval * 60000L);
		if (!prefs.getBoolean(Constants.SP_INTERVAL_TRACK_LIMITATION, false))
			return c.getTimeInMillis();

		// Start and end are minutes of the day, the same values IntervalSettings offers; the
		// defaults 480 and 1200 are 08:00 and 20:00.
		int start = Integer.parseInt(prefs.getString(Constants.SP_INTERVAL_TRACK_START_TIME, "480"));
		int end = Integer.parseInt(prefs.getString(Constants.SP_INTERVAL_TRACK_END_TIME, "1200"));
		Set<String> allDays = new HashSet<String>();
		for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++)
			allDays.add("" + day);
		// Days are Calendar.DAY_OF_WEEK numbers stored as strings; with no stored set, every day
		// counts.
		Set<String> days = prefs.getStringSet(Constants.SP_INTERVAL_TRACK_DAY, allDays);
		// Eight passes cover the rest of today plus a full week, so today's weekday is checked
		// again after its window has passed. Example: now plus interval is Tuesday 21:30, the
		// window is 480–1200 and only Tuesday is chosen. Tuesday is past 1200 and the next six
		// days are not chosen. The eighth pass lands on next Tuesday 00:00, which is below 480 and
		// becomes 08:00.
		for (int d = 0; d < 8; d++) {
			int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
			if (days.contains("" + c.get(Calendar.DAY_OF_WEEK))) {
				// Before the window the start moves to its opening. On later days the seconds are
				// already zero; on the first day they are those of now plus the interval.
				if (minute < start) {
					c.set(Calendar.HOUR_OF_DAY, start / 60);
					c.set(Calendar.MINUTE, start % 60);
					return c.getTimeInMillis();
				}
				if (minute <= end)
					return c.getTimeInMillis();
			}
			// Either the day is not chosen or the window has ended, so the search moves to the
			// next midnight.
			c.add(Calendar.DAY_OF_YEAR, 1);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		}
		// No chosen day within the week, such as with an empty set, gives 0 and no alarm.
		return 0;
	}
}
