/*
 * Checks the automatic tracking schedules. ExactTimeReceiver.nextStart and
 * IntervalReceiver.nextStart are tested against fixed January 2025 times, and a full run has
 * ExactTimeReceiver pick the soonest active timing, store it, set one alarm and send the SMS when
 * that alarm fires. Host.reset clears static state before each test, and prefs is the shared
 * preference file the receivers read.
 */
package de.evtelin.automatic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.*;
import android.telephony.SmsManager;
import de.evtelin.Host;
import de.evtelin.track.db.DBmanager;
import de.evtelin.utils.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AutoRulesTest {
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		prefs = Host.app().getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, 0);
	}

	/** January 2025: the 8th is a Wednesday. */
	static long jan(int day, int hour, int min) {
		// clear zeroes seconds and milliseconds, so results compare exactly with the
		// minute-precise values from nextStart.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2025, Calendar.JANUARY, day, hour, min);
		return c.getTimeInMillis();
	}

	static long exact(int weekday, int hour, int min, long now) {
		return ExactTimeReceiver.nextStart(new Utils.SpecialTimings(1, weekday, hour, min), now);
	}

	@Test
	public void exactNextStartIsTheComingWeekdayAndTime() {
		long now = jan(8, 10, 0);
		assertEquals(jan(8, 11, 15), exact(Calendar.WEDNESDAY, 11, 15, now));
		// A time equal to now counts as passed: Wednesday 10:00 asked at Wednesday 10:00 gives the
		// 15th, one week later, and 09:00 does the same.
		assertEquals(jan(15, 10, 0), exact(Calendar.WEDNESDAY, 10, 0, now));
		assertEquals(jan(15, 9, 0), exact(Calendar.WEDNESDAY, 9, 0, now));
		// From Wednesday the 8th, the next Monday is the 13th and the next Sunday is the 12th.
		assertEquals(jan(13, 8, 0), exact(Calendar.MONDAY, 8, 0, now));
		assertEquals(jan(12, 23, 59), exact(Calendar.SUNDAY, 23, 59, now));
	}

	/**
	 * Uses the real clock shifted by the given hours, so the schedule test works on any day.
	 */
	static Utils.SpecialTimings in(int hours, String number, boolean active) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, hours);
		return new Utils.SpecialTimings(-1, c.get(Calendar.DAY_OF_WEEK), c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE), number, "Label", active);
	}

	@Test
	public void soonestActiveTimingIsScheduledAndSentNoneActiveStoresZero() {
		Context c = Host.app();
		ShadowAlarmManager alarms = shadowOf(c.getSystemService(AlarmManager.class));
		DBmanager db = new DBmanager(c);
		db.open();
		db.addExactTimingSchedule(in(1, "+4911111", false));
		db.addExactTimingSchedule(in(5, "+4955555", true));
		db.addExactTimingSchedule(in(2, "+4922222", true));
		// The expected start is two hours from now with seconds and milliseconds cleared. The 1 h
		// entry is inactive and the 5 h entry comes later, so the 2 h entry wins.
		Calendar two = Calendar.getInstance();
		two.add(Calendar.HOUR_OF_DAY, 2);
		two.set(Calendar.SECOND, 0);
		two.set(Calendar.MILLISECOND, 0);
		db.close();
		new ExactTimeReceiver().onReceive(c, new Intent().putExtra(Constants.FIRST_START, true));
		assertEquals(two.getTimeInMillis(), prefs.getLong(Constants.SP_EXACT_NEXT_START, 0));
		assertEquals(1, alarms.getScheduledAlarms().size());
		// Firing the alarm and idling the looper runs the send, which goes to the number of the 2
		// h entry.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		assertEquals("+4922222", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

		db.open();
		// Every stored timing is switched off; a new first start must then store 0 and leave no
		// alarm.
		for (Utils.SpecialTimings t : db.getAffectedDays_Exact()) {
			t.setActive(false);
			db.updateExactTimingSchedule(t.getId(), t);
		}
		db.close();
		new ExactTimeReceiver().onReceive(c, new Intent().putExtra(Constants.FIRST_START, true));
		assertEquals(0, prefs.getLong(Constants.SP_EXACT_NEXT_START, -1));
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void intervalNextStartKeepsToTheWindowAndChosenDays() {
		long wed10 = jan(8, 10, 0), wed1930 = jan(8, 19, 30);
		// Interval tracking gives 0 while it is disabled, and still gives 0 when enabled without a
		// recipient.
		assertEquals(0, IntervalReceiver.nextStart(prefs, wed10));
		prefs.edit().putBoolean(Constants.SP_INTERVAL_TRACK_ENABLED, true).commit();
		assertEquals(0, IntervalReceiver.nextStart(prefs, wed10));
		prefs.edit().putString(Constants.SP_INTERVAL_TRACK_RECIPIENT, "+491701234567").commit();
		// With no limitation the next start is one hour after now.
		assertEquals(jan(8, 11, 0), IntervalReceiver.nextStart(prefs, wed10));
		assertEquals(jan(8, 20, 30), IntervalReceiver.nextStart(prefs, wed1930));

		prefs.edit().putBoolean(Constants.SP_INTERVAL_TRACK_LIMITATION, true).commit();
		assertEquals(jan(8, 11, 0), IntervalReceiver.nextStart(prefs, wed10));
		// With the limitation on and no window set, 19:30 plus one hour falls outside the default
		// window, so the start moves to 8:00 the next day; a 6:00 start moves up to 8:00.
		assertEquals(jan(9, 8, 0), IntervalReceiver.nextStart(prefs, wed1930));
		assertEquals(jan(8, 8, 0), IntervalReceiver.nextStart(prefs, jan(8, 6, 0)));
		// The asserts below show these values are minutes after midnight: 690 is 11:30 and 1230 is
		// 20:30, and 20:30 itself is still allowed.
		prefs.edit().putString(Constants.SP_INTERVAL_TRACK_START_TIME, "690")
				.putString(Constants.SP_INTERVAL_TRACK_END_TIME, "1230").commit();
		assertEquals(jan(8, 11, 30), IntervalReceiver.nextStart(prefs, wed10));
		assertEquals(jan(8, 20, 30), IntervalReceiver.nextStart(prefs, wed1930));

		// Day values are Calendar.DAY_OF_WEEK numbers, 2 for Monday and 6 for Friday, so Wednesday
		// 10:00 gives Friday the 10th at 11:30. With only 4, Wednesday, a 21:00 start moves to the
		// next Wednesday.
		prefs.edit().putStringSet(Constants.SP_INTERVAL_TRACK_DAY, new HashSet<>(Arrays.asList("2", "6"))).commit();
		assertEquals(jan(10, 11, 30), IntervalReceiver.nextStart(prefs, wed10));
		prefs.edit().putStringSet(Constants.SP_INTERVAL_TRACK_DAY, new HashSet<>(Arrays.asList("4"))).commit();
		assertEquals(jan(15, 11, 30), IntervalReceiver.nextStart(prefs, jan(8, 21, 0)));
	}
}
