// Stand-in for the Google Maps API (a renderer, not rebuilt): a plain coloured view that takes the
// lifecycle calls and gives its GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final GoogleMap map;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new GoogleMap(context);
		setBackgroundColor(0xFFCFE3C8);
	}

	public GoogleMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.setMyLocationEnabled(false);
	}

	public void onLowMemory() {
	}
}
