/*
 * Wraps one private SharedPreferences file with typed get and put helpers. Each helper opens the
 * file through the Context it is given, and each write commits one key synchronously and returns
 * whether the commit succeeded. clearUserData resets the login and asset fields held in CommonData
 * and blanks the matching stored keys, so in-memory and stored user data are cleared together.
 */
package com.raltavel.natives.aim.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltavel.natives.aim.activity.BaseActivity;

public class PrefsStore {
	
	/**
	 * Every helper reads and writes this one file, so renaming it leaves values stored under the
	 * old name unreachable through these methods.
	 */
	private static String PREF_FILE_NAME = "parenting";
	
	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * A missing key reads as "" here, as 0 in getInt and as false in getBoolean.
	 */
	public static String getString(String key, Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getString(key, "");
	}
	
	/**
	 * The supplied value is returned only when the key is absent. A key stored as "" returns "".
	 */
	public static String getStringOrDefault(String key, String value, Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getString(key, value);
	}
	
	public static boolean putString(String key, String value, Context context) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit writes to storage on the calling thread before returning, and reports false if
		// the write failed.
		return editor.commit();
	}
	
	public static int getInt(String key, Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getInt(key, 0);
	}
	
	public static boolean putInt(String key, int value, Context context) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		return editor.commit();
	}

	public static boolean getBoolean(String key, Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getBoolean(key, false);
	}
	
	public static boolean putBoolean(String key, boolean value, Context context) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}
	
	public static boolean removeKey(String key, Context context) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		return editor.commit();
	}

	/**
	 * Stored keys are overwritten with "" or 0 rather than removed. getString still reads "" for
	 * them, but getStringOrDefault also returns "" instead of its default. Each put is a separate
	 * commit, so a failure part-way leaves the earlier keys already cleared.
	 */
	public static void clearUserData(BaseActivity activity) {
		CommonData.lockSecondsLeft = 0;
		CommonData.loginCellphone = "";
		CommonData.loginPassword = "";
		CommonData.lockedFlag = "";
		CommonData.passwordErrorCount = "";
		CommonData.cellphoneErrorCount = "";
		CommonData.loginErrorCount = "";
	    CommonData.totalAsset = "";
	    CommonData.available = "";
		CommonData.smsLimitTime = "";
		CommonData.loginStatus = 0;
		CommonData.userId = 0;
		CommonData.accessToken = "";
		PrefsStore.putInt("lockExpire", 0, activity);
		PrefsStore.putString("userNamePsw", "", activity);
		PrefsStore.putString("cellphone", "", activity);
		PrefsStore.putString("cellphonePsw", "", activity);
		PrefsStore.putString("idNo", "", activity);
		PrefsStore.putString("cardNo", "", activity);
		PrefsStore.putString("bankNo", "", activity);
		PrefsStore.putString("totalAsset", "", activity);
		PrefsStore.putString("available", "", activity);
		PrefsStore.putString("authed", "", activity);
		PrefsStore.putString("authed", "", activity);

	}

}
