// Local stand-in for the Google Play services maps CameraUpdate: a change of the kept camera, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /** The camera after this update, for a map shown in mapView. */
    abstract CameraPosition apply(CameraPosition current, View mapView);
}
