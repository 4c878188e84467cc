/*
 * Static helpers for display text and small checks. The date formatters all go through
 * getDatePart, which cuts a server date-time at T or a space, and the amount and rate formatters
 * use BigDecimal so decimal strings are not distorted by binary floating point.
 */
package com.raltavel.natives.aim.util;

import android.content.Context;

import com.raltavel.natives.aim.activity.BaseActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 常用工具：空串判断、防连击、金额/日期/利率格式化、收益计算。
 * 服务端的日期形如 yyyy-MM-ddTHH:mm:ss，金额、利率是数字字符串。
 */
public class SystemUtils {

	/** 两次按下的最小间隔（毫秒），更快的算连击 */
	private static final long DOUBLE_CLICK_INTERVAL = 500;
	private static long lastClickTime;

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 距上一次（未被判为连击的）按下不足 500 毫秒时返回 true。
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long interval = time - lastClickTime;
		// The first press is never a double click. For example, presses at 1000, 1300 and 1600 ms
		// give true at 1300 (lastClickTime stays 1000) and false at 1600, which becomes the new
		// reference; a zero or negative interval counts as a fresh press.
		if (0 < interval && interval < DOUBLE_CLICK_INTERVAL) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * 利率保留一位小数（四舍五入），如 "8" 得 "8.0"，"7.25" 得 "7.3"；不是数字时原样返回。
	 */
	public static String formatOneDecimal(String rate) {
		try {
			return new BigDecimal(rate.trim()).setScale(1, RoundingMode.HALF_UP).toPlainString();
		} catch (NumberFormatException e) {
			return rate;
		}
	}

	/**
	 * 金额（元）的简写：满一万以“万”为单位，最多两位小数，如 "1000000.00" 得 "100万"，
	 * "12500" 得 "1.25万"；不足一万时去掉多余的零，如 "5000.00" 得 "5000"。不是数字时原样返回。
	 */
	public static String formatAmountWan(String amount, BaseActivity activity) {
		try {
			BigDecimal value = new BigDecimal(amount.trim());
			if (value.abs().compareTo(BigDecimal.valueOf(10000)) >= 0) {
				// Dividing by 10000 always terminates, so divide without a scale cannot throw;
				// DOWN truncates, e.g. "12345.67" becomes 1.234567 and then 1.23万.
				value = value.divide(BigDecimal.valueOf(10000)).setScale(2, RoundingMode.DOWN);
				return plain(value) + "万";
			}
			return plain(value.setScale(2, RoundingMode.DOWN));
		} catch (NumberFormatException e) {
			return amount;
		}
	}

	private static String plain(BigDecimal value) {
		// Zero is answered directly, so any scale of zero, such as 0.00, prints as "0".
		if (value.signum() == 0) {
			return "0";
		}
		return value.stripTrailingZeros().toPlainString();
	}

	/**
	 * 日期部分（T 或空格之前），如 "2016-05-01T10:20:30" 得 "2016-05-01"。
	 */
	public static String getDatePart(String dateTime) {
		if (isNullOrEmpty(dateTime)) {
			return "";
		}
		int end = dateTime.indexOf('T');
		if (end < 0) {
			end = dateTime.indexOf(' ');
		}
		return end < 0 ? dateTime : dateTime.substring(0, end);
	}

	/**
	 * 斜杠分隔的日期，如 "2016-05-01T10:20:30" 得 "2016/05/01"。
	 */
	public static String toSlashDate(String dateTime) {
		return getDatePart(dateTime).replace('-', '/');
	}

	/**
	 * 斜杠分隔的日期和时间（到分），如 "2016-05-01T10:20:30" 得 "2016/05/01 10:20"。
	 */
	public static String formatDateTimeSlash(String dateTime) {
		if (isNullOrEmpty(dateTime)) {
			return "";
		}
		String text = dateTime.replace('T', ' ').replace('-', '/');
		int firstColon = text.indexOf(':');
		// The cut is at the second colon, e.g. "2016/05/01 10:20:30" has colons at 13 and 16 and
		// keeps the first 16 characters; text with fewer than two colons is returned whole.
		int secondColon = firstColon < 0 ? -1 : text.indexOf(':', firstColon + 1);
		return secondColon < 0 ? text : text.substring(0, secondColon);
	}

	/**
	 * 有效期，如 ("2016-05-01", "2016-06-01") 得 "2016.05.01-2016.06.01"。
	 */
	public static String formatDateRange(String from, String thru) {
		return getDatePart(from).replace('-', '.') + "-" + getDatePart(thru).replace('-', '.');
	}

	/**
	 * 中文日期，如 "2016-05-01T10:20:30" 得 "2016年05月01日"；不是日期时原样返回。
	 */
	public static String formatDateChinese(String dateTime, Context context) {
		String[] parts = getDatePart(dateTime).split("-");
		// Null or empty input splits into one empty part, so it is returned unchanged.
		if (parts.length != 3) {
			return dateTime;
		}
		return parts[0] + "年" + parts[1] + "月" + parts[2] + "日";
	}

	/**
	 * 还款方式（interestType）：1 到期还本付息，2 按月付息、到期还本。
	 */
	public static String getReturnDesc(int interestType, BaseActivity activity) {
		switch (interestType) {
		case 1:
			return "到期还本付息";
		case 2:
			return "按月付息，到期还本";
		default:
			return "";
		}
	}

	/**
	 * 日期当天零点（本地时区）的毫秒数，时间部分忽略；解析不了时为 0。
	 */
	public static long parseDateMillis(String dateTime) {
		try {
			// Null or empty input parses an empty string, fails and gives 0.
			Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(getDatePart(dateTime));
			return date.getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * 预期收益（元）= 金额 × 年化利率(%) ÷ 100 × 天数 ÷ 365。
	 */
	public static double calculateInterest(double rate, int amount, int days) {
		// Example: rate 8, amount 10000, days 30 gives 10000 × 8 / 100 = 800 per year, then 800 ×
		// 30 / 365 ≈ 65.75; the multiplication widens the int amount to double.
		return amount * rate / 100 * days / 365;
	}

	/**
	 * 当前时间，格式 yyyy-MM-dd HH:mm:ss。
	 */
	public static String currentDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
