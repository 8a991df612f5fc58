// Local stand-in for the Google Play services maps CameraUpdateFactory: computes the new camera (bounds are fitted with Web Mercator maths).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Each factory method returns an anonymous CameraUpdate whose apply turns the kept camera into the
 * next one, and newLatLngBounds is the only one that reads the map view. For example, a 1024 px
 * wide view at density 1 with no padding and a 90° longitude span gives a zoom of log2(1024 / 64)
 * = 4. The lower of the two axis zooms is kept, clamped to 2..21.
 */
public final class CameraUpdateFactory {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    /** Width of the whole world in dp at zoom 0. */
    private static final float WORLD_SIZE_DP = 256f;
    private static final double MAX_LATITUDE = 85.05112878;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, View mapView) {
                return cameraPosition;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, View mapView) {
                return CameraPosition.builder(current).target(latLng).build();
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, View mapView) {
                return CameraPosition.builder(current).target(latLng).zoom(zoom).build();
            }
        };
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit into the map view less the
     * padding (px) on each side. Needs a laid out map view.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, View mapView) {
                if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
                    throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                            + "Most likely, layout has not yet occured for the map view.");
                }
                int width = mapView.getWidth() - 2 * padding;
                int height = mapView.getHeight() - 2 * padding;

                double worldSize = WORLD_SIZE_DP * mapView.getResources().getDisplayMetrics().density;
                double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
                if (lngSpan < 0) lngSpan += 360.0;
                double northY = mercatorY(bounds.northeast.latitude);
                double southY = mercatorY(bounds.southwest.latitude);
                double latSpan = northY - southY;

                double zoomX = lngSpan == 0 ? MAX_ZOOM : log2(width / (worldSize * lngSpan / 360.0));
                double zoomY = latSpan == 0 ? MAX_ZOOM : log2(height / (worldSize * latSpan / (2 * Math.PI)));
                float zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));

                // Centred in projected space, as the map draws it
                double centerLat = Math.toDegrees(Math.atan(Math.sinh((northY + southY) / 2.0)));
                LatLng target = new LatLng(centerLat, bounds.getCenter().longitude);
                return new CameraPosition(target, zoom);
            }
        };
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
