/*
 * Creates the SQLite database track.db with six tables on first open. On a version change it drops
 * and recreates all of them.
 */
package de.evtelin.track.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the tables. DBmanager reads columns by index and inserts without column lists, so the
 * column order here is part of its contract.
 */
public class DBcreator extends SQLiteOpenHelper {

	static final String DATABASE_NAME = "track.db";
	static final int DATABASE_VERSION = 1;

	/**
	 * Each entry reads name(columns). onCreate puts CREATE TABLE in front of it, and onUpgrade
	 * takes the text before the first '(' as the table name to drop.
	 */
	static final String[] TABLES = {
		"track_data(id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, type INTEGER, corresponding_id INTEGER)",
		"location_request(id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, number TEXT, precision INTEGER, timeout INTEGER)",
		"location_response(id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, number TEXT, tracking_finished_in INTEGER, "
				+ "x REAL, y REAL, accuracy REAL, provider TEXT, address TEXT, battery INTEGER, connectivity INTEGER, "
				+ "location_settings INTEGER, cell_id INTEGER, movement_type INTEGER)",
		"runtime_log(id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, message TEXT)",
		"white_list_numbers(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, contact_id INTEGER)",
		"exact_timings(id INTEGER PRIMARY KEY AUTOINCREMENT, day_of_week INTEGER, hour INTEGER, minute INTEGER, "
				+ "phone_number TEXT, label TEXT, isActive INTEGER)" };

	public DBcreator(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String table : TABLES) {
			db.execSQL("CREATE TABLE " + table + ";");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every upgrade discards all stored history, white list entries and timings, since the
		// tables are rebuilt empty.
		for (String table : TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf('(')) + ";");
		}
		onCreate(db);
	}
}
