// Stand-in for the map API's marker icon (the real map library can't serve this app):
// the stand-in map draws markers as dots, so an icon is just a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /** Hue in degrees [0, 360) used by the stand-in map to colour the marker dot. */
    public float getHue() {
        return hue;
    }
}
