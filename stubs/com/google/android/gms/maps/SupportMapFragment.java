// Stand-in for the map API's fragment (the real map library can't serve this app): holds a
// stand-in GoogleMap from attach on and shows it with a plain drawing view.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (map == null) {
            Context app = context.getApplicationContext();
            map = new GoogleMap(app != null ? app : context);
        }
    }

    /** The map; non-null once the fragment is attached (e.g. right after setContentView). */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new StandInMapView(inflater.getContext(), map);
        map.setView(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        map.setStarted(true);
    }

    @Override
    public void onStop() {
        map.setStarted(false);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        map.setView(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        map.setMyLocationEnabled(false);
        super.onDestroy();
    }
}
