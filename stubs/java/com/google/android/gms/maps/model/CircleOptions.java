// Local stand-in for the Google Play services maps CircleOptions.
package com.google.android.gms.maps.model;

/** Nothing draws the circle, so its look is not kept. */
public final class CircleOptions {

    public CircleOptions center(LatLng center) {
        return this;
    }

    /** Radius in meters. */
    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }
}
