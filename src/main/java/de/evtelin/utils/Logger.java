/*
 * Sends each message to logcat with tag "ST" and keeps it in a static list that nothing here
 * clears. After setContext, it also stores the message through DBmanager. logDB opens the database
 * for each message, writes it, then closes it and drops the DBmanager.
 */
package de.evtelin.utils;

import android.content.Context;
import android.util.Log;

import de.evtelin.track.db.DBmanager;

import java.util.ArrayList;

public class Logger {

	static Context mContext;
	static DBmanager db;
	static ArrayList<String> logContent = new ArrayList<String>();

	public static void setContext(Context c) {
		mContext = c;
	}

	public static void log(String in) {
		logContent.add(in);
		Log.i("ST", in);
		// Messages containing "Geortet" go only to logcat and the list, never to the database.
		if(mContext != null && !in.contains("Geortet")) {
			logDB(mContext, in);
		}
	}
	
	
	public static void logDB(Context c,String in) {
		try {
			
			if(db == null && c != null) {
				db = new DBmanager(c);
			}
			if(!db.isOpened()) {
				db.open();
			}
			if(db != null) {
				db.addRuntimeLog(in);
			}
			if(db.isOpened()) {
				db.close();
				db = null;
			}
		}catch(Exception e){e.printStackTrace();}
	
	}
	
}
