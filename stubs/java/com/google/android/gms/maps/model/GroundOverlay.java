// Local stand-in for the Google Play services maps GroundOverlay: keeps its image and bounds; no drawing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {

    private final List<GroundOverlay> mMapOverlays;
    private final BitmapDescriptor mImage;
    private final LatLngBounds mBounds;

    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> mapOverlays) {
        if (options.getImage() == null) throw new IllegalArgumentException("Options doesn't have an image.");
        if (options.getBounds() == null) throw new IllegalArgumentException("Options doesn't specify a position");
        mMapOverlays = mapOverlays;
        mImage = options.getImage();
        mBounds = options.getBounds();
        mMapOverlays.add(this);
    }

    public void remove() {
        mMapOverlays.remove(this);
    }

    public BitmapDescriptor getImage() {
        return mImage;
    }

    public LatLngBounds getBounds() {
        return mBounds;
    }
}
