/*
 * Checks a phone number against a mobile-number pattern.
 */
package cn.obvanex.m.sinkiang.util;

import java.util.regex.Pattern;

public class RegularUtil {
	/**
	 * An optional "86" or "+86", then 1, a digit from 3 to 9 and nine more digits, for example
	 * "+8615000150000".
	 */
	private static final Pattern MOBILE = Pattern.compile("^(\\+?86)?1[3-9]\\d{9}$");

	/**
	 * 是否为手机号码（可带+86）
	 */
	public static boolean isPhoneNumber(String number) {
		// matches() requires the whole string to fit the pattern.
		return MOBILE.matcher(number).matches();
	}
}
