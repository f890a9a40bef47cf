/*
 * Reads, writes and removes single string values in a named private SharedPreferences file; save
 * and delete use commit, which finishes the write before returning.
 */
package gp.sea.utils;

import android.content.Context;

public class SharedPreferencesUtil {

	/** The value, or null when it is absent. */
	public static String find(Context context, String spName, String key) {
		return context.getSharedPreferences(spName, Context.MODE_PRIVATE).getString(key, null);
	}

	public static void save(Context context, String spName, String key, String value) {
		context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static void delete(Context context, String spName, String key) {
		context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().remove(key).commit();
	}
}
