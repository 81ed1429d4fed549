// Stand-in for the Google Maps API (a renderer, not rebuilt): the map draws no buttons to set.
package com.google.android.gms.maps;

public final class UiSettings {
	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
