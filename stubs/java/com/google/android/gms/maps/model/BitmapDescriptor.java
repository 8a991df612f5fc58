// Local stand-in for the Google Play services maps BitmapDescriptor: the image of a marker or overlay, from a resource or a bitmap.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
