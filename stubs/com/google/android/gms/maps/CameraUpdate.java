// Stand-in for the map API's camera update (the real map library can't serve this app):
// holds what the update does; GoogleMap.moveCamera applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLng target;        // new camera target
    final float zoom;           // new zoom, or NaN to keep the current one
    final LatLngBounds bounds;  // if set: zoom is fitted to these bounds when applied
    final int padding;          // pixels kept free around the bounds

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
