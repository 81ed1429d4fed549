// Stand-in for the Google Maps API (a renderer, not rebuilt): nothing to initialize.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	public static void initialize(Context context) {
	}
}
