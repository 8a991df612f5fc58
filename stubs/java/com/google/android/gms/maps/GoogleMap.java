// Local stand-in for the Google Play services GoogleMap: keeps the markers, lines, circles, overlays, camera, UI settings and listeners the app gives it; draws no map.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final View mMapView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();

    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final List<GroundOverlay> mGroundOverlays = new ArrayList<>();

    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM);

    private OnCameraMoveStartedListener mOnCameraMoveStartedListener;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;

    GoogleMap(View mapView) {
        mMapView = mapView;
        // Like the real map, the camera change listener hears once the map view has its first size
        mMapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left > 0 && bottom - top > 0) {
                    v.removeOnLayoutChangeListener(this);
                    postCameraChange(null);
                }
            }
        });
    }

    //region Drawing

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, mMarkers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, mPolylines);
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options, mCircles);
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return new GroundOverlay(options, mGroundOverlays);
    }

    /** Removes every marker, line, circle and overlay. */
    public void clear() {
        for (Marker marker : new ArrayList<>(mMarkers)) marker.remove();
        for (Polyline polyline : new ArrayList<>(mPolylines)) polyline.remove();
        for (Circle circle : new ArrayList<>(mCircles)) circle.remove();
        for (GroundOverlay overlay : new ArrayList<>(mGroundOverlays)) overlay.remove();
    }

    /** Test access: the markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(mMarkers));
    }

    /** Test access: the lines now on the map. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(mPolylines));
    }

    /** Test access: the circles now on the map. */
    public List<Circle> getCircles() {
        return Collections.unmodifiableList(new ArrayList<>(mCircles));
    }

    /** Test access: the ground overlays now on the map. */
    public List<GroundOverlay> getGroundOverlays() {
        return Collections.unmodifiableList(new ArrayList<>(mGroundOverlays));
    }

    //endregion

    //region Camera

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /** Throws IllegalStateException for newLatLngBounds before the map view is laid out. */
    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.apply(mCameraPosition, mMapView);
        postCameraChange(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /** No animation is drawn: the camera is at its end position at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    private void postCameraChange(final Integer moveReason) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (moveReason != null && mOnCameraMoveStartedListener != null) {
                    mOnCameraMoveStartedListener.onCameraMoveStarted(moveReason);
                }
                if (mOnCameraChangeListener != null) {
                    mOnCameraChangeListener.onCameraChange(mCameraPosition);
                }
            }
        });
    }

    //endregion

    //region Settings and listeners

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mOnCameraMoveStartedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    /** No info window is drawn, so the adapter is not asked for one. */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    /** Test access: a tap on the info window of the given marker, when it is shown. */
    public void performInfoWindowClick(Marker marker) {
        if (marker.isInfoWindowShown() && mOnInfoWindowClickListener != null) {
            mOnInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    //endregion
}
