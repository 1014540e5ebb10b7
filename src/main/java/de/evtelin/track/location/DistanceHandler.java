package de.evtelin.track.location;

import android.location.Location;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import de.evtelin.models.Distance;

/**
 * Asks a directions web service for the travel time and distance between two places.
 */
public class DistanceHandler {

	/**
	 * Address of the directions service; the system property "directions.url" overrides it.
	 */
	public static String serviceUrl = System.getProperty("directions.url",
			"https://maps.googleapis.com/maps/api/directions/json");

	/**
	 * @param mode driving, walking or transit
	 * @return the first route's duration and distance texts, or null when the service can't be
	 *         reached or finds no route
	 */
	public Distance getTimeBetween(Location from, Location to, String mode) {
		try {
			URL url = new URL(serviceUrl + "?origin=" + from.getLatitude() + "," + from.getLongitude()
					+ "&destination=" + to.getLatitude() + "," + to.getLongitude() + "&mode=" + mode);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(10000);
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			con.disconnect();
			JSONObject leg = new JSONObject(out.toString("UTF-8")).getJSONArray("routes").getJSONObject(0)
					.getJSONArray("legs").getJSONObject(0);
			return new Distance(leg.getJSONObject("duration").getString("text"),
					leg.getJSONObject("distance").getString("text"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
