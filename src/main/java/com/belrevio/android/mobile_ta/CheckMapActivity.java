/*
 * Opens a map centred at zoom 15 on the coordinates in the starting intent's "latitude" and
 * "longitude" double extras, and a missing extra reads as 0. The activity passes its create,
 * resume, pause and destroy events on to the MapView, which needs them to draw and release the
 * map.
 */
package com.belrevio.android.mobile_ta;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

/**
 * Shows where a check was made: the map is centred on the latitude and longitude extras.
 */
public class CheckMapActivity extends Activity {
	/**
	 * Kept so that the later lifecycle methods pass their events to the same view that onCreate
	 * set up.
	 */
	private MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_map);

		mapView = (MapView) findViewById(R.id.check_map_map_view);
		// The view gets onCreate, with the saved state, before the map is asked for.
		mapView.onCreate(savedInstanceState);
		GoogleMap map = mapView.getMap();
		LatLng checkLocation = new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(checkLocation, 15));
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}
}
