// Local stand-in for the Google Play services maps BitmapDescriptor: the image of a marker or overlay, from a resource or a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final int mResourceId;
    private final Bitmap mBitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        mResourceId = resourceId;
        mBitmap = bitmap;
    }

    /** The drawable resource, 0 for a bitmap image. */
    public int getResourceId() {
        return mResourceId;
    }

    /** The bitmap, null for a resource image. */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
