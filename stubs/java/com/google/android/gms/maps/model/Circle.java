// Local stand-in for the Google Play services maps Circle: keeps what it was added with; no drawing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> mMapCircles;
    private final LatLng mCenter;
    private final double mRadius;
    private final int mStrokeColor;
    private final float mStrokeWidth;
    private final int mFillColor;

    public Circle(CircleOptions options, List<Circle> mapCircles) {
        if (options.getCenter() == null) throw new IllegalArgumentException("no center given for the circle");
        mMapCircles = mapCircles;
        mCenter = options.getCenter();
        mRadius = options.getRadius();
        mStrokeColor = options.getStrokeColor();
        mStrokeWidth = options.getStrokeWidth();
        mFillColor = options.getFillColor();
        mMapCircles.add(this);
    }

    public void remove() {
        mMapCircles.remove(this);
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public int getFillColor() {
        return mFillColor;
    }
}
