/*
 * Looks up a resource id from a "R.type.name" text at runtime.
 */
package com.zenravio.sdk.utils;

import android.content.Context;

public class ResourceUtil {

	/** The id of "R.type.name". */
	public static int a(Context context, String spec) {
		// "R.drawable.icon" splits into drawable and icon. A spec with fewer than three parts
		// throws, and an unknown name gives 0.
		String[] parts = spec.split("\\.");
		return context.getResources().getIdentifier(parts[2], parts[1], context.getPackageName());
	}
}
