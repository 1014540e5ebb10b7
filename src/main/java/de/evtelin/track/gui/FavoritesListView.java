/*
 * Shows the contacts returned by the database's getEnteredNumbers(2) query as a pickable list,
 * loaded when the view is constructed. Tapping a row passes that contact's number to MainActivity
 * for tracking, hides the keyboard and shrinks the list to the chosen entry. showList and dismiss
 * switch visibility, with slide-in and fade-out animations that exist only when the list had
 * entries at load time.
 */
package de.evtelin.track.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import de.evtelin.track.db.DBmanager;
import de.evtelin.trackbysms.MainActivity;
import de.evtelin.trackbysms.R;
import de.evtelin.utils.ContactManager;

import java.util.ArrayList;

public class FavoritesListView extends ListView implements AdapterView.OnItemClickListener {

	private Context mContext;
	
	ArrayList<ContactManager.Contact> trackedContactsList;
	AutoCompleteAdapter wholeContectListAdapter;
	Animation anim_enter,anim_exit; 
	
	public FavoritesListView(Context context) {
		super(context);
		init(context);
	}

	public FavoritesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public FavoritesListView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Called from every constructor, so the query runs each time the view is created; the database
	 * is opened and closed around this single read.
	 */
	public void init(Context c) {
		mContext = c;
		DBmanager db = new DBmanager(mContext);
		db.open();
		trackedContactsList = db.getEnteredNumbers(2);
		db.close();
		// With no stored entries nothing below runs: there is no adapter or click listener and
		// both animations stay null, so showList does nothing and dismiss hides without animating.
		if (trackedContactsList.size() > 0) {
			wholeContectListAdapter = new AutoCompleteAdapter(mContext, R.layout.auto_complete_row, trackedContactsList);
			this.setAdapter(wholeContectListAdapter);
			this.setOnItemClickListener(this);
			anim_enter = AnimationUtils.loadAnimation(mContext, R.anim.from_right);
			anim_exit = AnimationUtils.loadAnimation(mContext, R.anim.abc_fade_out);
		}
	}

	public void showList() {
		if (anim_enter != null) {	
			this.setVisibility(View.VISIBLE);
			this.startAnimation(anim_enter);
		}	
	}
	/**
	 * INVISIBLE and GONE both count as not visible.
	 */
	public boolean isVisible() {
		return (this.getVisibility() == View.VISIBLE);
	}
	
	public void dismiss(boolean animate) {
		this.setVisibility(View.GONE);
		if(anim_exit != null && animate) {
			this.startAnimation(anim_exit);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		ContactManager.Contact contact = trackedContactsList.get(position);

		if(contact != null) {
			MainActivity.addNumber4Tracking(contact.getContactNumber(), view);
			MainActivity.hideKeyboard();
		}
		

		// removeAll with the list itself empties it, then the picked contact is put back, so after
		// any pick the list holds exactly that one entry.
		trackedContactsList.removeAll(trackedContactsList);
		trackedContactsList.add(contact);
		wholeContectListAdapter.notifyDataSetChanged();

	}
	public boolean isEmpty() {
		return trackedContactsList.size() == 0 ;
	}
	
}
