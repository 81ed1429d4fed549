/*
 * Robolectric shadow of Geocoder, switched on by CheckTest's @Config. getFromLocation answers one
 * address with the lines "Road " plus the latitude and "Bangkok", or an empty list while
 * findsAddresses is false. The longitude and maxResults are ignored.
 */
package com.belrevio.android.mobile_ta;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The device's geocoding service in the tests: names a place by its latitude, or finds none. */
@Implements(Geocoder.class)
public class DeviceGeocoder {
	/**
	 * Static, so one setting holds for every Geocoder until a test changes it; CheckTest resets it
	 * after each test.
	 */
	static boolean findsAddresses = true;

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> addresses = new ArrayList<Address>();
		if (findsAddresses) {
			Address address = new Address(Locale.getDefault());
			address.setAddressLine(0, "Road " + latitude);
			address.setAddressLine(1, "Bangkok");
			addresses.add(address);
		}
		return addresses;
	}
}
