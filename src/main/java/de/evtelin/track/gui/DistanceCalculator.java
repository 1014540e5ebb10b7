/*
 * Shows how far the device is from the last tracked position. The destination comes from
 * MainActivity.lastTracking, and the start comes from the map's my-location updates. Each accepted
 * location fix sets the start, frames both points on the map once, and reverse-geocodes the start
 * into an address. It also launches three background requests through DistanceHandler for driving,
 * walking and transit, each filling its own text view and hiding its own progress bar. Every fix,
 * accepted or not, redraws a straight line from the current position to the destination. A menu
 * action hands the destination to Google navigation.
 */
package de.evtelin.track.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.evtelin.models.Distance;
import de.evtelin.track.location.DistanceHandler;
import de.evtelin.track.location.GeocodeManager;
import de.evtelin.trackbysms.MainActivity;
import de.evtelin.trackbysms.R;
import de.evtelin.utils.Logger;

public class DistanceCalculator extends ActionBarActivity implements GoogleMap.OnMyLocationChangeListener {

    /**
     * Null until the first location fix; isDiffetenceBigEnough uses that null to accept the first
     * fix unconditionally.
     */
    Location startLocation;
    Location destinationLocation;

    TextView tvDestination;
    TextView tvStart;
    TextView tvCar;
    TextView tvByFoot;
    TextView tvTransit;

    ProgressBar pbMyPosition;
    ProgressBar pbCar;
    ProgressBar pbByFoot;
    ProgressBar pbTransit;

    DistanceHandler dh;
    GeocodeManager gm;

    Polyline polyline;

    Context mContext;
    Activity mActivity;

    GoogleMap map;
    /**
     * Set after the first camera move so later fixes do not re-frame the map.
     */
    boolean alreadyMoved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Checked before anything else. With no active network a toast is shown and the activity
        // is asked to finish.
        if (!isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_LONG).show();
            this.finish();
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.distance_calc);

        mActivity = this;
        mContext = this;

        setTitle(R.string.distance);
        Toolbar toolbar = (Toolbar) findViewById(R.id.action_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        this.tvDestination = (TextView) findViewById(R.id.destination);
        this.tvStart = (TextView) findViewById(R.id.start);
        this.tvCar = (TextView) findViewById(R.id.tvCarDistance);
        this.tvByFoot = (TextView) findViewById(R.id.tvByFootDistance);
        this.tvTransit = (TextView) findViewById(R.id.tvTransit);

        this.pbMyPosition = (ProgressBar) findViewById(R.id.pb_my_position);
        this.pbCar = (ProgressBar) findViewById(R.id.pbCar);
        this.pbByFoot = (ProgressBar) findViewById(R.id.pbByFoot);
        this.pbTransit = (ProgressBar) findViewById(R.id.pbTransit);

        dh = new DistanceHandler();

        // Built from the last tracking result, using its x as latitude and y as longitude. The
        // provider string only labels the Location.
        destinationLocation = new Location(MainActivity.lastTracking.provider);
        destinationLocation.setLatitude(MainActivity.lastTracking.x);
        destinationLocation.setLongitude(MainActivity.lastTracking.y);

        setDestination();
        // setupMaps reads destinationLocation to place the marker, so it runs after the
        // destination is built.
        setupMaps();

    }

    private void setupMaps() {

        SupportMapFragment smf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maps);
        map = smf.getMap();
        // getMap returns null when no map is available. Only then are Play Services checked, and a
        // failing status shows the library's error dialog with request code 1122.
        if (map == null) {
            // Check if we were successful in obtaining the map.
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);

            if (status != ConnectionResult.SUCCESS) { // Google Play Services are
                // not available
                int requestCode = 1122;
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
                dialog.show();

            }
        }else{
            // Turning on the my-location layer is what produces onMyLocationChange callbacks, the
            // only source of the start position.
            map.setMyLocationEnabled(true);
            UiSettings us = map.getUiSettings();
            us.setZoomControlsEnabled(false);
            MarkerOptions mOpt = new MarkerOptions().position(new LatLng(destinationLocation.getLatitude(), destinationLocation.getLongitude()));
            mOpt.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
            map.addMarker(mOpt);
            map.setOnMyLocationChangeListener(this);
        }
    }

    private void setDestination() {

        // A stored non-empty address is shown as is. Otherwise raw "lat, lng" text is shown at
        // once and replaced only if reverse geocoding returns a non-empty address.
        if (MainActivity.lastTracking.address != null && !MainActivity.lastTracking.address.equals("")) {
            tvDestination.setText(MainActivity.lastTracking.address);
        } else {
            tvDestination.setText(destinationLocation.getLatitude() + ", "
                    + destinationLocation.getLongitude());

            AsyncTask<Location, Void, String> infoGetter = new AsyncTask<Location, Void, String>() {
                @Override
                protected String doInBackground(Location... params) {
                    return GeocodeManager.getFormattedAddress(
                            mContext, params[0].getLatitude(), params[0].getLongitude());
                }

                @Override
                protected void onPostExecute(String result) {
                    if (result != null && !result.equals("")) {
                        tvDestination.setText(result);
                    }
                    super.onPostExecute(result);
                }
            };
            infoGetter.execute(destinationLocation);

        }

    }

    private void setStartPosition(Location myPosition) {

        startLocation = myPosition;
        // The camera moves before the address and distance lookups start, so the map is framed
        // even while those requests are still pending.
        moveMapCamera();

        // This progress bar stays visible until the geocoding task finishes, whether or not it
        // found an address.
        pbMyPosition.setVisibility(View.VISIBLE);
        tvStart.setText(myPosition.getLatitude() + ", " + myPosition.getLongitude());

        AsyncTask<Location, Void, String> infoGetter = new AsyncTask<Location, Void, String>() {
            @Override
            protected String doInBackground(Location... params) {
                return GeocodeManager.getFormattedAddress(
                        mContext, params[0].getLatitude(), params[0].getLongitude());
            }

            @Override
            protected void onPostExecute(String result) {
                pbMyPosition.setVisibility(View.GONE);
                if (result != null && !result.equals("")) {
                    tvStart.setText(result);
                }
                super.onPostExecute(result);
            }
        };
        infoGetter.execute(myPosition);

        // Three independent tasks. Each result is routed by its movementType string, so these
        // strings must match the ones checked in onPostExecute.
        getDistance(startLocation, destinationLocation, "driving");
        getDistance(startLocation, destinationLocation, "walking");
        getDistance(startLocation, destinationLocation, "transit");

    }

    void getDistance(Location start, Location destination, final String movementType) {
        AsyncTask<Location, Void, Distance> infoGetter = new AsyncTask<Location, Void, Distance>() {
            @Override
            protected Distance doInBackground(Location... params) {
                // Runs off the main thread. A null return is shown with the no_internet_or_slow
                // text for that movement type.
                return dh.getTimeBetween(params[0], params[1], movementType);
            }

            @Override
            protected void onPostExecute(Distance result) {
                if (movementType.equals("driving")) {
                    pbCar.setVisibility(View.GONE);
                    if (result != null) {
                        tvCar.setText(result.durationText + " - " + result.distanceText);
                    } else {
                        tvCar.setText(R.string.no_internet_or_slow);
                    }
                } else if (movementType.equals("walking")) {
                    pbByFoot.setVisibility(View.GONE);
                    if (result != null) {
                        tvByFoot.setText(result.durationText + " - " + result.distanceText);
                    } else {
                        tvByFoot.setText(R.string.no_internet_or_slow);
                    }

                } else if (movementType.equals("transit")) {
                    pbTransit.setVisibility(View.GONE);
                    if (result != null) {
                        tvTransit.setText(result.durationText + " - " + result.distanceText);
                    } else {
                        tvTransit.setText(R.string.no_internet_or_slow);
                    }
                }
                super.onPostExecute(result);
            }
        };
        // The task receives start and destination as params[0] and params[1].
        infoGetter.execute(start, destination);

    }

    private void moveMapCamera() {
        if (!alreadyMoved) {

            LatLngBounds llb = null;

            try {
                // If building the bounds throws, the fallback below centres on the start position
                // and keeps the current zoom.
                llb = createBoundsWithMinDiagonal(new LatLng(destinationLocation.getLatitude(), destinationLocation.getLongitude()), new LatLng(startLocation.getLatitude(), startLocation.getLongitude()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            CameraUpdate cu = null;

            if (llb != null) {
                // 50 is the padding in pixels between the bounds and the map edges.
                cu = CameraUpdateFactory.newLatLngBounds(llb, 50);
            } else {
                cu = CameraUpdateFactory.newLatLng(new LatLng(startLocation.getLatitude(), startLocation.getLongitude()));
            }

            map.moveCamera(cu);
            alreadyMoved = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Starts as handled; only the default branch resets it, so home and navigate both report
        // true.
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.home:
            case R.id.homeAsUp:
                finish();
                break;

            case R.id.navigate:
                try {
                    // Builds a google.navigation URI with the destination as "lat,lng". If no app
                    // can handle it, startActivity throws, and the catch logs the error and shows
                    // a toast.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("google.navigation:ll=" + destinationLocation.getLatitude() + "," + destinationLocation.getLongitude() + ""));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(i);
                } catch (Exception e) {
                    // if Google Maps aren't installed on a device
                    Logger.log("Error on starting Navigation " + e.getMessage());
                    e.printStackTrace();
                    Toast.makeText(mActivity, "Can't find Google Navigation", Toast.LENGTH_LONG).show();
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the menu holding the navigate item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_distance, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onMyLocationChange(Location location) {
        // The start position, with its geocoding and three distance requests, is replaced only
        // when accuracy improves enough. The line below is redrawn for every fix.
        if (isDiffetenceBigEnough(startLocation, location)) {
            setStartPosition(location);
        }

        // The previous line is removed first so only one line, from the latest fix to the
        // destination, stays on the map.
        if (polyline != null) {
            polyline.remove();
        }
        polyline = map.addPolyline(new PolylineOptions().add(new LatLng(location.getLatitude(), location.getLongitude()), new LatLng(destinationLocation.getLatitude(), destinationLocation.getLongitude())));

    }

    boolean isDiffetenceBigEnough(Location previous, Location current) {
        // Checks the field rather than the parameter; the only caller passes that same field, so
        // the first fix is always accepted.
        if (startLocation == null) {
            return true;
        } else {
            float previousAcc = previous.getAccuracy();
            float currentAcc = current.getAccuracy();
            // A new fix is accepted only when accuracy, in metres, drops into a better tier: from
            // above 500 to 250 or less, above 250 to 100 or less, above 100 to 50 or less, or
            // above 50 to 25 or less. For example, 300 then 90 passes the second test. 40 then 10
            // fails, since no test allows a previous accuracy of 50 or less.
            if(previousAcc > 500 && currentAcc <= 250|| previousAcc> 250 && currentAcc <= 100|| previousAcc> 100 && currentAcc <= 50|| previousAcc> 50&&currentAcc<=25){
                return true;
            }else{
                return false;
            }
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts a connection that is still being set up as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Sphere radius in metres, used by both conversions below.
     */
    private static final double EARTHRADIUS = 6366198;

    /**
     * Create bounds containing both points and extending at least 709 metres
     * north, south, east and west of their centre.
     *
     * @param s first LatLng to include.
     * @param e second LatLng to include.
     * @return LatLngBounds containing both points and of a minimum size.
     */
    public LatLngBounds createBoundsWithMinDiagonal(LatLng s, LatLng e) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(s);
        builder.include(e);
        // Bounds of the two points alone are built only to find their centre. The same builder
        // then grows to include the two padding corners.
        LatLngBounds tmpBounds = builder.build();
        LatLng center = tmpBounds.getCenter();
        // Offsets of 709 m each way give a half-diagonal of about 1003 m. The box therefore spans
        // at least roughly 1.4 km per side and about 2 km corner to corner, even when both points
        // coincide.
        LatLng northEast = move(center, 709, 709);
        LatLng southWest = move(center, -709, -709);
        builder.include(southWest);
        builder.include(northEast);
        return builder.build();
    }


    /**
     * Get a LatLng a given distance away from a start point.
     *
     * @param startLL   LatLng from which to calculate the new point.
     * @param toNorth   double distance to travel north (or south if -ve)
     * @param toEast    double distance to travel east (or west if -ve)
     * @return LatLng a point the required distance away.
     */
    private static LatLng move(LatLng startLL, double toNorth, double toEast) {
        // Longitude is scaled by latitude, so the same eastward distance gives a larger degree
        // offset farther from the equator.
        double lonDiff = meterToLongitude(toEast, startLL.latitude);
        double latDiff = meterToLatitude(toNorth);
        return new LatLng(startLL.latitude + latDiff, startLL.longitude
                + lonDiff);
    }

    /**
     * Get the number of degrees longitude for a given distance in metres
     * @param meterToEast double number of metres east for which the longitude
     *                    difference is required.
     * @param latitude latitude at which the calculation of the longitude
     *                 difference is needed. Needed because longitude varies with
     *                 latitude.
     * @return double longitude difference for the given parameters.
     */
    private static double meterToLongitude(double meterToEast, double latitude) {
        double latArc = Math.toRadians(latitude);
        // The circle of latitude has radius R·cos(latitude). At 60° that is 3183099 m, so 709 m
        // east is 709 / 3183099 ≈ 0.0002227 rad ≈ 0.0128°. Near the poles the radius approaches
        // zero and the offset grows without bound.
        double radius = Math.cos(latArc) * EARTHRADIUS;
        double rad = meterToEast / radius;
        return Math.toDegrees(rad);
    }
    /**
     * Get the number of degrees latitude for a given distance in metres
     * @param meterToNorth double number of metres north for which the latitude
     *                    difference is required.
     * @return double latitude difference for the given parameters.
     */
    private static double meterToLatitude(double meterToNorth) {
        // Arc length divided by radius gives radians, e.g. 709 m / 6366198 m ≈ 0.000111 rad ≈
        // 0.0064°.
        double rad = meterToNorth / EARTHRADIUS;
        return Math.toDegrees(rad);
    }
}
