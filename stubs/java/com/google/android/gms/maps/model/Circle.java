// Local stand-in for the Google Play services maps Circle: stays on its map until removed; no drawing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> mMapCircles;

    public Circle(CircleOptions options, List<Circle> mapCircles) {
        mMapCircles = mapCircles;
        mMapCircles.add(this);
    }

    public void remove() {
        mMapCircles.remove(this);
    }
}
