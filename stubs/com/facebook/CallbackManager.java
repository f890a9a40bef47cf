/* Stand-in for the Facebook SDK (com.facebook.*): the sign-in service cannot be had here. Login reports cancel unless a test sets AccessToken.setCurrentAccessToken first; app events are recorded in AppEventsLogger.events. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	/** The stand-in's login answers at once, so no activity result is ever its own. */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
