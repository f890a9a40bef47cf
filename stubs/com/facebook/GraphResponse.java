/* Stand-in for the Facebook SDK (com.facebook.*): the sign-in service cannot be had here. Login reports cancel unless a test sets AccessToken.setCurrentAccessToken first; app events are recorded in AppEventsLogger.events. */
package com.facebook;

public class GraphResponse {
}
