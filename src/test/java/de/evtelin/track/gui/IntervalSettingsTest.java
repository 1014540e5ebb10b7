/*
 * Switches interval tracking on through the settings fragment and checks that exactly one alarm is
 * set at the stored next start, about 30 minutes ahead. Firing that alarm sends a request to the
 * recipient and leaves one alarm armed. Switching off sets the stored start to 0 and clears all
 * alarms. Recipient and interval are set before the checkbox, so enabling works with a complete
 * setting.
 */
package de.evtelin.track.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.preference.*;
import android.telephony.SmsManager;
import de.evtelin.Host;
import de.evtelin.trackbysms.R;
import de.evtelin.utils.Constants;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class IntervalSettingsTest {

	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	@Test
	public void switchedOnSchedulesAndSendsSwitchedOffSchedulesNothing() {
		IntervalSettings a = Robolectric.buildActivity(IntervalSettings.class).setup().get();
		PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.settings_content);
		ShadowAlarmManager alarms = shadowOf(a.getSystemService(AlarmManager.class));
		((EditTextPreference) f.findPreference(Constants.SP_INTERVAL_TRACK_RECIPIENT)).setText("+491701234567");
		((ListPreference) f.findPreference(Constants.SP_INTERVAL_TRACK_INTERVAL)).setValue("30");
		// Idling here lets the first two changes finish, so the timing window below covers only
		// the checkbox change.
		ShadowLooper.idleMainLooper();
		long before = System.currentTimeMillis();
		((CheckBoxPreference) f.findPreference(Constants.SP_INTERVAL_TRACK_ENABLED)).setChecked(true);
		ShadowLooper.idleMainLooper();
		long next = a.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, 0).getLong(Constants.SP_INTERVAL_NEXT_START, 0);
		// Bracketing with the clock before and after enabling makes the check independent of the
		// exact moment. The start must lie 30 × 60000 = 1,800,000 ms after some instant in that
		// window.
		assertTrue(next >= before + 30 * 60000L && next <= System.currentTimeMillis() + 30 * 60000L);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(next, alarms.peekNextScheduledAlarm().triggerAtTime);
		// Enabling shows exactly one toast.
		assertEquals(1, ShadowToast.shownToastCount());

		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+491701234567", sms.getDestinationAddress());
		assertEquals("#TRACK#REQ;3;60;12", sms.getText());
		// After firing there is still exactly one alarm, so the next interval has been armed.
		assertEquals(1, alarms.getScheduledAlarms().size());

		((CheckBoxPreference) f.findPreference(Constants.SP_INTERVAL_TRACK_ENABLED)).setChecked(false);
		ShadowLooper.idleMainLooper();
		// Reading with a default of -1 means the check only passes if 0 was actually written.
		assertEquals(0, a.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, 0).getLong(Constants.SP_INTERVAL_NEXT_START, -1));
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
