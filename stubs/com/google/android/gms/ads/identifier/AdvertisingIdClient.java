/* Stand-in for the Google Play services advertising-id client: Play services cannot be had here. The id is a random one kept in the app's preferences, as a reset-able device id. */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

	public static class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		if (context == null) {
			throw new GooglePlayServicesNotAvailableException(1);
		}
		SharedPreferences sp = context.getSharedPreferences("stand_in_ad_id", Context.MODE_PRIVATE);
		String id = sp.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			sp.edit().putString("id", id).commit();
		}
		return new Info(id);
	}
}
