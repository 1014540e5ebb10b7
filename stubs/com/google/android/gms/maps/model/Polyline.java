// Stand-in for a polyline on the stand-in map (the real map library can't serve this app).
// The map creates polylines; remove() takes the line out of its map's list.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final Collection<? super Polyline> owner;
    private final Runnable onChange;

    /** Called by the map: owner is the map's polyline list, onChange redraws the map. */
    public Polyline(PolylineOptions options, Collection<? super Polyline> owner, Runnable onChange) {
        this.points = Collections.unmodifiableList(new ArrayList<LatLng>(options.getPoints()));
        this.owner = owner;
        this.onChange = onChange;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void remove() {
        owner.remove(this);
        onChange.run();
    }
}
