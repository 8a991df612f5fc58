// Local stand-in for the Google Play services maps GroundOverlayOptions.
package com.google.android.gms.maps.model;

/** Nothing draws the overlay, so its image and bounds are not kept. */
public final class GroundOverlayOptions {

    public GroundOverlayOptions image(BitmapDescriptor image) {
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        return this;
    }
}
