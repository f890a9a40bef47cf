/* Stand-in for the Google Play services advertising-id client: Play services cannot be had here. The id is a random one kept in the app's preferences, as a reset-able device id. */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
	public GooglePlayServicesRepairableException(int errorCode, String msg) {
		super(msg);
	}
}
