package com.zenravio.sdk.moudles;

import android.content.Context;

/**
 * The account centre's addresses. CA_HOST is a setting: it points at this machine's stand-in
 * server by default; a relative URL below is taken against it.
 */
public class CAConstants {
	public static String CA_HOST = "http://127.0.0.1:9101";

	public static String Agent = "";
	public static String Channel = "";

	public static String[] URL_Pay = { "/pay" };
	public static String URL_userCenter = "/usercenter";
	public static String URL_realName = "/indentify";
	public static String URL_listenCrash = "/crash";
	public static String URL_Realname_gameId = "1";
	public static String URL_login = "/login";
	public static String URL_guestLogin = "/guestLogin";
	public static String URL_tracking = "/track";

	/** The full address of a CA URL: a relative one is put under CA_HOST. */
	public static String url(String url) {
		return url.startsWith("/") ? CA_HOST + url : url;
	}

	/** A resource's text by name; throws when it is missing. */
	public static String getString(Context context, String name, String type) {
		int resId = context.getResources().getIdentifier(name, type, context.getPackageName());
		return context.getString(resId);
	}
}
