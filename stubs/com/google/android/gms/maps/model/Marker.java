// Stand-in for a marker on the stand-in map (the real map library can't serve this app).
// The map creates markers; remove() takes the marker out of its map's list.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final MarkerOptions options;
    private final Collection<? super Marker> owner;
    private final Runnable onChange;
    private boolean infoWindowShown;

    /** Called by the map: owner is the map's marker list, onChange redraws the map. */
    public Marker(MarkerOptions options, Collection<? super Marker> owner, Runnable onChange) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("marker position is not set");
        }
        this.options = options;
        this.owner = owner;
        this.onChange = onChange;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    /** Icon given in the options, or null for the default (red) marker. */
    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** The stand-in map then writes the title beside the marker. */
    public void showInfoWindow() {
        infoWindowShown = true;
        onChange.run();
    }

    public void remove() {
        owner.remove(this);
        onChange.run();
    }
}
