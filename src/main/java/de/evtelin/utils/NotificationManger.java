/*
 * Builds status-bar notifications and a toast for tracking events. All notification methods share
 * one NotificationCompat.Builder, so settings from an earlier call stay on it. For example, the
 * sound set by youReceivedLocation also plays for notifications built later by the same instance.
 * Each notification opens MainActivity when tapped. Each kind is posted under its own fixed id, so
 * a new notification of the same kind replaces the previous one.
 */
package de.evtelin.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.Toast;

import de.evtelin.trackbysms.MainActivity;
import de.evtelin.trackbysms.R;

public class NotificationManger {

	NotificationManager nm;
	NotificationCompat.Builder nb;
	Intent i;
	Context mContext;
	
	/**
	 * Ids passed to notify, one per notification kind; trackingError uses its own literal id 4.
	 */
	public static final int YOU_ARE_TRACKED = 1;
	public static final int YOU_RECEIVED_LOCATION = 2;
	public static final int LOCATION_REQUEST_SENDING_ERROR = 3;
	
	public NotificationManger(Context c) {
		mContext = c.getApplicationContext();
		nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The builder is created once per instance and reused, which is why its title, text and
		// sound carry over between calls.
		nb = new NotificationCompat.Builder(c);
		i = new Intent(mContext.getApplicationContext(), MainActivity.class);
	}
	
	public void youAreTracked(String number, String cont_name){
		nb.setContentTitle(mContext.getText(R.string.track_request));
		nb.setSmallIcon(R.drawable.ic_launcher);
		nb.setContentText(mContext.getText(R.string.from) + " " + cont_name);
		nb.setAutoCancel(true);
		Notification n = nb.build();
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code before
		// creating this one, so the tap always uses the current intent.
		n.contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 52248, i, PendingIntent.FLAG_CANCEL_CURRENT);
		nm.notify(YOU_ARE_TRACKED, n);
		
	}
	
	/**
	 * Only cont_name and address are shown; number and the coordinates are not used in this
	 * method.
	 */
	public void youReceivedLocation(String number, String cont_name, String address, float x, float y, float accuracy) {
		nb.setContentTitle(mContext.getText(R.string.you_located) + " " + cont_name);
		nb.setSmallIcon(R.drawable.ic_launcher);
		nb.setContentText(address);
		nb.setAutoCancel(true);
		
		
		// notification sound
				Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				nb.setSound(sound);

		// build the notification
		Notification n = nb.build();
		//set intent
		n.contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 522445, i, PendingIntent.FLAG_CANCEL_CURRENT);
		nm.notify(YOU_RECEIVED_LOCATION, n);
		
		
		
	}
	
	/**
	 * Falls back to number when cont_name is null, and appends the address after " | " unless it
	 * is null, empty or a single space. Example: name null, number "123", address "Main St" gives
	 * the located text, then "123 | Main St".
	 */
	public void youReceivedLocationToast(String number, String cont_name, String address) {
		String text;
		// Displays a toast notification that contains the location address
		text = mContext.getString(R.string.you_located) + " ";
		// set contact name if given
		text += cont_name != null ? cont_name : number;
		// display address only if not null
		if(address != null && !address.equals("") && !address.equals(" ")) {
			text += " | " + address;
		}
		
		// Toast.show must be called from a thread with a Looper, normally the main thread.
		Toast t = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
		t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		t.show();
	}
	
	public void youReceivedLocationError() {
		nb.setContentTitle(mContext.getText(R.string.track_error));
		nb.setSmallIcon(R.drawable.ic_launcher);
		nb.setContentText(mContext.getText(R.string.track_send_error));
		nb.setAutoCancel(true);
		Notification n = nb.build();
		n.contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 52224, i, PendingIntent.FLAG_CANCEL_CURRENT);
		nm.notify(LOCATION_REQUEST_SENDING_ERROR, n);
	}
	
	public void trackingError() {
		nb.setContentTitle(mContext.getText(R.string.track_error));
		nb.setSmallIcon(R.drawable.ic_launcher);
		nb.setContentText("Error while starting tracking service");
		nb.setAutoCancel(true);
		Notification n = nb.build();
		n.contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 52124, i, PendingIntent.FLAG_CANCEL_CURRENT);
		// Posted under id 4, separate from the three named ids, so it never replaces them.
		nm.notify(4, n);
	}
}
