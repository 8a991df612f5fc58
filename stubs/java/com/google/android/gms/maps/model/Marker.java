// Local stand-in for the Google Play services maps Marker: remembers its options, can be moved, retitled and removed; no drawing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    /** The live markers of the map this marker is on; remove() takes it out. */
    private final List<Marker> mMapMarkers;

    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private Object mTag;
    private boolean mInfoWindowShown = false;

    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        mMapMarkers = mapMarkers;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mMapMarkers.add(this);
    }

    public void remove() {
        mInfoWindowShown = false;
        mMapMarkers.remove(this);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    /** Only one info window is open on a map: showing this one closes the others. */
    public void showInfoWindow() {
        if (!mMapMarkers.contains(this)) return;
        for (Marker marker : mMapMarkers) {
            marker.mInfoWindowShown = false;
        }
        mInfoWindowShown = true;
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
