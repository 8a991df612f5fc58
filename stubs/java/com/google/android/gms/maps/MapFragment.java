// Local stand-in for the Google Play services MapFragment (framework Fragment): a plain view and a GoogleMap stand-in handed over by getMapAsync.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private final MapHolder mHolder = new MapHolder();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mHolder.createView(inflater);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHolder.destroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mHolder.getMapAsync(callback);
    }
}
