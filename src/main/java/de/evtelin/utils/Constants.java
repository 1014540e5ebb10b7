/*
 * Holds app-wide constants: tracking limits, preference keys, intent extras and actions, the
 * package names of paid editions, and small integer codes for connectivity and location-provider
 * states. Utils returns the connectivity and location codes from its state queries and checks the
 * package names.
 */
package de.evtelin.utils;

import android.os.Build;

public class Constants {
	
	public static final int SPECIAL_TRACK_PRECISION = 3;
	public static final int SPECIAL_TRACK_TIMEOUT = 60;
	/**
	 * Five seconds, written in milliseconds as 5*1000.
	 */
	public static final long minWaitTimeBeforeAccepting = 5*1000;
	
	public static final String SHARED_PREFS_FILE_NAME = "de.evtelin.trackbysms_preferences";
	
	/**
	 * Read once when the class is initialised; ContactManager compares it against HONEYCOMB to
	 * choose its query projection.
	 */
	public static final int androidVersion = Build.VERSION.SDK_INT;
	
	public static final String SHOW_TOAST = "showToast";
	public static final String PHONE_NUMBER_EXTRA = "recipient_phone_number";
	public static final String FIRST_START = "firstStart";
	
	/**
	 * Utils.isPremiumInstalled accepts either of the first two packages, and
	 * isPremiumPlusInstalled checks the third.
	 */
	public static final String pro_version_package = "de.evtelin.trackbysms.pro";
	public static final String premium_version_package = "de.evtelin.trackbysms.premium";
	public static final String premium_plus_version_package = "de.evtelin.trackbysms.premiumplus";
	
	/**
	 * Connectivity Status
	 */
	public static final int CONNECTIVITY_NO_PROVIDER = 0;
	/**
	 * The values work as bit flags: MOBILE (1) combined with WIFI (2) equals ALL (3), and 0 means
	 * neither.
	 */
	public static final int CONNECTIVITY_MOBILE = 1;
	public static final int CONNECTIVITY_WIFI = 2;
	public static final int CONNECTIVITY_ALL = 3;

	/**
	 * Action ID to change the map layer
	 */
	public static final int CHANGE_MAP_LAYER = 7;
	
	/**
	 * Interval used by the TimePicker
	 */
	public static final int INTERVAL_TIMEPICKER = 30;

	/**
	 * Location provider --> GPS, Network Provider
	 */
	public static final int LOCATION_SETTINGS_NO_PROVIDER = 0;
	/**
	 * Same layout as the connectivity codes: GPS (1) and NETWORK (2) together give ALL (3), and 0
	 * means no provider.
	 */
	public static final int LOCATION_SETTINGS_GPS = 1;
	public static final int LOCATION_SETTINGS_NETWORK = 2;
	public static final int LOCATION_SETTINGS_ALL = 3;
	
	/**
	 * Shared Preference Variables for Interval Tracking
	 */
	public static final String SP_INTERVAL_TRACK_ENABLED = "activate_interval_tracking";
	public static final String SP_INTERVAL_TRACK_START_TIME = "tracking.interval.start.time";
	public static final String SP_INTERVAL_TRACK_END_TIME = "tracking.interval.end.time";
	public static final String SP_INTERVAL_TRACK_DAY = "tracking.interval.day";
	public static final String SP_INTERVAL_TRACK_LIMITATION = "interval_tracking_limitations";
	public static final String SP_INTERVAL_TRACK_INTERVAL = "interval_tracking_interval";
	public static final String SP_INTERVAL_TRACK_RECIPIENT = "tracking.interval.recipient";
	public static final String SP_INTERVAL_NEXT_START = "interval.next.start";
	
	/**
	 * Holds the same number as default_timeout_sec, as a String, so changing one needs the other
	 * changed too.
	 */
	public static final String default_timeout = "120";
	public static final int default_timeout_sec = 120;
	/**
	 * Shared Preference Variables for Exact Tracking
	 */
	public static final String SP_EXACT_TRACK_ENABLED = "tracking.exact.enabled";
	public static final String SP_EXACT_NEXT_START = "exact.next.start";
	
	
	/**
	 * Intent Actions to start a tracking process
	 */
	public static final String INTERVAL_TRACK_INTENT = "de.evtelin.intent.interval";
	public static final String EXACT_TRACK_INTENT = "de.evtelin.intent.exact";
}
