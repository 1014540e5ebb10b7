/*
 * Drives the tracking screen. The buttons send start and cancel intents to TrackingStatusService,
 * which reports back through the static handler set up in onCreate, and onGuiMessage turns each
 * message into status text, a button state or a map mark. Static fields hold the activity, number
 * field, map and last result, so static helpers such as setMarker and addNumber4Tracking can be
 * called from outside once onCreate has run. The newest stored response is shown again at start,
 * and the pause, stop and restart callbacks decide when the PIN dialog appears.
 */
package de.evtelin.trackbysms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.evtelin.models.Tracking;
import de.evtelin.track.db.DBmanager;
import de.evtelin.track.gui.AutoCompleteAdapter;
import de.evtelin.track.gui.AutoTrackingSettings;
import de.evtelin.track.gui.FavoritesListView;
import de.evtelin.track.gui.GeneralSettings;
import de.evtelin.track.gui.History;
import de.evtelin.track.gui.InformationWizard;
import de.evtelin.track.gui.PasswordActivity;
import de.evtelin.utils.Constants;
import de.evtelin.utils.ContactManager;
import de.evtelin.utils.Logger;

import java.util.ArrayList;

/**
 * The main screen: asks another phone for its location through TrackingStatusService, follows
 * the request through the service's GUI messages and shows the answer on the map and in the
 * detail panel.
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * Set in onCreate; setMarker reads it without a null check, so it must not run before
	 * onCreate.
	 */
	public static Activity activity;
	/**
	 * Made on the main thread in onCreate, so the messages that the service and PasswordActivity
	 * post reach onGuiMessage on the UI thread.
	 */
	public static Handler handler;
	/** True while the screen is resumed. */
	public static boolean visible = false;
	/**
	 * The tracking last passed to setMarker, whether it came from the database at start or from an
	 * answer message.
	 */
	public static Tracking lastTracking;
	/** Name of the counter of received locations that the service raises in system settings. */
	public static final String mySecuryTitle = "de.evtelin.trackbysms.located";

	/**
	 * Static so that addNumber4Tracking and hideKeyboard can reach it; both do nothing while it is
	 * still null.
	 */
	static AutoCompleteTextView etNumber;
	/**
	 * Can be null; setMarker then skips the map and only fills the detail panel.
	 */
	static GoogleMap map;
	static InformationWizard infoWizard;
	FavoritesListView favorites;
	Button btTrack;
	Button btCancel;
	ProgressBar pbProgress;
	TextView tvStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Must come before the last-response lookup at the end of onCreate, because setMarker
		// reads activity.
		activity = this;
		Logger.setContext(this);
		setSupportActionBar((Toolbar) findViewById(R.id.action_toolbar));

		etNumber = (AutoCompleteTextView) findViewById(R.id.etNumber);
		favorites = (FavoritesListView) findViewById(R.id.favorites);
		btTrack = (Button) findViewById(R.id.btTrack);
		btCancel = (Button) findViewById(R.id.btCancel);
		pbProgress = (ProgressBar) findViewById(R.id.pbProgress);
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maps)).getMap();

		// Suggestions come from the phone's contacts. Picking one writes that contact's number
		// into the field rather than the row text, then closes the keyboard.
		etNumber.setAdapter(new AutoCompleteAdapter(this, R.layout.auto_complete_row, ContactManager.getAllContacts(this)));
		etNumber.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				addNumber4Tracking(((ContactManager.Contact) parent.getItemAtPosition(position)).getContactNumber(), view);
				hideKeyboard();
			}
		});
		// Focus changes and text changes both run updateFavorites, so the list appears on an empty
		// focused field and goes once a character is typed.
		etNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateFavorites();
			}
		});
		etNumber.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				updateFavorites();
			}
		});

		btTrack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, TrackingStatusService.class);
				i.putExtra("action", TrackingStatusService.START_TRACKING_REQUEST);
				// The field's text is sent as typed, without any change made here.
				i.putExtra("number", etNumber.getText().toString());
				startService(i);
			}
		});
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A cancel carries only the action extra and no number.
				Intent i = new Intent(MainActivity.this, TrackingStatusService.class);
				i.putExtra("action", TrackingStatusService.CANCEL_TRACKING);
				startService(i);
			}
		});

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onGuiMessage(msg);
			}
		};
		// The service posts its progress to this handler, and PasswordActivity gets the same one.
		TrackingStatusService.setHandler(handler);
		PasswordActivity.init(this, handler);

		DBmanager db = new DBmanager(this);
		db.open();
		// Only the newest response is read, and the database is closed before setMarker runs; with
		// no history the map stays blank.
		ArrayList<Tracking> last = db.getLastResponds(1);
		db.close();
		if (!last.isEmpty()) {
			setMarker(last.get(0), true, false);
		}
	}

	/**
	 * Turns each code posted by the service into a screen change; codes not listed reach the
	 * default branch and change nothing. Results and errors go through showResult, which also
	 * brings back the track button, while progress codes only rewrite the status line.
	 */
	void onGuiMessage(Message msg) {
		switch (msg.what) {
		case 24:
			// Starts the sending line at 0 before the first tick arrives.
			tvStatus.setText(getString(R.string.status_sending, 0));
			break;
		case 23:
			// Ticks go on until delivery; once the radio reported the SMS sent, the line keeps saying so.
			if (TrackingStatusService.state == TrackingStatusService.STATE_SMS_SENDING)
				tvStatus.setText(getString(R.string.status_sending, msg.arg2));
			break;
		case 1:
			tvStatus.setText(R.string.status_sent);
			break;
		case 3:
			tvStatus.setText(R.string.status_delivered);
			break;
		case 7:
			tvStatus.setText(R.string.status_unsure);
			break;
		case 20:
			// arg2 fills the placeholder in the waiting text.
			tvStatus.setText(getString(R.string.status_waiting, msg.arg2));
			break;
		case 5:
			// The answer arrives as a Bundle; fromBundle rebuilds a Tracking from it, which is
			// then marked with the camera moved to it.
			setMarker(fromBundle(msg.getData()), true, false);
			showResult(getString(R.string.status_received));
			break;
		case 2:
			showResult(getString(R.string.track_send_error));
			break;
		case 4:
			showResult(getString(R.string.delivery_error));
			break;
		case 21:
			showResult(getString(R.string.phone_not_found));
			break;
		case 8:
			// The text names the contact of the number the service holds for the current request.
			showResult(getString(R.string.location_services_answer, ContactManager.getContactName(this, TrackingStatusService.number)));
			break;
		case 9:
			showResult(getString(R.string.not_on_whitelist_answer, ContactManager.getContactName(this, TrackingStatusService.number)));
			break;
		case 13:
			// Here the finished text comes in msg.obj and must be a String, or the cast fails.
			showResult((String) msg.obj);
			break;
		case 15:
			showProgressView(true, false);
			break;
		case 17:
			tvStatus.setText("");
			break;
		case 19:
			// A missing key reads as false, which hides the track button and shows cancel and
			// progress.
			boolean show = msg.getData().getBoolean("show");
			showProgressView(show, msg.getData().getBoolean("animation"));
			if (show)
				tvStatus.setText("");
			break;
		case 22:
			// The screen stays on while the service sends state true, and the flag is cleared when
			// it sends false.
			if (msg.getData().getBoolean("state"))
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		default:
			break;
		}
	}

	/** Shows the text in the status line and the track button again. */
	void showResult(String text) {
		showProgressView(true, false);
		tvStatus.setText(text);
	}

	/**
	 * show: the track button is offered; otherwise the request's cancel button and progress.
	 */
	void showProgressView(boolean show, boolean animation) {
		// The three views switch together, so the track button never shows beside the cancel
		// button or the progress bar.
		btTrack.setVisibility(show ? View.VISIBLE : View.GONE);
		btCancel.setVisibility(show ? View.GONE : View.VISIBLE);
		pbProgress.setVisibility(show ? View.GONE : View.VISIBLE);
		if (animation)
			(show ? btTrack : btCancel).startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_fade_in));
	}

	/** Favourites are shown while the number field is empty and focused. */
	void updateFavorites() {
		// The list is shown only when it is not already visible and dismissed only when it is
		// visible, so the repeated calls from the text watcher do not restart it.
		if (etNumber.hasFocus() && etNumber.length() == 0 && !favorites.isEmpty()) {
			if (!favorites.isVisible())
				favorites.showList();
		} else if (favorites.isVisible()) {
			favorites.dismiss(true);
		}
	}

	/**
	 * Missing numeric keys read as 0, address and provider fall back to "", movementType to 4 and
	 * trackingEndTime to the current time, and sendersNumber and sendersName may stay null.
	 * request_response and type are fixed here and never read from the Bundle.
	 */
	static Tracking fromBundle(Bundle b) {
		Tracking t = new Tracking();
		t.request_response = 2;
		t.type = 4;
		t.x = b.getFloat("x");
		t.y = b.getFloat("y");
		t.accuracy = b.getFloat("accuracy");
		t.address = b.getString("address", "");
		t.sendersNumber = b.getString("sendersNumber");
		t.sendersName = b.getString("sendersName");
		t.provider = b.getString("provider", "");
		t.batteryLvl = b.getInt("batteryLvl");
		t.connectivityState = b.getInt("connectivityState");
		t.locationSettingsState = b.getInt("locationSettingsState");
		t.cellID = b.getInt("cellID");
		t.movementType = b.getInt("movementType", 4);
		t.trackingFinishedIn = b.getLong("trackingFinishedIn");
		t.trackingEndTime = b.getLong("trackingEndTime", System.currentTimeMillis());
		return t;
	}

	/**
	 * Static so code outside the activity can close the keyboard; it does nothing until onCreate
	 * has set activity and etNumber.
	 */
	public static void hideKeyboard() {
		if (activity != null && etNumber != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etNumber.getWindowToken(), 0);
		}
	}

	/** Puts the number into the number field. */
	public static void addNumber4Tracking(String number, View v) {
		if (etNumber != null) {
			// With filter false the suggestion list does not filter or pop up for the text just
			// set; the cursor then moves to the end.
			etNumber.setText(number, false);
			etNumber.setSelection(etNumber.length());
		}
	}

	/**
	 * Marks t on the map, makes it lastTracking and shows it in the detail panel.
	 *
	 * @param moveCamera moves the map to the mark
	 * @param isRefresh  handed to InformationWizard.init
	 */
	public static void setMarker(Tracking t, boolean moveCamera, boolean isRefresh) {
		// lastTracking is updated even when there is no map.
		lastTracking = t;
		if (map != null) {
			LatLng position = new LatLng(t.x, t.y);
			// Earlier marks are cleared first, so the map shows one mark at a time; the camera
			// then zooms to level 15.
			map.clear();
			map.addMarker(new MarkerOptions().position(position).title(t.sendersName).snippet(t.address));
			if (moveCamera)
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
		}
		// The panel is made visible, and a new InformationWizard is built for each mark.
		activity.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
		infoWizard = new InformationWizard(activity, t);
		infoWizard.init(isRefresh);
	}

	/**
	 * Says that the feature needs the paid app and offers its store page. It grants nothing.
	 */
	public static void showBuyDialog(final Activity a) {
		new AlertDialog.Builder(a).setTitle(R.string.buy_title).setMessage(R.string.buy_text)
				.setPositiveButton(R.string.to_store, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no app that opens market links, startActivity throws; the error is
						// only logged and the dialog still closes.
						try {
							a.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + Constants.premium_plus_version_package)));
						} catch (Exception e) {
							Logger.log("No store app: " + e.getMessage());
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_history:
			startActivity(new Intent(this, History.class));
			return true;
		case R.id.menu_settings:
			startActivity(new Intent(this, GeneralSettings.class));
			return true;
		case R.id.menu_auto:
			startActivity(new Intent(this, AutoTrackingSettings.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ReceiverTest sets this false before an answer when it expects a notification instead of
		// a screen update.
		visible = true;
	}

	/** PIN check/input part, as on the settings screens. */
	@Override
	protected void onPause() {
		visible = false;
		// A pause that is not followed by a stop leaves this false.
		PasswordActivity.showOnNext_onStart = false;
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// It becomes true only once the screen is fully hidden, so a later onRestart may show the
		// PIN dialog.
		PasswordActivity.showOnNext_onStart = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// PasswordActivity is bound again to this activity and handler before it is asked whether
		// the PIN dialog is due.
		PasswordActivity.init(this, handler);
		if (PasswordActivity.isShowPassword())
			PasswordActivity.showPWinputDialog();
	}
}
