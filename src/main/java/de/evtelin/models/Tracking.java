package de.evtelin.models;

import android.content.Context;

import de.evtelin.track.location.GeocodeManager;

/**
 * One history record or location answer. request_response is the history type of track_data,
 * type the sent (3) or received (4) mark of the request or response row.
 */
public class Tracking {

	public int request_response;
	public int type;
	public String sendersNumber;
	public String sendersName;
	public long trackingFinishedIn;
	public long trackingEndTime;
	public float x;
	public float y;
	public float accuracy;
	public String provider = "";
	public String address = "";
	public int batteryLvl;
	public int connectivityState;
	public int locationSettingsState;
	public int cellID;
	public int movementType = 4;

	/**
	 * Fills an empty address from the coordinates. It stays empty when the lookup fails.
	 */
	public void loadAddressIfEmpty(Context c) {
		if (address == null || address.equals("")) {
			address = GeocodeManager.getFormattedAddress(c, x, y);
		}
	}

	@Override
	public String toString() {
		return "Tracking " + request_response + "/" + type + " " + sendersNumber + " " + x + "," + y;
	}
}
