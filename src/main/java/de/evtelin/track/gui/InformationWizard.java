/*
 * Fills an information panel of the host activity with the details of one Tracking record: sender,
 * address, time, photo, battery and connectivity icons. It wires the floating call, navigate,
 * track and distance buttons to its own onClick. It switches between the detail panel and a
 * utility card, moving the floating menu after each switch. With a null record, the constructor
 * only looks up the needed views and hides the details. Otherwise init must run before
 * switchExtras, showExtras or hideExtras, because those use the view fields and scale that init
 * sets.
 */
package de.evtelin.track.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import de.evtelin.models.Tracking;
import de.evtelin.trackbysms.MainActivity;
import de.evtelin.trackbysms.R;
import de.evtelin.utils.ContactManager;
import de.evtelin.utils.Logger;
import de.evtelin.utils.Utils;

/**
 * Serves as the click listener for all four detail buttons; onClick tells them apart by view id.
 */
public class InformationWizard implements View.OnClickListener {
	Activity mActivity;
	Tracking t;
	LinearLayout infoContainer;
	RelativeLayout rlTrackingDetails;
	FloatingActionsMenu fabMenu;
	float scale;

	public InformationWizard(Activity activity, Tracking lastTracking) {
		super();
		this.mActivity = activity;
		t = lastTracking;
		// hideExtras goes through updateFab, which also reads infoContainer, fabMenu and scale, so
		// all of them are set here as well.
		if (t == null) {
			// init is not run without a record, so the views that hideExtras uses are found here.
			llUtility = (CardView) mActivity.findViewById(R.id.llUtility);
			infoContainer = (LinearLayout) mActivity.findViewById(R.id.info_container);
			rlTrackingDetails = (RelativeLayout) mActivity.findViewById(R.id.tracking_details);
			fabMenu = (FloatingActionsMenu) mActivity.findViewById(R.id.fab_info);
			scale = mActivity.getResources().getDisplayMetrics().density;
			hideExtras();
		}

	}

	CardView llUtility;

	@SuppressLint("RtlHardcoded")
	public void init(boolean isRefresh) {
		TextView tvBatteryLvl = (TextView) mActivity
				.findViewById(R.id.detail_battery);
		ImageView ivWifi = (ImageView) mActivity.findViewById(R.id.detail_wifi);
		ImageView iv3G = (ImageView) mActivity.findViewById(R.id.detail_3g);
		ImageView ivGPS = (ImageView) mActivity
				.findViewById(R.id.detail_tracking_gps);
		ImageView ivNetwork = (ImageView) mActivity
				.findViewById(R.id.detail_tracking_network);

		FloatingActionButton btCall = (FloatingActionButton) mActivity
				.findViewById(R.id.detail_call);
        FloatingActionButton btCalculateDestinationTimes = (FloatingActionButton) mActivity
				.findViewById(R.id.calculate_destination_times);
		FloatingActionButton btTrack = (FloatingActionButton) mActivity
				.findViewById(R.id.detail_track);
		FloatingActionButton btNavigate = (FloatingActionButton) mActivity
				.findViewById(R.id.detail_navigate);

		TextView tvContactName = (TextView) mActivity
				.findViewById(R.id.infoContactName);
		TextView tvContactAddress = (TextView) mActivity
				.findViewById(R.id.infoContactAddress);
		TextView tvContactTime = (TextView) mActivity
				.findViewById(R.id.infoContactTime);
		ImageView ivPic = (ImageView) mActivity.findViewById(R.id.ivPic);

		this.llUtility = (CardView) mActivity.findViewById(R.id.llUtility);
		this.infoContainer = (LinearLayout) mActivity
				.findViewById(R.id.info_container);
		this.rlTrackingDetails = (RelativeLayout) mActivity
				.findViewById(R.id.tracking_details);
		this.fabMenu = (FloatingActionsMenu) mActivity
				.findViewById(R.id.fab_info);

		
		// loadAddressIfEmpty runs before the address is read, so the label shows a looked-up
		// address when the record had none.
		tvContactName.setText(t.sendersName);

		t.loadAddressIfEmpty(mActivity);
		
		tvContactAddress.setText(t.address + " (+/-" + (int) (t.accuracy)
				+ "m)");
		tvContactTime.setText(Utils.getCurrentTime(t.trackingEndTime));
		// If the contact lookup or getPic throws, the exception is only printed and the image view
		// keeps its previous drawable.
		try {
			ContactManager.Contact contact = ContactManager.getContactByNumber(mActivity, t.sendersNumber);
			Bitmap bm = contact.getPic();
			if (bm == null) {
				ivPic.setImageDrawable(mActivity.getResources().getDrawable(
						R.drawable.default_avatar));
			} else {
				ivPic.setImageBitmap(bm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		tvBatteryLvl.setText(t.batteryLvl + "%");
		// Battery levels of 25 percent or less are shown in red, e.g. 25 is red and 26 is black.
		if (t.batteryLvl <= 25) {
			tvBatteryLvl.setTextColor(Color.RED);
		} else {
			tvBatteryLvl.setTextColor(Color.BLACK);
		}
		// connectivityState combines two flags: 2 or 3 means Wi-Fi on, 1 or 3 means mobile data
		// on. So 3 lights both icons and 0 neither.
		ivWifi.setImageResource(getWifiState(t.connectivityState));
		iv3G.setImageResource(getMobileDataState(t.connectivityState));
		ivGPS.setImageResource(getGPSState(t.locationSettingsState));
		ivNetwork.setImageResource(getLocationNetworkState(t.locationSettingsState));

		btCall.setOnClickListener(this);
        btCalculateDestinationTimes.setOnClickListener(this);
		btTrack.setOnClickListener(this);
		btNavigate.setOnClickListener(this);

		// scale is the display density and is used by updateFab to turn dp into pixels.
		scale = mActivity.getResources().getDisplayMetrics().density;

		fabMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchExtras();
			}
		});

		// A refresh leaves the floating menu alone; a first init repositions it with a fade.
		if (!isRefresh) {
			updateFab(R.drawable.ic_action_collapse);
		}

	}

	public void switchExtras() {
		System.out.println("toggle Extras ");
		// The detail panel's visibility is the only state tested, so the toggle stays in step even
		// when showExtras or hideExtras are called directly.
		if (rlTrackingDetails.getVisibility() == View.GONE) {
			showExtras();
		} else {
			hideExtras();
		}
	}

	public void showExtras() {
		rlTrackingDetails.setVisibility(View.VISIBLE);
		// The card is hidden and animated only when it was visible, so repeated calls do not
		// replay the animation.
		if (llUtility.getVisibility() == View.VISIBLE) {
			llUtility.setVisibility(View.GONE);
			Animation anim = AnimationUtils.loadAnimation(mActivity,
					R.anim.to_above);
			llUtility.startAnimation(anim);
		}
		updateFab(R.drawable.ic_action_expand);
	}

	public void hideExtras() {
		rlTrackingDetails.setVisibility(View.GONE);
		if (llUtility.getVisibility() == View.GONE) {
			llUtility.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(mActivity,
					R.anim.from_above_no_delay);
			llUtility.startAnimation(anim);
		}
		updateFab(R.drawable.ic_action_collapse);
	}

	Handler handler = new Handler();

	/**
	 * Fades the floating menu out, then after 600 ms sets its bottom margin from infoContainer's
	 * measured height and fades it back in. The delay leaves time for the panel to be measured
	 * again after the visibility change.
	 */
	void updateFab(final int image) {

		Animation anim = AnimationUtils.loadAnimation(mActivity,
				R.anim.abc_fade_out);
		fabMenu.startAnimation(anim);
		fabMenu.setVisibility(View.GONE);

		handler.postDelayed(new Runnable() {
            @Override
			public void run() {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fabMenu
						.getLayoutParams();
				// Example at density 2: 38 dp is 76 px, so a 400 px container gives a 324 px
				// margin. An 80 px container gives 4 px, which is below 20, so 76 px is used
				// instead.
				params.bottomMargin = infoContainer.getMeasuredHeight()
						- convertToPixels(38, scale);
				if (params.bottomMargin < 20) {
					params.bottomMargin = convertToPixels(38, scale);
				}
				fabMenu.setLayoutParams(params); // causes layout update
				fabMenu.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(mActivity,
						R.anim.abc_fade_in);
				fabMenu.startAnimation(anim);
			}
		}, 600);
	}

	String toText(int id) {
		return mActivity.getText(id).toString();
	}

	private String getMovementType(int type) {
		// Codes 0 to 5 map to movement labels; code 4 and any unknown code both give the "unknown"
		// label.
		String s = "";
		switch (type) {
		case 0:
			s = toText(R.string.in_vehical);
			break;
		case 1:
			s = toText(R.string.on_bicycle);
			break;
		case 2:
			s = toText(R.string.on_foot);
			break;
		case 3:
			s = toText(R.string.still);
			break;
		case 4:
			s = toText(R.string.unknown);
			break;
		case 5:
			s = toText(R.string.telting);
			break;
		default:
			s = toText(R.string.unknown);
			break;
		}
		return s;
	}

	private int getWifiState(int state) {
		if (state == 2 || state == 3) {
			return R.drawable.wifi_on;
		} else {
			return R.drawable.wifi_off;
		}
	}

	private int getMobileDataState(int state) {
		if (state == 1 || state == 3) {
			return R.drawable.mobile_data_on;
		} else {
			return R.drawable.mobile_data_off;
		}
	}
    private int getGPSState(int state) {
        // locationSettingsState -1 selects the neutral icon; otherwise 1 or 3 means GPS on,
        // mirroring the 2 or 3 test for network location below.
        if (state == -1) {
            return R.drawable.gps;
        } else {
            if (state == 1 || state == 3) {
                //GPS on
                return R.drawable.gps_on;
            }
        }
        return R.drawable.gps_off;
    }

    private int getLocationNetworkState(int state) {
        if (state == -1) {
            return R.drawable.network;
        } else {
            if (state == 2 || state == 3) {
                //Network on
                return R.drawable.network_on;
            }
        }
        return R.drawable.network_off;
    }
    @Override
	public void onClick(View v) {
		// Collapses the floating menu first, so it closes whichever button was pressed.
		fabMenu.collapse();
		switch (v.getId()) {
		case R.id.detail_call:
			// ACTION_DIAL opens the dialer with the number filled in and does not place the call
			// itself.
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + t.sendersNumber));
			mActivity.startActivity(callIntent);
			break;

		case R.id.detail_navigate: {
			try {
				// If no app handles the google.navigation URI, startActivity throws, and the catch
				// shows a toast instead of crashing.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:ll=" + t.x + "," + t.y));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mActivity.startActivity(i);
			} catch (Exception e) {
				Logger.log("Error on starting Navigation " + e.getMessage());
				e.printStackTrace();
				Toast.makeText(mActivity, "Can't find Google Navigation", Toast.LENGTH_LONG).show();

			}
		}
		break;
		case R.id.detail_track:
            // Hides the details before handing the sender's number to MainActivity for a new
            // tracking request.
            hideExtras();
			MainActivity.addNumber4Tracking(t.sendersNumber, null);
			break;
		case R.id.calculate_destination_times:
            Intent i = new Intent(mActivity, DistanceCalculator.class);
            mActivity.startActivity(i);
            break;
		}
	}

	public static int convertToPixels(int dp, float scale) {
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 38 dp
		// at density 2.75 gives 104.5 + 0.5, which becomes 105.
		return (int) (dp * scale + 0.5f);
	}
}
