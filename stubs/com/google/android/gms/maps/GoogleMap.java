// Stand-in for the map API's map object (the real map library can't serve this app).
// Keeps markers, polylines and the camera for the stand-in map view to draw; with my-location
// enabled it passes the device's GPS and network fixes to the listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private static final String TAG = "StandInMap";
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final Context context;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnMyLocationChangeListener myLocationListener;
    private boolean myLocationEnabled;
    private boolean started = true;         // false while the fragment is stopped
    private LocationListener fixListener;   // non-null while updates are requested
    private View view;

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            if (view != null) {
                view.postInvalidate();
            }
        }
    };

    GoogleMap(Context context) {
        this.context = context;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, redraw);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, redraw);
        polylines.add(polyline);
        redraw.run();
        return polyline;
    }

    /** Live markers (a copy). */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** Live polylines (a copy). */
    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        redraw.run();
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = !Float.isNaN(update.zoom) ? update.zoom
                : update.bounds != null ? zoomToFit(update.bounds, update.padding) : camera.zoom;
        camera = new CameraPosition(update.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
        redraw.run();
    }

    /** The stand-in does not animate: same as moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * The library's map throws SecurityException when location permission is missing; this stub
     * does no check, and a refused request is only logged in updateLocationRequests.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateLocationRequests();
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationListener = listener;
    }

    void setView(View view) {
        this.view = view;
    }

    void setStarted(boolean started) {
        this.started = started;
        updateLocationRequests();
    }

    private void updateLocationRequests() {
        boolean want = myLocationEnabled && started;
        if (want == (fixListener != null)) {
            return;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        if (want) {
            fixListener = new FixListener();
            try {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, fixListener, Looper.getMainLooper());
            } catch (RuntimeException e) {
                Log.w(TAG, "No GPS updates: " + e);
            }
            try {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0f, fixListener, Looper.getMainLooper());
            } catch (RuntimeException e) {
                Log.w(TAG, "No network location updates: " + e);
            }
        } else {
            try {
                lm.removeUpdates(fixListener);
            } catch (RuntimeException e) {
                Log.w(TAG, "Removing location updates failed: " + e);
            }
            fixListener = null;
        }
    }

    /** Zoom at which the bounds fill the view (or a 320 dp square before layout) less padding. */
    private float zoomToFit(LatLngBounds bounds, int padding) {
        float density = context.getResources().getDisplayMetrics().density;
        // Before layout the library throws IllegalStateException for a bounds update without a
        // size; this stub instead fits the bounds to a 320 dp square.
        int w = view != null && view.getWidth() > 0 ? view.getWidth() : Math.round(320 * density);
        int h = view != null && view.getHeight() > 0 ? view.getHeight() : w;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        double latSpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
        double zx = log2(Math.max(1, w - 2 * padding) / (pixelsPerDegree(0f, density) * lngSpan));
        double zy = log2(Math.max(1, h - 2 * padding) / (pixelsPerDegree(0f, density) * latSpan));
        return (float) Math.min(zx, zy);
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2.0);
    }

    /** Screen pixels per degree of longitude at a zoom (the world is 256 dp wide at zoom 0). */
    static double pixelsPerDegree(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom) / 360.0;
    }

    /** Mercator y of a latitude, in degree units like longitude (clamped near the poles). */
    static double mercatorY(double latitude) {
        double r = Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude)));
        return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + r / 2)));
    }

    private final class FixListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            if (myLocationListener != null) {
                myLocationListener.onMyLocationChange(location);
            }
        }

        // Implemented for devices below API 30, where these are not default methods.
        @Override
        @SuppressWarnings("deprecation")
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
