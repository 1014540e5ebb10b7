/*
 * Stores and queries an SMS location-tracking history, a white list of numbers, a runtime log and
 * scheduled timings in a SQLite database. Each history event is written as a detail row in
 * location_request or location_response plus an index row in track_data holding the time, a type
 * code and the detail row's id. Readers such as getHistory walk track_data newest first and follow
 * that id back to the detail table chosen by the type code. The helper, both database handles and
 * the preferences are static, so every instance shares them, and the constructor followed by
 * open() must run before any query. The request and response writers, the SMS counts and
 * getHistory skip their work when the display_history preference is false.
 */
package de.evtelin.track.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.telephony.PhoneNumberUtils;

import de.evtelin.models.Tracking;
import de.evtelin.utils.ContactManager;
import de.evtelin.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DBmanager
{
	/**
	 * Shared by every instance; replaced by each constructor call and again by open(), so close()
	 * acts on whichever helper was created last.
	 */
	static DBcreator dbHelper;
	/**
	 * All inserts, updates and deletes go through database_w and all queries through database_r,
	 * both set by open(), so open() must have run before any other method here.
	 */
	static SQLiteDatabase database_w;
	static SQLiteDatabase database_r;
	/**
	 * Loaded once, by the first constructor call, from the app's private preference file; the
	 * history methods read the display_history flag from it, defaulting to true.
	 */
	public static SharedPreferences mPrefs;
	/**
	 * Set by open() and cleared by close(); being static, one instance's close() makes isOpened()
	 * report false for every instance.
	 */
	static boolean isOpened = false;
	Context mContext;
	
	public DBmanager(Context context) 
	{
		dbHelper = new DBcreator(context);
		mContext = context;
		// Only the first instance loads preferences; later ones reuse the shared object.
		if(mPrefs == null)
			mPrefs = context.getSharedPreferences("de.evtelin.trackbysms_preferences", Context.MODE_PRIVATE);
	}
	
	public void open() throws SQLException 
	{
		// Builds a fresh helper rather than reusing the constructor's, then opens both handles
		// from it.
		dbHelper = new DBcreator(mContext);
		database_w = dbHelper.getWritableDatabase();
		database_r = dbHelper.getReadableDatabase();
		isOpened = true;
	}

	public void close() 
	{
		// Closes through the helper while database_w and database_r keep their references; the
		// error writers below test database_w.isOpen() and reopen when needed.
		dbHelper.close();
		isOpened = false;
	}
	
	public boolean isOpened(){ return isOpened; }
	
	
	/**
	 * some db functions ...
	 */
	long toLong(boolean bool){ return bool?1L:0L; }	
	/**
	 * Maps null to an empty string for binding; readString does the reverse, turning null or ""
	 * into null, and getBool treats only the exact string "1" as true.
	 */
	String parseString(String str){ return str==null?"":str; }
	boolean getBool(String str){ return "1".equals(str); }
	String readString(String str){ return str==null||str.equals("")?null:str; }
	
	/**
	 * save a new location request
	 * @param type_send_received	represents request has been sent (type=3) or received (type=4)
	 * @param number				receipient (type=3) or sender (type=4)'s phone number
	 * @param precision				tracking precision 
	 * @param timeout				tracking timeout 
	 */
	public void addLocationRequest(int type_send_received, String number, int precision, int timeout)
	{
		// When history is switched off nothing is written, neither the request row nor its
		// track_data index row.
		if(mPrefs.getBoolean("display_history", true))
		{
			int i;
			
			// Values after the leading null id: type, number, precision, timeout.
			SQLiteStatement stmt = database_w.compileStatement("insert into location_request values (null, ?, ?, ?, ?);");		
			
			i=1;
			stmt.bindLong(i++, type_send_received);
			stmt.bindString(i++, number);
			stmt.bindLong(i++, precision);
			stmt.bindLong(i++, timeout);
			
	 		// executeInsert returns the new row id, or -1 on failure; only a real id gets an index
	 		// row, so track_data does not point at a request that was not stored.
	 		long id_to = stmt.executeInsert();	
	 		
	 		long time = System.currentTimeMillis();
	 		if(id_to>-1)
	 		{
	 			i=1;
	 			// The index row stores the current time, type code 1 and the request id;
	 			// getHistory sends codes 1, 12 and 13 to getLocationRequest with that id.
	 			stmt = database_w.compileStatement("insert into track_data values (null, ?, ?, ?);");
	 			stmt.bindLong(i++, time);
	 			// location request
	 			stmt.bindLong(i++, 1);	
	 			stmt.bindLong(i++, id_to);
	 			stmt.executeInsert();
	 		}
		}
	}
	
	/**
	 * save a new received location request with a special history type
	 * @param type					history type stored in track_data
	 * @param number				sender's phone number
	 * @param precision				tracking precision 
	 * @param timeout				tracking timeout 
	 */
	public void addLocationRequestSpecial(int type, String number, int precision, int timeout)
	{
		if(mPrefs.getBoolean("display_history", true))
		{
			int i=1;
			SQLiteStatement stmt = database_w.compileStatement("insert into location_request values (null, ?, ?, ?, ?);");
			
			// The detail row is stored with type 4 whatever the caller passes; only the track_data
			// row carries the caller's type, so getHistory routes the entry by that code (12 and
			// 13 to getLocationRequest, other codes to getLocationRespond).
			stmt.bindLong(i++, 4);
			stmt.bindString(i++, number);
			stmt.bindLong(i++, precision);
			stmt.bindLong(i++, timeout);
			
	 		long id_to = stmt.executeInsert();	
	 		
	 		long time = System.currentTimeMillis();
	 		if(id_to>-1)
	 		{
	 			i=1;
	    		stmt = database_w.compileStatement("insert into track_data values (null, ?, ?, ?);");
	    		stmt.bindLong(i++, time);
	    		stmt.bindLong(i++, type); 
	    		stmt.bindLong(i++, id_to);
	    		stmt.executeInsert();
	 		}
		}
	}
	
	/**
	 * save a new successfully fulfilled tracking
	 * @param tracking				tracking result to store
	 * @param type_sent_received	represents response has been sent (type=3) or received (type=4)
	 */
	public void addLocationRespond(Tracking tracking, int type_sent_received)
	{
		if(mPrefs.getBoolean("display_history", true))
		{
			int i=1;
			long id_to;
			
			// Thirteen values after the id, in this fixed order: type, number, trackingFinishedIn,
			// x, y, accuracy, provider, address, battery level, connectivity state, location
			// settings state, cell id, movement type; the readers below fetch by these positions
			// and the error writers fill the same slots.
			SQLiteStatement stmt = database_w.compileStatement("insert into location_response values (null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			
			stmt.bindLong(i++, type_sent_received);
			stmt.bindString(i++, tracking.sendersNumber);
			stmt.bindLong(i++, tracking.trackingFinishedIn);
			stmt.bindDouble(i++, tracking.x);
			stmt.bindDouble(i++, tracking.y);
		
			stmt.bindDouble(i++, tracking.accuracy);
			stmt.bindString(i++, tracking.provider);
			stmt.bindString(i++, tracking.address);		
			stmt.bindLong(i++,  tracking.batteryLvl);
			stmt.bindLong(i++,  tracking.connectivityState);
			stmt.bindLong(i++,  tracking.locationSettingsState);
			stmt.bindLong(i++,  tracking.cellID);
			stmt.bindLong(i++,  tracking.movementType);
	
			id_to = stmt.executeInsert();
			
			if(id_to>-1)
			{
				i=1;
				stmt = database_w.compileStatement("insert into track_data values (null, ?, ?, ?);");				
				// The index time comes from tracking.trackingEndTime, not the clock, with type
				// code 2; the white list and location-service checks below compare against the
				// latest such code-2 time.
				stmt.bindLong(i++, tracking.trackingEndTime);
				// location response
		 		stmt.bindLong(i++, 2);	
		 		stmt.bindLong(i++, id_to);
		 		stmt.executeInsert();
			}
		}
	}	
	
	/**
	 * Runtime log entries are written whatever display_history says.
	 */
	public void addRuntimeLog(String message)
	{
		int i=1;
		long time = System.currentTimeMillis();	
		// Values after the id: time, message.
		SQLiteStatement stmt = database_w.compileStatement("insert into runtime_log values (null, ?, ? );");
		stmt.bindLong(i++, time);
		stmt.bindString(i++, message);
		stmt.executeInsert();
	}
	
	public String getRuntimeLog()
	{
		StringBuilder log = new StringBuilder();
		Cursor cursor = database_r.query("runtime_log",
				new String[] { "*" },
				null,
				null, 
				null, 
				null,
				"id desc" , // order by
				null); // limit
		// Columns by position: 1 time, 2 message. Output is newest first, one line per entry as
		// formatted time, a tab and the message, each ending in a newline; an empty table gives
		// "".
		if (cursor != null && cursor.moveToFirst())
		{
			do
			{
				long time = cursor.getLong(1);
				log.append(getCurrentTime(time)+"\t");
				log.append(cursor.getString(2)+"\n");
			} while (cursor.moveToNext());
		}
		return log.toString();
	}
	
	/**
	 * Formats in the device's default time zone as day-month-year with a 24-hour clock and
	 * seconds; a new formatter is built on each call.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getCurrentTime(long millis) {
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(millis);
        return df.format(date.getTime());
    }
	
	public void addWhiteListNumber(String name, String number, int contactID)
	{
		int i=1;
		// No duplicate check: adding the same number twice stores two rows.
		SQLiteStatement stmt = database_w.compileStatement("insert into white_list_numbers values (null, ?, ?, ? );"); 
		stmt.bindString(i++, name);
		stmt.bindString(i++, number);
		stmt.bindLong(i++, contactID);
		stmt.executeInsert();
	}
	
	/**
	 * get the total number of sms sent
	 * @return the total number of sent sms
	 */
	public int sentSMScount()
	{
		// Sums type-3 rows from both the request and the response tables, so sent requests and
		// sent responses each count once; e.g. 4 sent requests and 2 sent responses give 6.
		// Returns 0 when history is off.
		if(mPrefs.getBoolean("display_history", true))
		{
			int count = 0;
			Cursor cursor = database_r.query(
				"location_request",
				new String[] {"COUNT (*)"}, 
				"type=3", 
				null, 
				null, 
				null, 
				null, 
				null); 
			if (cursor != null && cursor.moveToFirst())
				count = cursor.getInt(0);				
			cursor.close();
			
			cursor = database_r.query(
				"location_response", 
				new String[] {"COUNT (*)"}, 
				"type=3", 
				null, 
				null, 
				null, 
				null, 
				null);
			if (cursor != null && cursor.moveToFirst())
				count += cursor.getInt(0);
			cursor.close();
			return count;
		}
		else
			return 0;
	}
	
	/**
	 * get the total number of sms received
	 * @return the total number of reveived sms
	 */
	public int receivedSMScount()
	{
		// Same as sentSMScount but counts type 4 in both tables.
		if(mPrefs.getBoolean("display_history", true))
		{
			int count = 0;
			Cursor cursor = database_r.query(
				"location_request",
				new String[] {"COUNT (*)"}, 
				"type=4", 
				null, 
				null, 
				null, 
				null, 
				null); 
			
			if (cursor != null && cursor.moveToFirst())
				count = cursor.getInt(0);				
			cursor.close();
			
			cursor = database_r.query(
				"location_response", 
				new String[] {"COUNT (*)"}, 
				"type=4", 
				null, 
				null, 
				null, 
				null, 
				null);
			if (cursor != null && cursor.moveToFirst())
				count += cursor.getInt(0);
			cursor.close();
			return count;
		}
		else
			return 0;
	}
	
	/**
	 * get number array of people listed as white list numbers
	 * @return	white list contacts, empty if there are none
	 */
	public ArrayList<ContactManager.Contact> getWhiteListNumbers()
	{
		ArrayList<ContactManager.Contact> numbers = new ArrayList<ContactManager.Contact>();
		Cursor cursor = database_r.query("white_list_numbers",
				new String[] {"*"}, null, null,	null, null, null, null);
		
		// Columns by position: 1 name, 2 number, 3 contact id.
		if (cursor != null && cursor.moveToFirst())
		{
			do
			{
				ContactManager.Contact contact = new ContactManager.Contact();
				contact.setContactName(cursor.getString(1));
				contact.setContactNumber(cursor.getString(2));
				contact.setContactID(cursor.getInt(3));
				numbers.add(contact);
			}while(cursor.moveToNext());
		}
		cursor.close();
		return numbers;
	}
	
	public void deleteAllWLNumbers()
	{
		// Removes every white list row.
		database_w.delete("white_list_numbers", null, null);
	}
	
	/**
	 * get all tracking history stuff
	 * @param items_to_load_count
	 * @return array list holding history of previous messages (requests and responds)
	 */
	public Tracking[] getHistory(int items_to_load_count, boolean onTimeline)
	{
		// Returns null, not an empty array, when history is off.
		if(mPrefs.getBoolean("display_history", true))
		{
			
			ArrayList<Tracking> history_list = new ArrayList<Tracking>();	
			// The limit applies to track_data rows before filtering, so with onTimeline set fewer
			// items can come back: a limit of 10 over rows including 2 of type 11 yields 8.
			Cursor cursor = database_r.query("track_data",
					new String[] { "*" },
					null, null, null, null, 
					"id DESC", // order by
					""+items_to_load_count); // limit
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					Tracking h = new Tracking();
					h.trackingEndTime = cursor.getLong(1);
					h.request_response = cursor.getInt(2);
					// Type 11 rows are dropped only when onTimeline is set.
					if(!onTimeline || h.request_response!=11)
					{
						// Routing by code: 1, 12 and 13 fill from location_request; every other
						// code, including 2 and the error codes, fills from location_response.
						int corresponding_id = cursor.getInt(3);
						// request sent or received
						if(h.request_response==1 || h.request_response==13 || h.request_response==12)
						{
							getLocationRequest(corresponding_id, h);
						}
						else if(h.request_response==2)
						{
							getLocationRespond(corresponding_id, h);
						}
						else{
							getLocationRespond(corresponding_id, h);
						}
						history_list.add(h);			
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			Tracking history[] = new Tracking[history_list.size()];
			history_list.toArray(history);
			return history;
		}
		else
			return null;
	}
	
	/**
	 * get the latest received location responses  
	 * @param items_to_load_count
	 * @return an array list containing x latest responds
	 */
	public ArrayList<Tracking> getLastResponds(int items_to_load_count)
	{
		ArrayList<Tracking> history = new ArrayList<Tracking>();
		// Only responses stored with type 4, newest detail row first, up to items_to_load_count.
		Cursor cursor = database_r.query(
			"location_response", 		// name_table
			new String[] {"*"}, 		// concat_array
			"type=4",					// selection			
			null, 	 					// selection args
			null, 						// groub by
			null, 						// having
			"id DESC", 					// order by	
			""+items_to_load_count); 	// limit
		
		if (cursor != null && cursor.moveToFirst())
		{
			do
			{
				Tracking h = new Tracking();
				// Column 3, trackingFinishedIn, is not read here.
				int corresponding_id = cursor.getInt(0);
			   	h.type = cursor.getInt(1);
			    h.sendersNumber = cursor.getString(2);	    
			    h.x = cursor.getFloat(4);
			    h.y = cursor.getFloat(5);
			    h.accuracy = cursor.getFloat(6);
			    h.provider = cursor.getString(7);
			    h.address = cursor.getString(8);			    
			    h.batteryLvl = cursor.getInt(9);		    
			    h.connectivityState = cursor.getInt(10);		    
			    h.locationSettingsState = cursor.getInt(11);		    
			    h.cellID = cursor.getInt(12);		    
			    h.movementType = cursor.getInt(13);		    
			    
			    // The event time lives in track_data, so each response costs one extra query for
			    // its code-2 index row; if none is found the current time is used, placing the
			    // entry at "now".
			    Cursor cursor4time = database_r.query(
					"track_data",
					new String[]{"time"},
					"type=? and corresponding_id=?",
					new String[]{""+2, ""+corresponding_id},
					null, null, null);
				if(cursor4time.moveToFirst())
					h.trackingEndTime = cursor4time.getLong(0);
				else
					h.trackingEndTime = System.currentTimeMillis();
				cursor4time.close();
			    
			    h.sendersName = ContactManager.getContactName(mContext, h.sendersNumber);
	            history.add(h);
            } while (cursor.moveToNext());
        }
		cursor.close();
		return history;
	}
	
	/**
	 * Fills h in place and returns it. If no row has the id, h keeps its earlier values, yet
	 * sendersName is still looked up from whatever sendersNumber h holds.
	 */
	public Tracking getLocationRespond(int corresponding_id, Tracking h)
	{
		Cursor cursor = database_r.query("location_response",
				new String[] { "*" },
				"id=?",
				new String[] { String.valueOf(corresponding_id) }, 
				null, null, null, null);
		if(cursor.moveToFirst())
		{
		   	h.type = cursor.getInt(1);
		    h.sendersNumber = cursor.getString(2);	    
		    h.x = cursor.getFloat(4);
		    h.y = cursor.getFloat(5);
		    h.accuracy = cursor.getFloat(6);
		    h.provider = cursor.getString(7);
		    h.address = cursor.getString(8);			    
		    h.batteryLvl = cursor.getInt(9);		    
		    h.connectivityState = cursor.getInt(10);		    
		    h.locationSettingsState = cursor.getInt(11);		    
		    h.cellID = cursor.getInt(12);		    
		    h.movementType = cursor.getInt(13);		    
		}
		cursor.close();
		h.sendersName = ContactManager.getContactName(mContext, h.sendersNumber);
        return h;
	}
	
	/**
	 * Copies only type and number and resolves no contact name, unlike getLocationRespond.
	 */
	public Tracking getLocationRequest(int corresponding_id, Tracking h)
	{
		Cursor cursor = database_r.query("location_request",
				new String[] { "*" },
				"id=?",
				new String[] { String.valueOf(corresponding_id) }, 
				null, null, null, null);
		if(cursor.moveToFirst())
		{
		   	h.type = cursor.getInt(1);
		    h.sendersNumber = cursor.getString(2);	    
		}
		cursor.close();
        return h;
	}
	
	
	/**
	 * get all phone numbers from recently sent history
	 * @return known contacts of the numbers, empty if there are none
	 */
	public ArrayList<ContactManager.Contact> getEnteredNumbers(int top)
	{
		ArrayList<ContactManager.Contact> mPeopleList = new ArrayList<ContactManager.Contact>();
		
		// Numbers from type-3 requests, most recent first.
		Cursor cursor = database_r.query(
				"location_request",
				new String[] { "number" },
				"type=?",
				new String[] { String.valueOf(3) }, 
				null,
				null,
				"id desc" , // order by
				null); // limit
		if (cursor != null && cursor.moveToFirst())
		{
			do
			{				
				// Spaces are removed before formatting so differently spaced copies of one number
				// look up the same contact.
				String number = PhoneNumberUtils.formatNumber(cursor.getString(0).replaceAll(" ", ""));
				ContactManager.Contact contact = ContactManager.getContactByNumber(mContext, number);
				// Numbers without a matching contact are skipped.
				if(contact!=null)
				{
					// Duplicates are filtered by the list's contains. A top of zero or less means
					// no cap; otherwise, once top contacts are held, the remaining rows are still
					// read but not added, e.g. top 3 with 5 distinct contacts returns the 3 most
					// recent.
					if(!mPeopleList.contains(contact))
					{
						if(!(top>0 && mPeopleList.size()>=top))
						{
							mPeopleList.add(contact);
						}
					}	
				}
			} while (cursor.moveToNext());
		}
		return mPeopleList;
	}
	
	public void phoneCanNotBeLocated()
	{
		// Reopens if the write handle is closed; these error writers ignore display_history,
		// unlike the request and response writers.
		if(!database_w.isOpen())
			open();
		long time = System.currentTimeMillis();
		
		int i=1;
		// Index-only entry with code 5 and corresponding id 0 and no detail row; getHistory sends
		// code 5 to getLocationRespond, which looks up id 0.
		SQLiteStatement stmt = database_w.compileStatement("insert into track_data values (null, ?, ?, ?);");
		stmt.bindLong(i++, time);
		stmt.bindLong(i++, 5);
		stmt.bindLong(i++, 0);
		stmt.executeInsert();
	}
	
	/**
	 * save an error of no location services available 
	 * @param message_from_type		who sent his location request
	 * @param number				location service unavailable on senders and receivers number
	 */
	public void noLocationServices(int message_from_type, String number)
	{
		if(!database_w.isOpen())
			open();
		long time = System.currentTimeMillis();
		
		int i=1;
		// A placeholder response in the column order of addLocationRespond: zero duration,
		// coordinates and accuracy, empty provider and address, and fixed small numbers in the
		// status slots.
		SQLiteStatement stmt = database_w.compileStatement("insert into location_response values (null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		long id_to;
		// The same code goes into both rows: 6 when message_from_type is 3, otherwise 7. The
		// checks below join on a.type=b.type, so both codes must match for them to find this
		// entry.
		if(message_from_type==3)
			stmt.bindLong(i++, 6);
		else
			stmt.bindLong(i++, 7);
		stmt.bindString(i++, number);
		stmt.bindLong(i++, 0);
		stmt.bindDouble(i++, 0.0);
		stmt.bindDouble(i++, 0.0);
		stmt.bindDouble(i++, 0.0);
		stmt.bindString(i++, "");
		stmt.bindString(i++, "");
		stmt.bindLong(i++, 0);
		stmt.bindLong(i++, 0);
		stmt.bindLong(i++, 0);
		stmt.bindLong(i++, 4);
		stmt.bindLong(i++, 0);
		
		id_to = stmt.executeInsert();
		if(id_to>-1)
		{
			i=1;
			stmt = database_w.compileStatement("insert into track_data values (null, ?, ?, ?);");
			stmt.bindLong(i++, time);
			if(message_from_type==3)
	 			stmt.bindLong(i++, 6);
			else
	 			stmt.bindLong(i++, 7);
 			stmt.bindLong(i++, id_to);
 			stmt.executeInsert();
		}
	}
	
	public void notOnWhiteList(int message_from_type, String number)
	{
		if(!database_w.isOpen())
			open();
		long time = System.currentTimeMillis();
		
		int i=1;
		SQLiteStatement stmt = database_w.compileStatement("insert into location_response values (null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		long id_to;
		// Same layout as noLocationServices, with code 8 when message_from_type is 3, otherwise 9,
		// in both rows.
		if(message_from_type==3)
			stmt.bindLong(i++, 8);
		else
			stmt.bindLong(i++, 9);
		stmt.bindString(i++, number);
		stmt.bindLong(i++, 0);
		stmt.bindDouble(i++, 0.0);
		stmt.bindDouble(i++, 0.0);
		stmt.bindDouble(i++, 0.0);
		stmt.bindString(i++, "");
		stmt.bindString(i++, "");
		stmt.bindLong(i++, 0);
		stmt.bindLong(i++, 0);
		stmt.bindLong(i++, 0);
		stmt.bindLong(i++, 4);
		stmt.bindLong(i++, 0);
		
		id_to = stmt.executeInsert();
		if(id_to>-1)
		{
			i=1;
			stmt = database_w.compileStatement("insert into track_data values (null, ?, ?, ?);");
			stmt.bindLong(i++, time);
			if(message_from_type==3)
	 			stmt.bindLong(i++, 8);
			else
	 			stmt.bindLong(i++, 9);
 			stmt.bindLong(i++, id_to);
 			stmt.executeInsert();
		}
	}
	
	public void trackRequestWithoutPermission(String number)
	{
		if(!database_w.isOpen())
			open();
		long time = System.currentTimeMillis();
		
		int i=1;
		SQLiteStatement stmt = database_w.compileStatement("insert into location_response values (null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		// Code 10 in both rows; no caller argument chooses the code.
		stmt.bindLong(i++, 10);
		stmt.bindString(i++, number);
		stmt.bindLong(i++, 0);
		stmt.bindDouble(i++, 0.0);
		stmt.bindDouble(i++, 0.0);
		stmt.bindDouble(i++, 0.0);
		stmt.bindString(i++, "");
		stmt.bindString(i++, "");
		stmt.bindLong(i++, 0);
		stmt.bindLong(i++, 0);
		stmt.bindLong(i++, 0);
		stmt.bindLong(i++, 4);
		stmt.bindLong(i++, 0);
		
		long id_to = stmt.executeInsert();
		if(id_to>-1)
		{
			i=1;
			stmt = database_w.compileStatement("insert into track_data values (null, ?, ?, ?);");
			stmt.bindLong(i++, time);
 			stmt.bindLong(i++, 10);
 			stmt.bindLong(i++, id_to);
 			stmt.executeInsert();
		}
	}
	
	public void deliveryError(String number)
	{
		if(!database_w.isOpen())
			open();
		long time = System.currentTimeMillis();
		
		int i=1;
		SQLiteStatement stmt = database_w.compileStatement("insert into location_response values (null, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?);");
		// Code 11 in both rows; getHistory hides code-11 entries when onTimeline is set.
		stmt.bindLong(i++, 11);// delivery error 
		stmt.bindString(i++, number);
		stmt.bindLong(i++, 0);
		stmt.bindDouble(i++, 0.0);
		stmt.bindDouble(i++, 0.0);
		stmt.bindDouble(i++, 0.0);
		stmt.bindString(i++, "");
		stmt.bindString(i++, "");
		stmt.bindLong(i++, 0);
		stmt.bindLong(i++, 0);
		stmt.bindLong(i++, 0);
		stmt.bindLong(i++, 4);
		stmt.bindLong(i++, 0);
		
		long id_to = stmt.executeInsert();
		if(id_to>-1)
		{
			i=1;
			stmt = database_w.compileStatement("insert into track_data values (null, ?, ?, ?);");
			stmt.bindLong(i++, time);
 			stmt.bindLong(i++, 11);// delivery error
 			stmt.bindLong(i++, id_to);
 			stmt.executeInsert();
		}
	}
	
	/**
	 * check if white list intruder received his location
	 */
	public boolean onWhitelistReceived(String number)
	{
		// Starts true; only a newer code-9 entry or an exception turns the result false.
		int response = 1;
		try{
			// Latest time of a code-9 entry for this number, with both joined rows carrying 9; the
			// codes are formatted into the SQL while the number is bound as an argument.
			String sql = "select max(a.time) from track_data a, location_response b "
				+ "where a.type=b.type and a.type=%d and a.corresponding_id=b.id and b.number=?;";
			sql = String.format(sql, 9);
			Cursor cursor = database_r.rawQuery(sql, new String[] { String.valueOf(number) });
			// max() without grouping yields one row, so this branch is entered whenever the query
			// runs; that row holds NULL when nothing matches.
			if(cursor!=null && cursor.getCount() > 0 && cursor.moveToFirst())
			{
				long on_white_time = cursor.getLong(0);

				// Compared against the latest code-2 index row whose response has type 4 for this
				// number, e.g. a code-9 entry at 5000 and a last response at 3000 gives false,
				// while a response at 6000 gives true.
				long last_receive = 1;
				String sql2 = "select max(a.time) from track_data a, location_response b "
						+ "where a.type=%d AND b.type=%d and a.corresponding_id=b.id and b.number=?;";
				
				sql2 = String.format(sql2, 2, 4);
				Cursor cursor1 = database_r.rawQuery(sql2, new String[] { String.valueOf(number) });
				if(cursor1!=null && cursor1.getCount() > 0 && cursor1.moveToFirst())
					last_receive = cursor1.getLong(0);
				cursor1.close();
				if(on_white_time > last_receive)
					response = 0;
			}
			cursor.close();
		}catch(Exception e){
			e.printStackTrace();
			// Any query error yields false.
			response = 0;
		}
		return response==1;
	}
	
	/**
	 * check if without location services
	 */
	public boolean locationServicesEnabled(String number)
	{
		int response = 1;
		// Same pattern with code 7, compared against the latest type-4 response; sens_ls_time
		// starts at 0 when the second query gives no row.
		String sql = "select max(a.time) from track_data a, location_response b "
				+ "where a.type=b.type and a.type=7 and a.corresponding_id=b.id and b.number=?;";
		Cursor cursor = database_r.rawQuery(sql, new String[] { String.valueOf(number) });
		if(cursor!=null && cursor.getCount() > 0 && cursor.moveToFirst())
		{
			long no_ls_time = cursor.getLong(0);
			
			String sql2 = "select max(a.time) from track_data a, location_response b "
					+ "where a.type=2 AND b.type=4 and a.corresponding_id=b.id and b.number=?;";
			Cursor cursor1 = database_r.rawQuery(sql2, new String[] { String.valueOf(number) });
			long sens_ls_time = 0L;
			if(cursor1!=null && cursor1.getCount() > 0 && cursor1.moveToFirst())
				sens_ls_time = cursor1.getLong(0);
			cursor1.close();
			System.out.println(no_ls_time+" "+sens_ls_time);
			// False when the code-7 entry is newer than the last type-4 response.
			if(no_ls_time>sens_ls_time)
				response = 0;
		}
		cursor.close();
		return response==1;
	}
	
	public boolean informedNotOnWL(String number)
	{
		// Starts false; true only when a code-8 entry is newer than the latest code-2 index row
		// whose response has type 3.
		boolean response = false;
		String sql = "select max(a.time) from track_data a, location_response b "
				+ "where a.type=b.type and a.type=%d and a.corresponding_id=b.id and b.number=?;";
		sql = String.format(sql, 8);
		Cursor cursor = database_r.rawQuery(sql, new String[] { String.valueOf(number) });
		if(cursor!=null && cursor.getCount() > 0 && cursor.moveToFirst())
		{
			long on_white_time = cursor.getLong(0);
			
			// Kept at 1 when the second query gives no row.
			long last_receive = 1;
			String sql2 = "select max(a.time) from track_data a, location_response b "
					+ "where a.type=%d AND b.type=%d and a.corresponding_id=b.id and b.number=?;";
			
			// Compares against type-3 responses, not type-4 ones as onWhitelistReceived does.
			sql2 = String.format(sql2, 2, 3);
			Cursor cursor1 = database_r.rawQuery(sql2, new String[] { String.valueOf(number) });
			if(cursor1!=null && cursor1.getCount() > 0 && cursor1.moveToFirst())
				last_receive = cursor1.getLong(0);
			if(on_white_time>last_receive)
				response = true;
		}
		return response;
	}
	
	/**
	 * check if sender informed of service not available
	 */
	public boolean informedNoLS(String number)
	{
		// Same as informedNotOnWL but with code 6.
		boolean response = false;
		String sql = "select max(a.time) from track_data a, location_response b "
				+ "where a.type=b.type and a.type=%d and a.corresponding_id=b.id and b.number=?;";
		sql = String.format(sql, 6);
		Cursor cursor = database_r.rawQuery(sql, new String[] { String.valueOf(number) });
		if(cursor!=null && cursor.getCount() > 0 && cursor.moveToFirst())
		{
			long no_ls_time = cursor.getLong(0);
			
			String sql2 = "select max(a.time) from track_data a, location_response b "
					+ "where a.type=%d AND b.type=%d and a.corresponding_id=b.id and b.number=?;";
			sql2 = String.format(sql2, 2, 3);
			Cursor cursor1 = database_r.rawQuery(sql2, new String[] { String.valueOf(number) });
			long sens_ls_time = 0;
			if(cursor1!=null && cursor1.getCount() > 0 && cursor1.moveToFirst())
				sens_ls_time = cursor1.getLong(0);
			System.out.println(no_ls_time+" "+sens_ls_time);
			
			// e.g. a code-6 entry at 8000 and a last type-3 response at 7000 gives true.
			if(no_ls_time>sens_ls_time)
				response = true;
		}
		return response;
	}
	
	public void deleteAllContent()
	{
		System.out.println("delete all");
		// Clears only the three history tables; white list, runtime log and exact timings stay.
		database_w.execSQL("DELETE FROM track_data;");
		database_w.execSQL("DELETE FROM location_request;");
		database_w.execSQL("DELETE FROM location_response;");
	}
	
	public ArrayList<Utils.SpecialTimings> getAffectedDays_Exact()
	{
		ArrayList<Utils.SpecialTimings> list = new ArrayList<Utils.SpecialTimings>();
		// Newest first; columns by position: 0 id, 1 day, 2 hour, 3 minute, 4 phone number, 5
		// label, 6 active flag.
		Cursor cursor = database_r.query("exact_timings", new String[] { "*" },
				null,null,null,null,"id DESC", null);
		if (cursor != null && cursor.moveToFirst())
		{
			do
			{
				int id = cursor.getInt(0);
				int day = cursor.getInt(1);
				int hour = cursor.getInt(2);
				int min = cursor.getInt(3);
				String phone_number = cursor.getString(4);
				String label = cursor.getString(5);
				boolean isActive = cursor.getInt(6)==1;
				Utils.SpecialTimings timing = new Utils.SpecialTimings(id, day, hour, min, phone_number, label, isActive);
				list.add(timing);
			}while(cursor.moveToNext());
		}
		return list;
	}
	
	/** exact timing **/
	public void addExactTimingSchedule(Utils.SpecialTimings timing)
	{
		int i=1;
		// Positional insert in the order getAffectedDays_Exact reads: day, hour, minute, phone
		// number, label, active flag.
		SQLiteStatement stmt = database_w.compileStatement("insert into exact_timings values (null, ?, ?, ?, ?, ?, ?);"); 
		stmt.bindLong(i++, timing.getDay());
		stmt.bindLong(i++, timing.getHour());
		stmt.bindLong(i++, timing.getMin());
		stmt.bindString(i++, timing.getPhoneNumber());
		stmt.bindString(i++, timing.getLabel());
		// Stored as 1 or 0; the reader treats only 1 as active.
		stmt.bindLong(i++, timing.isActive()?1:0);
		stmt.executeInsert();
		System.out.println("insertt");
	}

	public void updateExactTimingSchedule(int id, Utils.SpecialTimings timing)
	{
		// Updates by column name (day_of_week, hour, minute, phone_number, label, isActive); the
		// row is chosen by the id argument, not by anything inside timing.
		ContentValues values = new ContentValues();
		values.put("label", timing.getLabel());
		values.put("phone_number", timing.getPhoneNumber());
		values.put("day_of_week", timing.getDay());
		values.put("hour", timing.getHour());
		values.put("minute", timing.getMin());
		values.put("isActive", timing.isActive()?1:0);

		System.out.println("id: "+id);
		// An id with no matching row updates nothing and prints a count of 0.
		int numberOfAffetedRows = database_w.update(
				"exact_timings", // table
				values, // column/value
				"id = "+id, // selections
				null); // selection args
		System.out.println("numberOfAffetedRows "+numberOfAffetedRows);
	}
	
	public void deleteExactTimingSchedule(int id)
	{
		// Deletes the row with this id; nothing happens if none matches.
		database_w.delete("exact_timings", "id = "+id, null);
	} 
}
