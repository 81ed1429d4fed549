// Stand-in for Google Play services (not served in this old form): only what the app calls.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
