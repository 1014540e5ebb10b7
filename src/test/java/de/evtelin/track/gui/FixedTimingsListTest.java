/*
 * Drives the fixed-timings list through its add dialog and long-press menu. After each change it
 * checks that one alarm is scheduled at the start stored under SP_EXACT_NEXT_START. nextStartAfter
 * polls preferences because rescheduling happens off the test thread, then compares the alarm
 * queue with the stored value. The long test adds, edits, toggles, fires and deletes one timing in
 * that order, each step waiting on the start left by the step before. The short test checks the
 * day-mapping helpers.
 */
package de.evtelin.track.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.widget.*;
import de.evtelin.Host;
import de.evtelin.trackbysms.R;
import de.evtelin.utils.Constants;
import java.util.Calendar;
import kankan.wheel.widget.WheelView;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class FixedTimingsListTest {
	FixedTimingsList a;
	ListView list;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		a = Robolectric.buildActivity(FixedTimingsList.class).setup().get();
		list = (ListView) a.findViewById(R.id.fixed_timings_list);
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) a.getSystemService(AlarmManager.class));
	}

	/** Waits for the rescheduling thread until the stored start changes. */
	long nextStartAfter(long before) throws Exception {
		long next = before;
		// Polls up to 100 times at 20 ms, about 2 s, and stops at the first value that differs
		// from before. The caller must therefore pass the value it expects to change.
		for (int k = 0; k < 100 && next == before; k++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			next = a.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, 0).getLong(Constants.SP_EXACT_NEXT_START, 0);
		}
		// A stored start of 0 means no alarm may remain. Otherwise exactly one alarm must exist,
		// and it must trigger at that stored time.
		assertEquals(next == 0 ? 0 : 1, alarms().getScheduledAlarms().size());
		if (next > 0)
			assertEquals(next, alarms().peekNextScheduledAlarm().triggerAtTime);
		return next;
	}

	/**
	 * Wheel position 0 is Monday (see map2JavaDay). Minutes are always set to position 30, so rows
	 * end in ":30".
	 */
	void fill(int day, int hour, String label, String number) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) d.findViewById(R.id.day)).setCurrentItem(day);
		((WheelView) d.findViewById(R.id.hour)).setCurrentItem(hour);
		((WheelView) d.findViewById(R.id.mins)).setCurrentItem(30);
		((TextView) d.findViewById(R.id.tvLabel)).setText(label);
		((TextView) d.findViewById(R.id.atvRecipient)).setText(number);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	String row() {
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.timings_timing)).getText().toString();
	}

	void longClick(int option) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	@Test
	public void addEditSwitchFireAndDeleteTiming() throws Exception {
		a.findViewById(R.id.add_timing).performClick();
		// "Wo" and "12a" fail both checks, and the toast lists each failure on its own line.
		fill(0, 7, "Wo", "12a");
		assertEquals("- At least 3 characters\n- Number is not valid", ShadowToast.getTextOfLatestToast());
		fill(0, 7, "Work", "+491701234567");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(a.getString(R.string.day1) + ", 07:30", row());
		// Passing 0 waits for the first start, which lands on a Monday at hour 7, matching wheel
		// positions 0 and 7.
		long monday = nextStartAfter(0);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(monday);
		assertEquals(Calendar.MONDAY, c.get(Calendar.DAY_OF_WEEK));
		assertEquals(7, c.get(Calendar.HOUR_OF_DAY));

		// Long-press option 0 edits the row in place: the count stays 1 while the row and the
		// stored start move to Sunday 09:30.
		longClick(0);
		fill(6, 9, "Home", "2125551234");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(a.getString(R.string.day7) + ", 09:30", row());
		long sunday = nextStartAfter(monday);

		// A plain tap toggles the timing. The first tap clears the stored start and the alarm; the
		// second restores the same Sunday start.
		list.performItemClick(null, 0, 0);
		assertEquals(0, nextStartAfter(sunday));
		list.performItemClick(null, 0, 0);
		assertEquals(sunday, nextStartAfter(0));

		// Firing the alarm sends the request SMS. The number typed as 2125551234 goes out
		// formatted as 212-555-1234.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("212-555-1234", sms.getDestinationAddress());
		assertEquals("#TRACK#REQ;3;60;13", sms.getText());

		// Option 1 deletes the timing; with none left, the stored start drops to 0 and no alarm
		// remains.
		longClick(1);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, nextStartAfter(sunday));
	}

	@Test
	public void wheelPositionsMapToCalendarDays() {
		// Wheel position 0 is Monday and 6 is Sunday, and map2Day inverts map2JavaDay for all
		// seven positions.
		assertEquals(Calendar.MONDAY, a.map2JavaDay(0));
		assertEquals(Calendar.SATURDAY, a.map2JavaDay(5));
		assertEquals(Calendar.SUNDAY, a.map2JavaDay(6));
		for (int p = 0; p < 7; p++)
			assertEquals(p, a.map2Day(a.map2JavaDay(p)));
		assertEquals(a.getString(R.string.day1), a.javaDay2Str(Calendar.MONDAY));
		assertEquals(a.getString(R.string.day7), a.javaDay2Str(Calendar.SUNDAY));
	}
}
