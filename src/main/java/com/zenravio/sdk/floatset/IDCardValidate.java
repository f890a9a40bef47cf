package com.zenravio.sdk.floatset;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Checks a resident identity card number (18 characters: 6-digit area, birth date yyyyMMdd,
 * 3-digit sequence, check character by ISO 7064 MOD 11-2).
 */
public class IDCardValidate {
	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String CHECKS = "10X98765432";

	/** The number itself when it is valid, else the reason. */
	public static String validate_effective(String id) {
		if (id == null || !id.matches("\\d{17}[\\dXx]")) {
			return "身份证号码应为18位，前17位为数字";
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
		f.setLenient(false);
		try {
			Date birth = f.parse(id.substring(6, 14));
			if (birth.after(new Date()) || Integer.parseInt(id.substring(6, 10)) < 1900) {
				return "身份证生日无效";
			}
		} catch (ParseException e) {
			return "身份证生日无效";
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (id.charAt(i) - '0') * WEIGHTS[i];
		}
		if (Character.toUpperCase(id.charAt(17)) != CHECKS.charAt(sum % 11)) {
			return "身份证无效，不是合法的身份证号码";
		}
		return id;
	}
}
