/*
 * Checks user input against fixed regular expressions, one per field; every method tests for null
 * before matching, so a missing value gives false instead of an exception.
 */
package com.raltavel.natives.aim.util;

import java.util.regex.Pattern;

/**
 * 输入校验，每条规则一个方法；null 一律不合法。
 */
public class InputValidator {

	/** 11 位手机号，1 开头 */
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	/** 8-16 位，数字和字母组合（两者都要有） */
	private static final Pattern PASSWORD = Pattern.compile("^(?=.*\\d)(?=.*[A-Za-z])[A-Za-z\\d]{8,16}$");
	/** 6 位数字验证码 */
	private static final Pattern OTP = Pattern.compile("^\\d{6}$");
	/** 2-15 个汉字，可含间隔号（少数民族姓名） */
	private static final Pattern NAME = Pattern.compile("^[\\u4e00-\\u9fa5][\\u4e00-\\u9fa5·•]{0,13}[\\u4e00-\\u9fa5]$");
	/** 15 位数字，或 17 位数字加校验位（数字或 X） */
	private static final Pattern ID_NUMBER = Pattern.compile("^(\\d{15}|\\d{17}[\\dXx])$");

	public static boolean isValidMobile(String mobile) {
		// matches() needs the whole string to match, e.g. "13900010001" passes but twelve digits
		// or a leading +86 fail.
		return mobile != null && MOBILE.matcher(mobile).matches();
	}

	/** 登录口令和交易口令共用这一条规则 */
	public static boolean isValidPassword(String password) {
		// The two lookaheads require at least one digit and one letter, so "abc12345" passes while
		// "12345678" fails.
		return password != null && PASSWORD.matcher(password).matches();
	}

	public static boolean isValidOtp(String otp) {
		return otp != null && OTP.matcher(otp).matches();
	}

	public static boolean isValidName(String name) {
		// The length is 2 to 15: one first character, up to 13 middle ones and one last, so a
		// separator dot can never start or end a name.
		return name != null && NAME.matcher(name).matches();
	}

	/** 身份证号：15 位数字，或 17 位数字加校验位（数字或 X） */
	public static boolean isValidIdNumber(String idNumber) {
		return idNumber != null && ID_NUMBER.matcher(idNumber).matches();
	}
}
