// Stand-in for the map API's bounding box (the real map library can't serve this app).
// A box whose southwest longitude is east of its northeast longitude crosses the antimeridian.
package com.google.android.gms.maps.model;

/**
 * Models a latitude/longitude box; its Builder spans longitude differently from the map library's.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude " + southwest.latitude
                    + " is above northern latitude " + northeast.latitude);
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2.0;
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (west > east) {
            east += 360.0; // crosses the antimeridian; LatLng wraps the result back
        }
        return new LatLng(lat, (west + east) / 2.0);
    }

    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
            return false;
        }
        double lng = point.longitude;
        if (southwest.longitude <= northeast.longitude) {
            return lng >= southwest.longitude && lng <= northeast.longitude;
        }
        return lng >= southwest.longitude || lng <= northeast.longitude;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLngBounds && southwest.equals(((LatLngBounds) o).southwest)
                && northeast.equals(((LatLngBounds) o).northeast);
    }

    @Override
    public int hashCode() {
        return 31 * southwest.hashCode() + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    /** Collects points; build() returns the smallest box (plain min/max) enclosing them. */
    public static final class Builder {

        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY;
        private double east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            // The map library's builder takes the narrower longitude span and crosses the
            // antimeridian if needed, but plain min/max here never does, so points at 170 and -170
            // give a 340-degree box instead of 20 degrees.
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (south > north) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
