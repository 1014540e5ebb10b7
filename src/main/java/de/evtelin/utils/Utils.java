/*
 * Static helpers for reading device state (GSM cell id, battery percent, connectivity and
 * location-provider codes from Constants), for formatting remaining times and start dates, and for
 * detecting installed paid editions and a running service. Each state query asks Android system
 * services again on every call and keeps nothing between calls. time2String uses minutes and
 * seconds below one hour and otherwise hands off to Millis2HM, which switches to Millis2DH from 24
 * hours on.
 */
package de.evtelin.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.CellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils {

	/**
	 * Pairs a drawable resource id with a label; the id is final, while the label can be replaced
	 * through setText.
	 */
	public static class Tuple {
		public final Integer image;
		public String text;
		
		
		public Tuple(Integer draw_id, String label) {
			this.image = draw_id;
			this.text = label;
		}
		
		public int getImage() {
			return image;
		}
		public String getText() {
			return text;
		}
		
		public void setText(String text) {
			this.text = text;
		}
	}
	
	public static int getCellTowerID(Context mContext) {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Only a GSM cell location has a cell id; a CDMA or no location gives -1.
		CellLocation loc = tm.getCellLocation();
		return loc instanceof GsmCellLocation ? ((GsmCellLocation) loc).getCid() : -1;
	}
	
	/**
	 * Reads the sticky battery broadcast by registering a null receiver, so no receiver stays
	 * registered. The percent is level divided by scale times 100, truncated: level 37 of scale 50
	 * gives 74. If either extra is missing, the result is 50.
	 */
	public static int getBatteryLevel(Context c) {
		Intent batteryStatus = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	
		float batteryPct = 50;
		if(level != -1 && scale != -1) {
			batteryPct = level / (float) scale;
			batteryPct = batteryPct*100;
		}
		
		return (int) batteryPct;
	}
	
	/**
	 * Returns the connectivity state
	 *
	 * Constants are declared in Constants:
	 * CONNECTIVITY_MOBILE 	 -> Mobile connection is connected
	 * CONNECTIVITY_WIFI 		 -> WIFI is connected
	 * CONNECTIVITY_ALL 		 -> Both are connected
	 * CONNECTIVITY_NO_PROVIDER -> Neither is connected
	 * 
	 * @return one of the CONNECTIVITY_* constants
	 */
	public static int getConnectivityState(Context c) {
		boolean wifi = isWifiConnected(c);
		boolean gprs = is3gConnected(c);

		// When both are connected the result is ALL; otherwise mobile is checked before wifi. Both
		// checks also count a CONNECTING network as connected.
		return ((wifi && gprs) ? Constants.CONNECTIVITY_ALL : (gprs) ? Constants.CONNECTIVITY_MOBILE : (wifi) ? Constants.CONNECTIVITY_WIFI : Constants.CONNECTIVITY_NO_PROVIDER);
	}
	
	public static int getLocationSettings(Context c) {
		int locationSettings = Constants.LOCATION_SETTINGS_NO_PROVIDER;
		String provider = Settings.Secure.getString(
				c.getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		// The setting is a comma-separated list of provider names, so "network,gps" yields
		// LOCATION_SETTINGS_ALL. A null or empty value, or a list naming neither provider, leaves
		// NO_PROVIDER.
		if (provider != null && !provider.equals("")) {
			if(provider.contains("gps") && provider.contains("network")) {
				locationSettings = Constants.LOCATION_SETTINGS_ALL;
			} else if (provider.contains("gps")) {
				locationSettings = Constants.LOCATION_SETTINGS_GPS;
			} else if(provider.contains("network")) {
				locationSettings = Constants.LOCATION_SETTINGS_NETWORK;
			}
		} 
		return locationSettings;
	}
	
	static boolean isWifiConnected(Context context) {

		boolean bRes = false;

		ConnectivityManager m_conManager = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (m_conManager != null)
			try {
				NetworkInfo netInfo = m_conManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// If netInfo is null, this throws and the empty catch leaves bRes false.
				if (netInfo.getState() == NetworkInfo.State.CONNECTING
						|| netInfo.getState() == NetworkInfo.State.CONNECTED)
					bRes = true;
			} catch (Exception e) {
			}

			return bRes;
	}

	static boolean is3gConnected(Context context) {

		boolean bRes = false;

		ConnectivityManager m_conManager =(ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			if (m_conManager != null) {

				NetworkInfo netInfo = m_conManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				if (netInfo == null) return false;

				if (netInfo.getState() == NetworkInfo.State.CONNECTED
						|| netInfo.getState() == NetworkInfo.State.CONNECTING)
					bRes = true;
			}
		} catch (Exception e) {
		}

		return bRes;
	}

	/**
	 * Holds one scheduled track: day, hour, minute, recipient number, label, an active flag, and a
	 * next start time in milliseconds set through setNextStartTime. The short constructor leaves
	 * recipient and label null and the timing inactive.
	 */
	public static class SpecialTimings {


		int id;

		int day;
		int hour;
		int min;

		long nextStart;
		boolean isActive = false;

		String recipient_number;

		String label;

		public SpecialTimings(int id, int day, int hour, int min) {
			super();
			this.id = id;
			this.day = day;
			this.hour = hour;
			this.min = min;
		}

		public SpecialTimings(int id, int day, int hour, int min,
				String recipient_number, String label, boolean isActive) {
			super();
			this.id = id;
			this.day = day;
			this.hour = hour;
			this.min = min;
			this.recipient_number = recipient_number;
			this.label = label;
			this.isActive = isActive;
		}

		/**
		 * @return the id
		 */
		public int getId() {
			return id;
		}

		/**
		 * @return the day
		 */
		public int getDay() {
			return day;
		}

		/**
		 * @return the hour
		 */
		public int getHour() {
			return hour;
		}


		/**
		 * @return the min
		 */
		public int getMin() {
			return min;
		}

		/**
		 * 
		 * @return the Phone Number to send the Track Request to
		 */
		public String getPhoneNumber() {
			return recipient_number;
		}

		/**
		 * 
		 * @return the label
		 */
		public String getLabel() {
			return label;
		}

		/**
		 * 
		 * @return returns if the timing is active
		 */
		public boolean isActive() {
			return isActive;
		}

		/**
		 * 
		 * @param isActive sets if the timing is active
		 */
		public void setActive(boolean isActive) {
			this.isActive = isActive;
		}

		public void setNextStartTime(long time) {
			nextStart = time;
		}

		public long getNextStart() {
			return nextStart;
		}
	}






	/**
	 * Converts milliseconds to hours and minutes (or days and hours from 24h on)
	 * @param millis Milliseconds
	 * @return String in format "Xh Ym"
	 */
	private static String Millis2HM(long millis){
		
		// A negative span is made positive, so a time in the past formats like the same span
		// ahead. Zero is formatted as 1 ms, giving "0h 0m". Example: 5,400,000 ms is 1 hour 30
		// minutes and gives "1h 30m"; 90,000,000 ms is 25 hours and goes to Millis2DH.
		millis = Math.abs(millis);
		String strHM = "";

		if(millis > 0){
			int minutes = (int) ((millis / (1000 * 60)) % 60);
			int hours   = (int) (millis / (1000*60*60) );

			if(hours >= 24) {
				return Millis2DH(millis);
			}else{
				strHM = hours+"h "+minutes+"m";
			}
		}
		else{
			return Millis2HM(1);
		}
		return strHM;
	}

	/**
	 * Converts milliseconds to days and hours
	 * @param millis Milliseconds
	 * @return String in format "Xd Yh"
	 */
	private static String Millis2DH(long millis){
		String strDH = "";
		if(millis > 0){
			// Hours are total hours minus the hours in whole days. Example: 90,000,000 ms is 25
			// hours and 1 day, so 25 - 24 = 1 gives "1d 1h".
			int hours   = (int) ( millis / (1000*60*60) );
			int days = (int) ( millis / (1000*60*60*24) );
			hours -= days * 24;
			strDH = days+"d "+hours+"h";
		}
		else{
			return Millis2DH(1);
		}
		return strDH;
	}


	public static String time2String(long millis) {
		// Zero or a negative remaining time is shown as "is on".
		if(millis <= 0) {
			return "is on";
		} else {
			String countDownTimer = "";
			// Below one hour, integer division already truncates, so rounding changes nothing.
			// Example: 125,500 ms gives min 2 and sec (125,500 - 120,000) / 1000 = 5, so "2m 5s".
			if (millis < 3600000) {
				int min = Math.round(millis / (60 * 1000));
				int sec = Math.round((millis - min * 60 * 1000) / 1000);
				countDownTimer = min + "m " + sec + "s";
			} else {
				countDownTimer = Utils.Millis2HM(millis);
			}
			return countDownTimer;
		}
	}

	/**
	 * A time of 0 means not set and returns a fixed text. Otherwise the time fills the placeholder
	 * of the chosen format string: a time today is formatted as HH:mm into todayTomorrowSTR, and
	 * any other time uses the default SimpleDateFormat pattern in dateTimeSTR. "Today" means the
	 * same year and day of year in the default time zone.
	 */
	public static String time2Date(long time, String todayTomorrowSTR, String dateTimeSTR) {
		
		String returnString = "";

		if(time == 0){
			//timer is not set
			returnString = "wird berechnet";
		}
		else{
			//Timer is set
			//Check if the Next Start Time is today
			Calendar next_start = Calendar.getInstance();
			next_start.setTimeInMillis(time);
			Date next_start_date = next_start.getTime();

			Calendar today = Calendar.getInstance();

			boolean isToday = (next_start.get(Calendar.YEAR) == today.get(Calendar.YEAR) 
					&& 
					next_start.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR));


			DateFormat df = new SimpleDateFormat();

			String formatString = (isToday) ? todayTomorrowSTR : dateTimeSTR;

			if(isToday) {
				//Tracking will be started Today at ...
				df = new SimpleDateFormat("HH:mm");	
			}else{
				//Show the start time as date and time
				df = new SimpleDateFormat();
			}
			returnString = String.format(formatString, df.format(next_start_date));			
		}
		return returnString;
	}
	
	private static boolean appInstalledOrNot(Context c, String uri)
	{
		boolean app_installed = false;
		if(c != null) {
			try
			{
				// getPackageInfo throws NameNotFoundException when the package is not installed; a
				// null context also yields false without querying.
				c.getPackageManager().getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
				app_installed = true;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				app_installed = false;
			}
		}
		return app_installed;
	}
	
	public static boolean isPremiumInstalled(Context c) {
		// Either the pro or the premium package counts as premium.
		return appInstalledOrNot(c, Constants.pro_version_package) || 
			   appInstalledOrNot(c, Constants.premium_version_package);
	}
	
	public static boolean isPremiumPlusInstalled(Context c) {
		return appInstalledOrNot(c, Constants.premium_plus_version_package);
	}
	
	public static boolean isAnyPaidAppInstalled(Context c) {
		return isPremiumInstalled(c) || isPremiumPlusInstalled(c);
	}
	
	
	public static boolean isServiceRunning(Context c) {
		ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		// Passing Integer.MAX_VALUE asks for as many running services as the system reports, and
		// each one's class name is compared with the fixed name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		     if ("de.evtelin.track.gui.TrackingStatus".equals(service.service.getClassName())) {
		         return true;
		     }
		}
		return false;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getCurrentTime(long millisTime) {
		Calendar nowDate = Calendar.getInstance();
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(millisTime);
		SimpleDateFormat df;
		// The same calendar day shows only the time, the same year adds day and month, and any
		// other year shows the full date. Example: a time from last year formats as dd-MM-yyyy
		// HH:mm:ss.
		if (nowDate.get(Calendar.YEAR) == date.get(Calendar.YEAR)
				&& nowDate.get(Calendar.MONTH) == date.get(Calendar.MONTH)
				&& nowDate.get(Calendar.DAY_OF_MONTH) == date
						.get(Calendar.DAY_OF_MONTH)) {
			df = new SimpleDateFormat("HH:mm:ss");
		} else if (nowDate.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
			df = new SimpleDateFormat("dd-MM HH:mm:ss");
		} else {
			df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		}

		return df.format(date.getTime());
	}
	
	
	
}
