package de.evtelin.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.telephony.PhoneNumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Loads the phone's contacts once into a static list and answers every later call from it. Nothing
 * here resets a loaded list, so contacts added later are not seen while the class stays loaded.
 */
public class ContactManager {

	private static ArrayList<Contact> contacts = null;
	private static ContentResolver mContentResolver;

	final static int readAbleAndroidVersion = android.os.Build.VERSION.SDK_INT;
	/**
	 * Columns are read by name through getColumnIndex, so their order here does not matter.
	 * PHOTO_THUMBNAIL_URI exists only from API 11, so projectionGB leaves it out.
	 */
	static String[] projection = new String[] { Phone.DISPLAY_NAME,
			Phone.HAS_PHONE_NUMBER, Phone._ID, Phone.NUMBER, Phone.PHOTO_ID,
			Phone.RAW_CONTACT_ID, Phone.PHOTO_THUMBNAIL_URI };

	/**
	 * Old Projection for Android Gingerbread
	 */
	static String[] projectionGB = new String[] { Phone.DISPLAY_NAME, // 0
			Phone._ID, // 1
			Phone.NUMBER, // 2
			Phone.PHOTO_ID, // 3
			Phone.RAW_CONTACT_ID // 4
	};

	public static ArrayList<Contact> getAllContacts(Context c) {
		try {
			// The list is assigned before the query runs. A load that fails (no cursor, no
			// permission) is forgotten, so a later call loads again.
			if(contacts != null) {
				return contacts;
			}
			contacts = new ArrayList<Contact>();
			Cursor cu;
			if (Constants.androidVersion < Build.VERSION_CODES.HONEYCOMB) {
				cu = c.getContentResolver().query(
						Phone.CONTENT_URI, projectionGB,
						null, null, Phone.DISPLAY_NAME);
			} else { // only contacts with a phone number (HAS_PHONE_NUMBER=1)
				cu = c.getContentResolver().query(
						Phone.CONTENT_URI, projection,
						ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?",
						new String[] {String.valueOf(1)}, Phone.DISPLAY_NAME);
				// Set only on this branch. fetchPhoto uses it and is reached only from HONEYCOMB
				// on, the same condition.
				mContentResolver = c.getContentResolver();
			}
			// A null cursor throws here and ends in the outer catch.
			while (cu.moveToNext()) {
				try {
					Contact cont = new Contact();

					/*
					 * Get the Columns from the Cursor and add the contact to
					 * the Array
					 */
					cont.setContactID(cu.getInt(cu.getColumnIndex(Phone._ID)));
					cont.setContactName(cu.getString(cu
							.getColumnIndex(Phone.DISPLAY_NAME)));

					String number = cu.getString(cu
							.getColumnIndex(Phone.NUMBER));
					// Rows without a number are skipped. On the older query this is the only
					// filter for them.
					if (number != null) {

						// remove all spaces from the number
						number = PhoneNumberUtils.formatNumber(number
								.replaceAll(" ", ""));
						cont.setContactNumber(number);
						
						
						
						String URI = null;
						if(readAbleAndroidVersion >= Build.VERSION_CODES.HONEYCOMB) {
							URI = cu.getString(cu.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));
							// Each of these two calls queries the provider, so a contact with a
							// thumbnail costs two photo lookups.
							byte[] bytes = findPictureBytes(URI);
							cont.setPicBytes(bytes);
							
							Bitmap pic = findPicture(URI);
							cont.setPic(pic);
						}
						

						// contains() relies on Contact.equals (name and number, ignoring case), so
						// rows repeating the same name and formatted number are added once.
						if (!contacts.contains(cont)) {
							contacts.add(cont);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			cu.close();
		} catch (Exception e) {
			e.printStackTrace();
			contacts = null;
			return new ArrayList<Contact>();
		}
		return contacts;
	}
	
	static Bitmap findPicture(String URI) {
    	Uri photoUri = null;
        if (URI != null) {
            photoUri = Uri.parse(URI);
        }

        byte[] bytes = null;
        Bitmap avatarBitmap = null;
        if (photoUri != null) {
        	bytes = fetchPhoto(photoUri);
        }
        if (bytes != null) {
        	avatarBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return avatarBitmap;
    }
	
	static byte[] findPictureBytes(String URI) {
    	Uri photoUri = null;
        if (URI != null) {
            photoUri = Uri.parse(URI);
        }

        byte[] bytes = null;
        if (photoUri != null) {
        	bytes = fetchPhoto(photoUri);
        }
        return bytes;
    }
	
	 /**
	  * Returns null when the URI yields no row or no blob. mContentResolver must already be set by
	  * getAllContacts.
	  */
	 protected static byte[] fetchPhoto(Uri photoUri) {
		 byte[] thumbnailBytes = null;
	        Cursor cursor = mContentResolver.query(photoUri, PhotoQuery.PROJECTION, null, null, null);
	        if (cursor != null) {
	            try {
	                if (cursor.moveToFirst()) {
	                    thumbnailBytes = cursor.getBlob(PhotoQuery.PHOTO);
	                }
	            } finally {
	                cursor.close();
	            }
	        }

	        return thumbnailBytes;
	 }
	 
	 private static class PhotoQuery {

	        public static final String[] PROJECTION = new String[] {
	            Photo.PHOTO,
	        };

	       
	        public static final int PHOTO = 0;
	        
	 }

	public static Bitmap openPhoto(Context c, long contactId) {
		Uri contactUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId);
		Uri photoUri = Uri.withAppendedPath(contactUri,
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = c.getContentResolver().query(photoUri,
				new String[] { ContactsContract.Contacts.Photo.PHOTO }, null,
				null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0);

				if (data != null) {
					return BitmapFactory.decodeByteArray(data, 0, data.length);
				}
			}
		} finally {
			cursor.close();
		}

		return null;
	}

	public static Bitmap loadContactPhoto(ContentResolver cr, long id) {
		Uri uri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, id);

		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
						cr, uri);
		if (input == null) {
			return null;
		}
        
		try {
			return BitmapFactory.decodeStream(input);
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the Contact name to a phone number | or the formatted number if
	 * no contact was found
	 * 
	 * @param c
	 *            Context
	 * @param number
	 *            String representing a phone number
	 * @return the contact name where the number is found | or the formatted
	 * number if no contact was found | or "" if the number is null
	 */
	public static String getContactName(Context c, String number) {
		if (number == null) {
			return "";
		}
		number = PhoneNumberUtils.formatNumber(number);
		if(contacts == null) {
			contacts = getAllContacts(c);
		}
		// The first contact whose number PhoneNumberUtils.compare treats as equal wins, so
		// differently formatted forms of one number still match.
		for (Contact cont : contacts) {
			if (PhoneNumberUtils.compare(cont.getContactNumber(), number)) {
				return cont.getContactName();
			}
		}
		return number;
	}

	/**
	 * Get Contact Object to given Number
	 * @param c Context
	 * @param number Phone Number to search
	 * @return instance of ContactManager.Contact
	 */
	public static Contact getContactByNumber(Context c, String number) {
		if (number == null) {
			return null;
		}
		number = PhoneNumberUtils.formatNumber(number);
		if(contacts == null) {
			contacts = getAllContacts(c);
		}
		for (Contact cont : contacts) {
			if (PhoneNumberUtils.compare(cont.getContactNumber(), number)) {
				return cont;
			}
		}
		// The fallback contact is not added to the cache and keeps id 0.
		Contact cont = new Contact();
		cont.setContactName("Unknown");
		cont.setContactNumber(number);
		return cont;
	}

	/**
	 * Class to store the contact information given in the Cursor
	 */
	public static class Contact {
		private int id;
		private String contactName;
		private String contactNumber;
		private byte[] picBytes;
		private Bitmap pic;

		public String getContactName() {
			// Concatenating with "" turns a null name into the text "null", so equals never sees a
			// null here.
			return contactName + "";
		}

		public void setContactName(String contactName) {
			this.contactName = contactName;
		}

		public int getContactID() {
			return id;
		}

		public void setContactID(int id) {
			this.id = id;
		}

		public String getContactNumber() {
			return contactNumber + "";
		}

		public void setPic(Bitmap pic) {
			this.pic = pic;
		}

		public Bitmap getPic() {
			return pic;
		}
		
		public void setPicBytes(byte[] picBytes) {
			this.picBytes = picBytes;
		}
		
		public byte[] getPicBytes() {
			return picBytes;
		}

		public void setContactNumber(String contactNumber) {
			this.contactNumber = PhoneNumberUtils.formatNumber(contactNumber);
		}

		@Override
		public boolean equals(Object o) {
			// Expects another Contact. Any other argument fails the cast.
			Contact other = (Contact) o;
			return (other.getContactName().equalsIgnoreCase(this.getContactName()) && other.getContactNumber().equalsIgnoreCase(this.getContactNumber()));
		}

		@Override
		public String toString() {
			return "Name: " + contactName + " Number: " + contactNumber;
		}
	}

	

}
