// Local stand-in for the Google Play services maps GroundOverlay: stays on its map until removed; no drawing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {

    private final List<GroundOverlay> mMapOverlays;

    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> mapOverlays) {
        mMapOverlays = mapOverlays;
        mMapOverlays.add(this);
    }

    public void remove() {
        mMapOverlays.remove(this);
    }
}
