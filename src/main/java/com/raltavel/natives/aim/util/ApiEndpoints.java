/*
 * Builds the request URLs and JSON request bodies used by the app's network calls, as static
 * methods that keep no instance state. A static initializer reads currentEnvironment once, picks
 * the matching host prefixes, and joins each prefix with a domain suffix to fill the nine public
 * base-URL fields. Every URL method appends a fixed path, plus any arguments, to one of those
 * bases. Every JSON method creates a new JSONObject, puts fixed keys, prints and swallows any
 * JSONException, and returns the object. The bases are set when the class is first loaded, so
 * assigning currentEnvironment later changes no URL.
 */
package com.raltavel.natives.aim.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiEndpoints {
	
	/**
	 * All eight suffixes hold the same text. Within one environment, mainBaseUrl through
	 * utilsBaseUrl therefore come out identical, and mobileBaseUrl differs from them only in its
	 * host prefix.
	 */
	private static final String DOMAIN_SUFFIX_A = ".moneyapp.example";
	private static final String DOMAIN_SUFFIX_B = ".moneyapp.example";
	private static final String DOMAIN_SUFFIX_C = ".moneyapp.example";
	private static final String DOMAIN_SUFFIX_D = ".moneyapp.example";
	private static final String DOMAIN_SUFFIX_E = ".moneyapp.example";
	private static final String DOMAIN_SUFFIX_F = ".moneyapp.example";
	private static final String DOMAIN_SUFFIX_G = ".moneyapp.example";
	private static final String DOMAIN_SUFFIX_H = ".moneyapp.example";

	/**
	 * Each prefix ends without a dot and each suffix begins with one, so plain concatenation such
	 * as WWW_HOST + DOMAIN_SUFFIX_A yields a complete scheme-plus-host base with no trailing
	 * slash.
	 */
	private static final String UNSTABLE_HOST = "https://unstable";
	private static final String STAGING_HOST = "https://staging";
	private static final String QA_HOST = "https://qa";
	private static final String WWW_HOST = "https://www";

	/**
	 * These prefixes are used only for mobileBaseUrl, and always with DOMAIN_SUFFIX_A.
	 */
	private static final String UNSTABLE_MOBILE_HOST = "https://unstable-m";
	private static final String STAGING_MOBILE_HOST = "https://staging-m";
	private static final String QA_MOBILE_HOST = "https://qa-m";
	private static final String MOBILE_HOST = "https://m";

	/**
	 * These are the only values the static initializer tests for. Any other value matches no
	 * branch, so every base stays "" and each URL method returns just its path.
	 */
	public static final int ENV_UNSTABLE = 0;
	public static final int ENV_QA = 1;
	public static final int ENV_STAGING = 2;
	public static final int ENV_WWW = 3;

	/**
	 * It is declared before the static block, so its initializer has already run when the block
	 * reads it.
	 */
	public static int currentEnvironment = ENV_WWW;

	/**
	 * These fields are public and non-final, so reassigning one takes effect for every URL built
	 * from it afterwards. Each starts as "" until the static block sets it.
	 */
	public static String mainBaseUrl = "";
	public static String accountBaseUrl = "";
	public static String paymentBaseUrl = "";
	public static String productBaseUrl = "";
	public static String bizBaseUrl = "";
	public static String bizAccountBaseUrl = "";
	public static String leftswiftBaseUrl = "";
	public static String utilsBaseUrl = "";
	public static String mobileBaseUrl = "";

	static {
		// The four branches are identical except for the host prefixes. A new base URL must be
		// added to every branch, or it stays "" in the environments that lack it.
		if (currentEnvironment == ENV_UNSTABLE) {
			mainBaseUrl = UNSTABLE_HOST + DOMAIN_SUFFIX_A;
			accountBaseUrl = UNSTABLE_HOST + DOMAIN_SUFFIX_B;
			paymentBaseUrl = UNSTABLE_HOST + DOMAIN_SUFFIX_C;
			productBaseUrl = UNSTABLE_HOST + DOMAIN_SUFFIX_D;
			bizBaseUrl = UNSTABLE_HOST + DOMAIN_SUFFIX_E;
			bizAccountBaseUrl = UNSTABLE_HOST + DOMAIN_SUFFIX_F;
			leftswiftBaseUrl = UNSTABLE_HOST + DOMAIN_SUFFIX_G;
			utilsBaseUrl = UNSTABLE_HOST + DOMAIN_SUFFIX_H;
			mobileBaseUrl = UNSTABLE_MOBILE_HOST + DOMAIN_SUFFIX_A;
		} else if (currentEnvironment == ENV_QA) {
			mainBaseUrl = QA_HOST + DOMAIN_SUFFIX_A;
			accountBaseUrl = QA_HOST + DOMAIN_SUFFIX_B;
			paymentBaseUrl = QA_HOST + DOMAIN_SUFFIX_C;
			productBaseUrl = QA_HOST + DOMAIN_SUFFIX_D;
			bizBaseUrl = QA_HOST + DOMAIN_SUFFIX_E;
			bizAccountBaseUrl = QA_HOST + DOMAIN_SUFFIX_F;
			leftswiftBaseUrl = QA_HOST + DOMAIN_SUFFIX_G;
			utilsBaseUrl = QA_HOST + DOMAIN_SUFFIX_H;
			mobileBaseUrl = QA_MOBILE_HOST + DOMAIN_SUFFIX_A;
		} else if (currentEnvironment == ENV_STAGING) {
			mainBaseUrl = STAGING_HOST + DOMAIN_SUFFIX_A;
			accountBaseUrl = STAGING_HOST + DOMAIN_SUFFIX_B;
			paymentBaseUrl = STAGING_HOST + DOMAIN_SUFFIX_C;
			productBaseUrl = STAGING_HOST + DOMAIN_SUFFIX_D;
			bizBaseUrl = STAGING_HOST + DOMAIN_SUFFIX_E;
			bizAccountBaseUrl = STAGING_HOST + DOMAIN_SUFFIX_F;
			leftswiftBaseUrl = STAGING_HOST + DOMAIN_SUFFIX_G;
			utilsBaseUrl = STAGING_HOST + DOMAIN_SUFFIX_H;
			mobileBaseUrl = STAGING_MOBILE_HOST + DOMAIN_SUFFIX_A;
		} else if (currentEnvironment == ENV_WWW) {
			mainBaseUrl = WWW_HOST + DOMAIN_SUFFIX_A;
			accountBaseUrl = WWW_HOST + DOMAIN_SUFFIX_B;
			paymentBaseUrl = WWW_HOST + DOMAIN_SUFFIX_C;
			productBaseUrl = WWW_HOST + DOMAIN_SUFFIX_D;
			bizBaseUrl = WWW_HOST + DOMAIN_SUFFIX_E;
			bizAccountBaseUrl = WWW_HOST + DOMAIN_SUFFIX_F;
			leftswiftBaseUrl = WWW_HOST + DOMAIN_SUFFIX_G;
			utilsBaseUrl = WWW_HOST + DOMAIN_SUFFIX_H;
			mobileBaseUrl = MOBILE_HOST + DOMAIN_SUFFIX_A;
		}
	}

	public ApiEndpoints(Context context) {}

	/**
	 * Formats the current time to the millisecond as 17 digits (yyyyMMddHHmmssSSS) and appends
	 * three random decimal digits, giving 20 characters. Two calls in the same millisecond share
	 * the first 17 characters and differ only if their random tails differ.
	 */
	public static String generateRequestId() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
		Date curDate = new Date(System.currentTimeMillis());
		String requestId = formatter.format(curDate);
		Random random = new Random();
		// Each nextInt(10) yields 0 to 9, so every pass appends exactly one character.
		for (int i = 0; i < 3; i++) {
			requestId += random.nextInt(10);
		}
		return requestId;
	}

	/**
	 * The phone number and request id are concatenated into the query exactly as given, with no
	 * encoding. The id travels in the token parameter and can come from generateRequestId.
	 */
	public static String quickSignupOtpUrl(String cellphone, String requestId) {
		return mainBaseUrl + "/user/signup/quick/otp?cellphone=" + cellphone + "&token=" + requestId;
	}

	public static String passwordResetOtpUrl() {
		return mainBaseUrl + "/user/password/reset/otp";
	}

	/**
	 * As in every JSON builder here, a JSONException is printed and swallowed, and the object is
	 * still returned, holding only the keys put before the failure.
	 */
	public static JSONObject resetTokenJson(String resetToken) {
		JSONObject json = new JSONObject();
		try {
			json.put("resetToken", resetToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static String cardsOtpUrl(String cellphone) {
		return accountBaseUrl + "/account/cards/otp?cellphone=" + cellphone;
	}

	public static String quickSignupUrl() {
		return mainBaseUrl + "/user/signup/quick";
	}

	/**
	 * The user name becomes the last path segment, inserted exactly as given.
	 */
	public static String signinSaltUrl(String userName) {
		return mainBaseUrl + "/user/signin/salt/" + userName;
	}

	/**
	 * The userName argument is sent under the key "cellphone", and acceptTos is sent as a JSON
	 * number.
	 */
	public static JSONObject quickSignupJson(String userName, String password, String smsCode, int acceptTos, String captcha, String captchaToken) {
		JSONObject json = new JSONObject();
		try {
			json.put("cellphone", userName);
			json.put("password", password);
			json.put("smsCode", smsCode);
			json.put("acceptTos", acceptTos);
			json.put("captcha", captcha);
			json.put("captchaToken", captchaToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Produces the same keys as quickSignupJson, plus refereePhone.
	 */
	public static JSONObject quickSignupWithRefereeJson(String cellphone, String password, String smsCode, int acceptTos, String captcha, String captchaToken, String refereePhone) {
		JSONObject json = new JSONObject();
		try {
			json.put("cellphone", cellphone);
			json.put("password", password);
			json.put("smsCode", smsCode);
			json.put("acceptTos", acceptTos);
			json.put("captcha", captcha);
			json.put("captchaToken", captchaToken);
			json.put("refereePhone", refereePhone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * This path ends with a slash, unlike gestureSigninUrl.
	 */
	public static String signinUrl() {
		return mainBaseUrl + "/user/signin/";
	}

	/**
	 * userName is a long, so it is written as a JSON number, whereas gestureSigninJson sends it as
	 * a quoted string.
	 */
	public static JSONObject signinJson(long userName, String password) {
		JSONObject json = new JSONObject();
		try {
			json.put("userName", userName);
			json.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static String gestureSigninUrl() {
		return mainBaseUrl + "/user/signin/gesture";
	}

	/**
	 * The password argument is stored under the key "gesture", not "password".
	 */
	public static JSONObject gestureSigninJson(String userName, String password) {
		JSONObject json = new JSONObject();
		try {
			json.put("userName", userName);
			json.put("gesture", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static String gesturePasswordUrl() {
		return mainBaseUrl + "/user/password/gesture";
	}

	public static JSONObject gestureJson(String gesture) {
		JSONObject json = new JSONObject();
		try {
			json.put("gesture", gesture);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static String resetTokenUrl() {
		return mainBaseUrl + "/user/password/reset/token";
	}

	public static JSONObject loginIdJson(String loginId) {
		JSONObject json = new JSONObject();
		try {
			json.put("loginId", loginId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static String resetOtpValidateUrl() {
		return mainBaseUrl + "/user/password/reset/otp/validate";
	}

	/**
	 * userPasswordCheckUrl returns this same URL.
	 */
	public static String userPasswordValidateUrl() {
		return mainBaseUrl + "/user/password/validate";
	}

	public static String accountPasswordValidateUrl() {
		return accountBaseUrl + "/account/password/validate";
	}

	public static JSONObject resetValidateJson(String smsCode, String resetToken) {
		JSONObject json = new JSONObject();
		try {
			json.put("smsCode", smsCode);
			json.put("resetToken", resetToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static String userPasswordCheckUrl() {
		return mainBaseUrl + "/user/password/validate";
	}

	public static String accountAuthUrl() {
		return accountBaseUrl + "/account/auth";
	}

	public static JSONObject cellphoneSmsJson(String cellphone, String smsCode) {
		JSONObject json = new JSONObject();
		try {
			json.put("cellphone", cellphone);
			json.put("smsCode", smsCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static JSONObject cellphoneJson(String cellphone) {
		JSONObject json = new JSONObject();
		try {
			json.put("cellphone", cellphone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static JSONObject smsCodeJson(String smsCode) {
		JSONObject json = new JSONObject();
		try {
			json.put("smsCode", smsCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static JSONObject oldPasswordJson(String password) {
		JSONObject json = new JSONObject();
		try {
			json.put("oldPassword", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Produces the same body as oldPasswordJson.
	 */
	public static JSONObject oldPasswordCheckJson(String password) {
		JSONObject json = new JSONObject();
		try {
			json.put("oldPassword", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * acceptTos is the boolean true here. The bind-card builders send the number 1 and the payment
	 * builders send the string "true", so each body carries its own JSON type for that key. The
	 * amount goes under "totalAmount".
	 */
	public static JSONObject purchaseJson(String tradePassword, String amount, String smsCode) {
		JSONObject json = new JSONObject();
		try {
			json.put("totalAmount", amount);
			json.put("password", tradePassword);
			json.put("smsCode", smsCode);
			json.put("acceptTos", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static JSONObject bankNoJson(String bankNo) {
		JSONObject json = new JSONObject();
		try {
			json.put("bankNo", bankNo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static JSONObject realNameJson(String name, String idNo) {
		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
			json.put("idNo", idNo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static String resetPasswordUrl() {
		return mainBaseUrl + "/user/password/reset";
	}

	public static String accountPasswordUrl() {
		return accountBaseUrl + "/account/password";
	}

	public static String userPasswordUrl() {
		return mainBaseUrl + "/user/password";
	}

	public static String userUrl() {
		return mainBaseUrl + "/user";
	}

	/**
	 * The four codes are sent as JSON numbers, and the province and city as strings.
	 */
	public static JSONObject profileJson(int marriageCode, int genderCode, int eduCode, int jobCode, String regionProvince, String regionCity) {
		JSONObject json = new JSONObject();
		try {
			json.put("marriage", marriageCode);
			json.put("gender", genderCode);
			json.put("education", eduCode);
			json.put("profession", jobCode);
			json.put("province", regionProvince);
			json.put("city", regionCity);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The one password argument fills both password and confirmPassword, so the two always match.
	 * passwordJson does the same without a reset token.
	 */
	public static JSONObject resetPasswordJson(String password, String resetToken) {
		JSONObject json = new JSONObject();
		try {
			json.put("password", password);
			json.put("confirmPassword", password);
			json.put("resetToken", resetToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static String bankCardBinsUrl() {
		return paymentBaseUrl + "/payments/banks/cardbins";
	}

	public static String banksUrl() {
		return paymentBaseUrl + "/payments/banks";
	}

	public static String accountCardsUrl() {
		return accountBaseUrl + "/account/cards";
	}

	public static JSONObject bindCardJson(String merchantId, String requestId, String cardNo, String bankNo, String cellphone, String smsCode) {
		JSONObject json = new JSONObject();
		try {
			json.put("cardNo", cardNo);
			json.put("bankNo", bankNo);
			json.put("cellphone", cellphone);
			json.put("smsCode", smsCode);
			json.put("acceptTos", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Produces the bindCardJson keys plus holderName and idNo, with acceptTos fixed at 1.
	 */
	public static JSONObject bindCardWithHolderJson(String holderName, String idNo, String cardNo, String bankNo, String cellphone, String smsCode) {
		JSONObject json = new JSONObject();
		try {
			json.put("holderName", holderName);
			json.put("idNo", idNo);
			json.put("cardNo", cardNo);
			json.put("bankNo", bankNo);
			json.put("cellphone", cellphone);
			json.put("smsCode", smsCode);
			json.put("acceptTos", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Returns Products URL
	 */
	public static String productsUrl() {
		return productBaseUrl + "/products";
	}

	/**
	 * Returns Product's URL
	 */
	public static String productUrl(String id) {
		return productBaseUrl + "/products/" + id;
	}

	/**
	 * Returns deposit URL
	 */
	public static String depositUrl() {
		return accountBaseUrl + "/account/deposit";
	}

	/**
	 * bankDetailUrl builds the same URL. bankNo goes into the query as given.
	 */
	public static String bankByNoUrl(String bankNo) {
		return paymentBaseUrl + "/payments/banks?bankNo=" + bankNo;
	}

	/**
	 * Returns withdraw URL
	 */
	public static String withdrawUrl() {
		return accountBaseUrl + "/account/withdraw";
	}

	public static String bizOrdersUrl() {
		return bizBaseUrl + "/biz/orders";
	}

	/**
	 * orderTradeConfirmUrl returns this same URL.
	 */
	public static String orderTradeUrl(String orderId) {
		return bizBaseUrl + "/biz/orders/" + orderId + "/trade";
	}

	public static JSONObject orderJson(String id, String amount) {
		JSONObject json = new JSONObject();
		try {
			json.put("productId", id);
			json.put("amount", amount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static String orderTradeConfirmUrl(String orderId) {
		return bizBaseUrl + "/biz/orders/" + orderId + "/trade";
	}

	public static String orderDetailUrl(String orderId) {
		return bizBaseUrl + "/biz/orders/" + orderId;
	}

	public static String tradesPayUrl() {
		return accountBaseUrl + "/trades/pay";
	}

	/**
	 * Builds a payment body whose items array has one entry per funding source, in a fixed order:
	 * balance (assetType "1"), fund ("0"), coupon ("4"), then assetType "3", which also carries
	 * rpId as assetId. Example: balance "50.0", fund "0.0", coupon "" and rpAmount "" give items =
	 * [{assetType "1", amount "50.0"}].
	 */
	public static JSONObject payItemsJson(String orderId, String password, String balanceAmount, String fundAmount, String couponAmount, String rpAmount, String rpId) {
		JSONObject json = new JSONObject();
		try {
			json.put("tradeSerialNo", orderId);
			json.put("password", password);
			json.put("acceptTos", "true");

			JSONArray items = new JSONArray();

			// checks for balance amount
			if (!"0.0".equalsIgnoreCase(balanceAmount)) {
				JSONObject balanceJson = new JSONObject();
				balanceJson.put("assetType", "1");
				balanceJson.put("amount", balanceAmount);
				items.put(balanceJson);
			}
			// checks for fund amount
			if (!"0.0".equalsIgnoreCase(fundAmount)) {
				JSONObject fundJson = new JSONObject();
				fundJson.put("assetType", "0");
				fundJson.put("amount", fundAmount);
				items.put(fundJson);
			}
			//checks for coupon amount
			if (!SystemUtils.isNullOrEmpty(couponAmount)) {
				JSONObject couponJson = new JSONObject();
				couponJson.put("assetType", "4");
				couponJson.put("amount", couponAmount);
				items.put(couponJson);
			}
			if(!SystemUtils.isNullOrEmpty(rpAmount)) {
				JSONObject rpJson = new JSONObject();
				rpJson.put("assetType", "3");
				rpJson.put("amount", rpAmount);
				rpJson.put("assetId", rpId);
				items.put(rpJson);
			}

			// "items" is always present and is an empty array when all four tests skip.
			json.put("items", items);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Always sends exactly one item of assetType "3", whatever rpAmount holds.
	 */
	public static JSONObject smsPayJson(String smsCode, String orderId, String password, String rpId, String rpAmount) {
		JSONObject json = new JSONObject();
		try {
			json.put("tradeSerialNo", orderId);
			json.put("password", password);
			json.put("smsCode", smsCode);
			json.put("acceptTos", "true");

			JSONArray items = new JSONArray();

			JSONObject item = new JSONObject();
			item.put("assetType", "3");
			item.put("assetId", rpId);
			item.put("amount", rpAmount);
			items.put(item);

			json.put("items", items);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static String provincesUrl() {
		return paymentBaseUrl + "/payments/banks/provinces";
	}

	/**
	 * Returns Products URL
	 */
	public static String productsPageUrl() {
		// A fixed pageSize of 1000 fetches the list in one request.
		return productBaseUrl + "/products?pageSize=1000";
	}

	/**
	 * Returns Account URL
	 */
	public static String accountUrl() {
		return accountBaseUrl + "/account";
	}

	public static String shareUrl() {
		return bizAccountBaseUrl + "/biz/accounts/share";
	}
	
	public static String shareListUrl() {
		// Asks for page 1 of up to 1000 entries ordered by created_at with asc=false.
		return bizAccountBaseUrl + "/biz/accounts/share?page=1&pageSize=1000&sort=created_at&asc=false";
	}
	
	/**
	 * All three ints are written in decimal with no range check, so zero or negative values reach
	 * the query unchanged.
	 */
	public static String shareFilterUrl(int productId, int pageSize, int page) {
		return bizAccountBaseUrl + "/biz/accounts/share?productId=" + productId + "&pageSize=" + pageSize + "&page=" + page;
	}
	
	/**
	 * The page size is fixed at 10, and pageNumber is passed through as given.
	 */
	public static String journalUrl(int pageNumber) {
		return accountBaseUrl + "/trades/jour?page=" + pageNumber + "&pageSize=10";
	}

	public static String cellphoneOtpUrl() {
		return mainBaseUrl + "/user/cellphone/otp";
	}

	public static String newCellphoneOtpUrl() {
		return mainBaseUrl + "/user/cellphone/otp/new";
	}

	public static String cellphoneOtpValidateUrl() {
		return mainBaseUrl + "/user/cellphone/otp/validate";
	}

	public static String cellphoneUrl() {
		return mainBaseUrl + "/user/cellphone";
	}

	public static JSONObject resetPasswordValidateJson(String cardNo, String idNo, String smsCode) {
		JSONObject json = new JSONObject();
		try {
			json.put("cardNo", cardNo);
			json.put("idNo", idNo);
			json.put("smsCode", smsCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static JSONObject passwordJson(String password) {
		JSONObject json = new JSONObject();
		try {
			json.put("password", password);
			json.put("confirmPassword", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static String resetPasswordValidateUrl() {
		return accountBaseUrl + "/account/password/reset/validate";
	}

	public static String accountResetPasswordUrl() {
		return accountBaseUrl + "/account/password/reset";
	}

	public static String accountResetOtpUrl() {
		return accountBaseUrl + "/account/password/reset/otp";
	}

	/**
	 * Returns the same URL as orderDetailUrl.
	 */
	public static String orderInfoUrl(String orderId) {
		return bizBaseUrl + "/biz/orders/" + orderId;
	}

	public static String ordersUrl() {
		return accountBaseUrl + "/orders";
	}

	public static String productTradesUrl(String prodCodeId) {
		// Requests up to 500 trades in one page for the given product id.
		return bizBaseUrl + "/biz/orders/productTrades?productId=" + prodCodeId + "&pageSize=500";
	}

	public static String signupValidateUrl(String userName) {
		return mainBaseUrl + "/user/signup/validate?username=" + userName;
	}

	public static String payOtpUrl() {
		return mainBaseUrl + "/account/pay/otp";
	}

	public static String bankDetailUrl(String bankNo) {
		return paymentBaseUrl + "/payments/banks?bankNo=" + bankNo;
	}

	public static String newbieProductsUrl() {
		return productBaseUrl + "/products?tag=newbie";
	}

	public static String leftswiftIndexUrl() {
		return leftswiftBaseUrl + "/leftswift/index.html";
	}
	
	public static String insuranceUrl() {
		// The mobile URLs point at routes after '#' on mobileBaseUrl. This one and aboutUsUrl put
		// '#' straight after the host, while the others insert "/#".
		return mobileBaseUrl + "#/insurance/android";
	}
	
	public static String aboutUsUrl() {
		return mobileBaseUrl + "#/aboutUs/android";
	}
	public static String registerAgreeUrl() {
		return mobileBaseUrl + "/#/registerAgree/android";
	}
	public static String weiboUrl() {
		return "http://weibo.com/p/1000000000000000/home?from=page_100606&mod=TAB&is_all=1#place";
	}
	public static String entrustAgreeUrl() {
		return mobileBaseUrl + "/#/entrustAgree/android";
	}
	
	public static String latestAppUrl() {
		// This is the only URL built on utilsBaseUrl.
		return utilsBaseUrl+"/utils/apps/dlc/latest";
	}
	
	public static String couponsUrl() {
		return accountBaseUrl+"/account/coupons";
	}
	
	public static String couponsByProductUrl(String prodCodeId) {
		return accountBaseUrl + "/account/coupons?prodCodeId=" + prodCodeId;
	}	
	
	public static String orderCouponUrl(String orderId) {
		return accountBaseUrl + "/biz/orders/coupons/" + orderId;
	}	
	
	public static String couponUrl(String couponId) {
		return accountBaseUrl+"/account/coupons/"+couponId;
	}
	
	public static String emailOtpUrl() {
		return accountBaseUrl+"/user/email/otp";
	}
	
	public static JSONObject emailJson(String email) {
		JSONObject json = new JSONObject();
		try {
			json.put("email", email);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public static String emailUrl() {
		return accountBaseUrl+"/user/email";		
	}	

	public static JSONObject emailOtpJson(String email, String otpCode) {
		JSONObject json = new JSONObject();
		try {
			json.put("email", email);
			json.put("otpCode", otpCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}	
	
	public static String userAccountUrl() {
		return accountBaseUrl + "/user";
	}
	
	public static String captchaUrl() {
		return accountBaseUrl + "/user/captcha";
	}

	/**
	 * Carries the same value and token in the query that captchaJson carries in a body for
	 * captchaValidateUrl.
	 */
	public static String captchaValidateQueryUrl(String captcha, String token) {
		return accountBaseUrl + "/user/captcha/validate?value=" + captcha +"&token=" + token;
	}

	public static String captchaValidateUrl() {
		return accountBaseUrl + "/user/captcha/validate";
	}

	public static JSONObject captchaJson(String captcha, String token) {
		JSONObject json = new JSONObject();
		try {
			json.put("value", captcha);
			json.put("token", token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static String pointsJournalUrl() {
		return mainBaseUrl+"/account/points/jour?pageSize=500";
	}
	
	public static String articleInfoUrl() {
		return mobileBaseUrl+"/#/articleList/1,2/android";
	}
	
	public static String articleNewsUrl() {
		return mobileBaseUrl+"/#/articleList/0/android";		
	}
	
	public static String bulletinNoticeUrl() {		
		// type=0 here, type=1,2 in bulletinUrl12, and type=3 in bulletinType3Url, which alone uses
		// mobileBaseUrl.
		return accountBaseUrl+"/utils/bulletin?type=0&page=1&pageSize=100";
	}
	
	public static String bulletinUrl12() {		
		return accountBaseUrl+"/utils/bulletin?type=1,2&page=1&pageSize=100";
	}
	public static String bulletinType3Url() {		
		return mobileBaseUrl+"/utils/bulletin?type=3";
	}
	
	public static String payOtpValidateUrl(String smsCode) {
		// The SMS code is sent in the query rather than in a JSON body.
		return accountBaseUrl + "/account/pay/otp/validate?smsCode=" + smsCode;
	}

	public static String referUrl() {
		return accountBaseUrl + "/user/refer";
	}
	
	public static String pointsUrl() {
		return accountBaseUrl +"/account/points?type=1,2";
	}
	
	public static String couponsCategoryUrl() {
		// Fixes categoryId=2 with a page of 1000. couponsForAmountUrl adds the product id and
		// amount to the same query.
		return accountBaseUrl + "/account/coupons?categoryId=2&pageSize=1000";
	}

	public static String couponsForAmountUrl(String productId, String amount) {
		return accountBaseUrl + "/account/coupons?categoryId=2&pageSize=1000&prodCodeId=" + productId + "&amount=" + amount;
	}

	public static String depositOtpUrl() {
		return mainBaseUrl + "/account/deposit/otp";
	}

	public static String withdrawOtpUrl() {
		return mainBaseUrl + "/account/withdraw/otp";
	}
}
