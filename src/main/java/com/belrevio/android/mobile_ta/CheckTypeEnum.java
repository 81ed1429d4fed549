/*
 * Check kinds; UNKNOWN_CHECK_TYPE means no check button is pending.
 */
package com.belrevio.android.mobile_ta;

public enum CheckTypeEnum{
	UNKNOWN_CHECK_TYPE,
	CHECK_IN,
	CHECK_OUT;
}
