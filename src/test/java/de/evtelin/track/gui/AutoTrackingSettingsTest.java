/*
 * Checks the automatic-tracking settings screen under Robolectric. Without the premium package
 * installed, the two schedule entries are disabled, a buy dialog appears, and taps start nothing.
 * Once that package is registered with the shadow package manager, each row starts its own screen.
 * The second test writes a fixed timing to the database and turns interval tracking on in shared
 * preferences. It then expects each row's next-start text to equal Utils.time2Date applied to the
 * start stored in preferences. Both tests start from Host.reset and share the open and click
 * helpers.
 */
package de.evtelin.track.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.PackageInfo;
import android.preference.PreferenceFragment;
import android.widget.*;
import de.evtelin.Host;
import de.evtelin.track.db.DBmanager;
import de.evtelin.trackbysms.R;
import de.evtelin.utils.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AutoTrackingSettingsTest {

	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	static void installPaidApp() {
		PackageInfo p = new PackageInfo();
		// The screen's gate looks for a package under this name. The test reopens the screen after
		// installing, so installPaidApp has to run before open for the gate to be lifted.
		p.packageName = Constants.premium_plus_version_package;
		shadowOf(Host.app().getPackageManager()).installPackage(p);
	}

	static PreferenceFragment open() {
		AutoTrackingSettings a = Robolectric.buildActivity(AutoTrackingSettings.class).setup().get();
		// The preferences live in a fragment placed in R.id.settings_content, so tests reach each
		// preference through that fragment and not through the activity.
		return (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.settings_content);
	}

	/** Clicks the list row as a tap does; the screen it started, or null. */
	static String click(PreferenceFragment f, int position) {
		((ListView) f.getView().findViewById(android.R.id.list)).performItemClick(null, position, 0);
		// getNextStartedActivity consumes the recorded intent, so each call sees only what its own
		// tap started; null means the tap started no screen.
		Intent i = shadowOf(Host.app()).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void gateDisablesEntriesAndOffersThePaidApp() {
		PreferenceFragment f = open();
		assertFalse(f.findPreference("fixed_timings").isEnabled());
		assertFalse(f.findPreference("interval_timings").isEnabled());
		assertEquals(Host.app().getString(R.string.buy_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// With the gate closed, a tap on the first schedule row starts nothing.
		assertNull(click(f, 1));

		// Clearing the recorded dialogs lets the later assertNull prove that the reopened,
		// unlocked screen showed no buy dialog of its own.
		ShadowAlertDialog.reset();
		installPaidApp();
		f = open();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(FixedTimingsList.class.getName(), click(f, 1));
		assertEquals(IntervalSettings.class.getName(), click(f, 2));
	}

	static String shown(PreferenceFragment f, String key) {
		// Builds the preference's own row view and reads its next_start_in text, which is what a
		// user sees beside the entry.
		return ((TextView) f.findPreference(key).getView(null, null).findViewById(R.id.next_start_in)).getText().toString();
	}

	@Test
	public void entriesShowTheirNextStartOrNotActive() {
		installPaidApp();
		Context c = Host.app();
		PreferenceFragment f = open();
		String off = c.getString(R.string.not_activ);
		assertEquals(off, shown(f, "fixed_timings"));
		assertEquals(off, shown(f, "interval_timings"));

		DBmanager db = new DBmanager(c);
		db.open();
		db.addExactTimingSchedule(new Utils.SpecialTimings(-1, 2, 7, 5, "+491701234567", "Work", true));
		db.close();
		SharedPreferences prefs = c.getSharedPreferences(Constants.SHARED_PREFS_FILE_NAME, 0);
		prefs.edit().putBoolean(Constants.SP_INTERVAL_TRACK_ENABLED, true)
				.putString(Constants.SP_INTERVAL_TRACK_RECIPIENT, "+491701234567").commit();
		// The rows are rendered again after the database and preferences change, without reopening
		// the screen, so building the row view is what computes the new text.
		String fixed = shown(f, "fixed_timings"), every = shown(f, "interval_timings");
		String today = c.getString(R.string.at_o_clock), other = c.getString(R.string.at_o_clock2);
		long exact = prefs.getLong(Constants.SP_EXACT_NEXT_START, 0), interval = prefs.getLong(Constants.SP_INTERVAL_NEXT_START, 0);
		// Both stored starts being positive shows that rendering the rows computed and saved them.
		// The expected texts are then built with the same formatter and the same today and
		// other-day strings.
		assertTrue(exact > 0 && interval > 0);
		assertEquals(Utils.time2Date(exact, today, other), fixed);
		assertEquals(Utils.time2Date(interval, today, other), every);
	}
}
