package de.evtelin.track.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;

/**
 * Turns coordinates into a readable address through the platform Geocoder.
 */
public class GeocodeManager {

	/**
	 * @return the address lines joined by ", ", or "" when there is none or the lookup fails
	 */
	public static String getFormattedAddress(Context c, double lat, double lng) {
		StringBuilder sb = new StringBuilder();
		try {
			List<Address> addresses = new Geocoder(c).getFromLocation(lat, lng, 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address a = addresses.get(0);
				for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
					if (sb.length() > 0)
						sb.append(", ");
					sb.append(a.getAddressLine(i));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return sb.toString();
	}
}
