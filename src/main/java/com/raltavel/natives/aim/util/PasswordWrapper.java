/*
 * Turns passwords into SHA-256 hex digests and signs a user in with them. login first asks the
 * server for the phone number's salt, then signin posts the salted digest. Only a successful
 * signin stores the access token, user id and login status in CommonData and writes two preference
 * entries, and its reply always goes on to activity.handleLoginResult. A salt reply with an error
 * only shows a toast, so handleLoginResult is not called in that case.
 */
package com.raltavel.natives.aim.util;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.activity.BaseActivity;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 口令摘要与口令登录。口令只以摘要发给服务端：
 * 注册时发 hash(p)，其余（登录、交易口令、手势、改/找回口令）都发 hashPasswordPlain(p, salt)，
 * salt 是服务端为每个用户固定的盐（GET /user/signin/salt/{cellphone}）。
 * 服务端注册时存 hashPasswordPlain 的同一算法：sha256hex(收到的 hash + salt)。
 */
public class PasswordWrapper {
	private static final String TAG = "PasswordWrapper";

	/**
	 * 不加盐的摘要（注册用）：UTF-8 字节的 SHA-256，小写十六进制（64 位）。
	 */
	public static String hash(String password) {
		return sha256Hex(password);
	}

	/**
	 * 加盐摘要：sha256hex(hash(password) + salt)，小写十六进制。
	 * 同一用户的盐不变，所以设置时与校验时得到同一个值。
	 */
	public static String hashPasswordPlain(String password, String salt) {
		return sha256Hex(hash(password) + salt);
	}

	private static String sha256Hex(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] bytes = digest.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// Masking with 0xff turns a negative byte into 0 to 255, so %02x always gives
				// exactly two digits, e.g. byte -1 gives "ff"; the 32 digest bytes make 64
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 and UTF-8 are required on every Java platform, so these checked exceptions
			// are rethrown unchecked instead of being handled.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 口令登录：先取盐，再以加盐摘要登录；成功时保存令牌、登录状态、用户id和手机号，
	 * 最后把应答交给 activity.handleLoginResult。
	 */
	public static void login(final BaseActivity activity, final String cellphone, final String password) {
		String saltUrl = ApiEndpoints.signinSaltUrl(cellphone);
		ApiClient.getInstance(activity).setShowLoading(true).get(saltUrl, new ApiClient.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject json) {
				AppLog.info(TAG, "AAA salt result: " + json);
				JSONObject data = json.optJSONObject("data");
				if (json.optInt("error") != 0) {
					activity.showToast(R.string.aim_common_login_error);
				} else {
					// The salted digest hashes the 64-character unsalted hex followed by the salt
					// text, the same value the server stores.
					signin(activity, cellphone, hashPasswordPlain(password, data.optString("salt")));
				}
			}
		});
	}

	private static void signin(final BaseActivity activity, String cellphone, String serverPsw) {
		String url = ApiEndpoints.signinUrl();
		// Long.parseLong throws NumberFormatException for a non-numeric phone, before any request
		// is sent.
		JSONObject json = ApiEndpoints.signinJson(Long.parseLong(cellphone), serverPsw);
		ApiClient.getInstance(activity).setShowLoading(true).post(url, json.toString(), new ApiClient.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject result) {
				AppLog.info(TAG, "AAA signin result: " + result);
				if (result.optInt("error") == 0) {
					JSONObject data = result.optJSONObject("data");
					CommonData.accessToken = data.optString("accessToken");
					CommonData.userId = data.optLong("userId");
					CommonData.loginStatus = 1;
					PrefsStore.putString("cellphone", data.optString("userName"), activity);
					PrefsStore.putString("cellphonePsw", data.optString("cellphone"), activity);
				}
				activity.handleLoginResult(result);
			}
		});
	}
}
