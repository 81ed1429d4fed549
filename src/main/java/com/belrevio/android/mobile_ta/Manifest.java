/*
 * Holds this app's custom maps-receive permission name as a constant.
 */
package com.belrevio.android.mobile_ta;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.belrevio.android.mobile_ta.permission.MAPS_RECEIVE";
    }
}
