/*
 * Checks input against anchored, case-insensitive character-class patterns, so find() tests the
 * whole string and upper case letters pass [a-z]. For example "Ab_1" is a valid username, while
 * "ab" is too short and "a b" contains a disallowed space.
 */
package com.mc.online.sg.util;

import java.util.regex.Pattern;

public class InputValidator {
	
	public static boolean isValidUsername(String username) {
		return new InputValidator().matchesPattern("^[a-z0-9_\\-\\.]{3,}$", username);
	}
	
	public static boolean isAlphanumeric(String str) {
		return new InputValidator().matchesPattern("^[a-z0-9]{3,}$", str);
	}
	
	public static boolean isValidPassword(String password) {
		// 4-32 characters alphanumeric, or with email
		return new InputValidator().matchesPattern("^[a-z0-9_@\\-\\.]{4,32}$", password);
	}
	
	public boolean matchesPattern(String regex, String value) {
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		return pattern.matcher(value).find();
	}

}
