/*
 * Holder for a submit outcome: success flag, server time, error text.
 */
package com.belrevio.android.mobile_ta;

public class CheckSubmitResult {
	
	public boolean isSuccess;
	public String time;
	public String error;
}
