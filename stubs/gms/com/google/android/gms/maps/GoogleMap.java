// Stand-in for the Google Maps API (a renderer, not rebuilt): draws nothing, keeps where the camera
// is, and with the my-location layer on hands each location that the device's LocationManager
// reports to its OnMyLocationChangeListener.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMap {
	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private final Context context;
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition cameraPosition;
	private OnMyLocationChangeListener onMyLocationChangeListener;
	private final LocationListener myLocationLayer = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (onMyLocationChangeListener != null) {
				onMyLocationChangeListener.onMyLocationChange(location);
			}
		}
	};

	GoogleMap(Context context) {
		this.context = context;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.position;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void setMyLocationEnabled(boolean enabled) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(myLocationLayer);
		if (enabled) {
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				locationManager.requestLocationUpdates(provider, 0, 0, myLocationLayer, Looper.getMainLooper());
			}
		}
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
	}
}
