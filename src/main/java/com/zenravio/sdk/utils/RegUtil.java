/*
 * Regex checks for a mobile number and an email address; null gives false.
 */
package com.zenravio.sdk.utils;

import java.util.regex.Pattern;

public class RegUtil {

	/** An 11-digit mainland mobile number. */
	public static boolean pattern_mobile(String s) {
		return s != null && Pattern.matches("1[3-9]\\d{9}", s);
	}

	public static boolean pattern_email(String s) {
		return s != null && Pattern.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+", s);
	}
}
