/*
 * Robolectric tests that drive the account and security screens as a signed-in user, with server
 * state arranged directly through http calls wherever a step is not itself under test. Each test
 * creates a new user with its own phone number and walks from screen to screen by building the
 * activity the previous one started (next). It checks both the shown text and the server's
 * answers, e.g. tradeCheck after a trade password change. Replies arrive asynchronously, so checks
 * poll with waitFor, and codes are read from server.lastOtp because the screens only say that a
 * code was sent.
 */
package com.raltavel.natives.aim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltavel.natives.aim.activity.*;
import com.raltavel.natives.aim.server.StubServer;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.PasswordWrapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 13: the account and security screens, as a signed-in user uses them, against the stand-in server. */
public class AccountJobsTest extends AppTest {

	/**
	 * Eight characters mixing letters and digits, so it passes InputValidator.isValidPassword.
	 */
	static final String PWD = "abc12345";
	/**
	 * Eighteen characters, the 17-digits-plus-check form that isValidIdNumber accepts.
	 */
	static final String ID = "110105199003074317";
	/**
	 * Its last four digits, 7890, are what the screens show as 尾号7890.
	 */
	static final String CARD = "6222021234567890";

	/** Real name and a bound ICBC card for the signed-in user, straight on the server. */
	static void verifyAndBind(String phone) throws Exception {
		http("POST", ApiEndpoints.accountAuthUrl(), ApiEndpoints.realNameJson("张三", ID));
		// The card code is read from the server's reply, so binding here goes through no screen.
		String otp = http("GET", ApiEndpoints.cardsOtpUrl(phone), null).getJSONObject("data").getString("otp");
		http("POST", ApiEndpoints.accountCardsUrl(), ApiEndpoints.bindCardJson("", "r", CARD, "ICBC", phone, otp));
	}

	static String salted(String phone, String pwd) throws Exception {
		// Computes the same salted digest the app sends, using the user's salt fetched from the
		// server, so server checks can be made without a screen.
		return PasswordWrapper.hashPasswordPlain(pwd, http("GET", ApiEndpoints.signinSaltUrl(phone), null).getJSONObject("data").getString("salt"));
	}

	/** The trade password check that paying goes through. */
	static int tradeCheck(String phone, String pwd) throws Exception {
		// Returns the reply's error code; the tests treat 0 as accepted and any other value as
		// refused.
		return http("POST", ApiEndpoints.accountPasswordValidateUrl(), ApiEndpoints.oldPasswordJson(salted(phone, pwd))).getInt("error");
	}

	/** The account overview, loaded. */
	AimMyAccountActivity overview() {
		AimMyAccountActivity acc = start(AimMyAccountActivity.class);
		// Both texts being non-empty means the email label and the real-name part have both been
		// filled in.
		waitFor("overview", () -> text(acc, R.id.tv_bind_email_desc).length() > 0 && text(acc, R.id.tv_id_verify_name).length() > 0);
		return acc;
	}

	/** The screen that from started last, built and shown. */
	<T extends Activity> T next(Activity from, Class<T> type) {
		// started(from, type) gives the intent that from fired for that screen; setup() takes the
		// new activity through create, start and resume.
		return Robolectric.buildActivity(type, started(from, type)).setup().get();
	}

	/** J19, J9, §3.3: the balance page without a card sends the user through verification and binding, then back to a balance with recharge and withdraw. */
	@Test
	public void balanceAddCardVerifiesThenBindsAndReturnsToBalance() throws Exception {
		newUser("13900010001", PWD);
		aimAccountBalance balance = start(aimAccountBalance.class);
		waitFor("balance", () -> "0.00".equals(text(balance, R.id.available)));
		assertEquals(View.VISIBLE, balance.findViewById(R.id.noCard).getVisibility());
		while (shadowOf(balance).getNextStartedActivity() != null) ;
		click(balance, R.id.button_recharge);
		click(balance, R.id.button_withdraw);
		assertEquals(null, shadowOf(balance).getNextStartedActivity());
		click(balance, R.id.goToCard);

		AimIDVerifyActivity verify = next(balance, AimIDVerifyActivity.class);
		type(verify, R.id.cet_name, "张三");
		type(verify, R.id.cet_id_num, ID);
		click(verify, R.id.btn_id_verify);
		// The screen finishing shows the server accepted the identity.
		waitFor("verified", verify::isFinishing);
		assertEquals(verify.getString(R.string.aim_idverify_ok), toast());

		AimBindBankActivity bind = next(verify, AimBindBankActivity.class);
		ListView banks = (ListView) bind.findViewById(R.id.lv_bind_bank_list);
		// The bank list loads asynchronously; five entries are expected from the server.
		waitFor("bank list", () -> banks.getAdapter().getCount() == 5);
		type(bind, R.id.cet_bind_card_no, CARD);
		// Typing the card number alone must fill in the bank name.
		waitFor("bank from card number", () -> "工商银行".equals(text(bind, R.id.tv_bind_bank_name)));
		type(bind, R.id.cet_bind_cellphone, "13900010001");
		click(bind, R.id.btn_bind_bank);
		Dialog otp = ShadowDialog.getLatestDialog();
		otp.findViewById(R.id.tv_send_otp).performClick();
		waitFor("card otp", () -> server.lastOtp() != null && "验证码已发送".equals(toast()));
		((TextView) otp.findViewById(R.id.cet_verify_code)).setText(server.lastOtp());
		otp.findViewById(R.id.tv_otp_ok).performClick();
		waitFor("bound", bind::isFinishing);
		// RESULT_OK is what lets the balance page come back showing the card.
		assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());

		aimAccountBalance again = next(bind, aimAccountBalance.class);
		assertEquals(View.GONE, again.findViewById(R.id.noCard).getVisibility());
		waitFor("balance again", () -> "0.00".equals(text(again, R.id.available)));
		click(again, R.id.button_recharge);
		Intent recharge = started(again, aimAccountRecharge.class);
		// The recharge screen is handed the bound card's bank code and card number.
		assertEquals("ICBC", recharge.getStringExtra("bankNo"));
		assertEquals(CARD, recharge.getStringExtra("cardNo"));
	}

	/** J8: the overview shows the masked phone, the real name, the card's bank and last digits, and refuses what is done already. */
	@Test
	public void overviewShowsNameCardAndRefusesWhatIsDone() throws Exception {
		newUser("13900010002", PWD);
		verifyAndBind("13900010002");
		AimMyAccountActivity acc = overview();
		// The phone is masked as the first three digits, four stars and the last four.
		assertEquals("139****0002", text(acc, R.id.tv_phone_num));
		assertEquals("张三", text(acc, R.id.tv_id_verify_name));
		assertEquals("工商银行", text(acc, R.id.tv_drawer_bankname));
		assertEquals("尾号7890", text(acc, R.id.tv_drawer_tailnum));
		assertEquals("绑定邮箱", text(acc, R.id.tv_bind_email_desc));
		click(acc, R.id.rl_id_verify);
		assertEquals(acc.getString(R.string.aim_idverify_already), toast());
		click(acc, R.id.rl_bind_bank);
		assertEquals(acc.getString(R.string.aim_bindbank_already), toast());
	}

	/** J20: the card page shows the card, its bank and single limit, and calls customer service. */
	@Test
	public void cardPageShowsLimitAndCallsService() throws Exception {
		newUser("13900010003", PWD);
		overview();
		aimMyBankCardAcitivity none = start(aimMyBankCardAcitivity.class);
		assertEquals(View.VISIBLE, none.findViewById(R.id.noCard).getVisibility());
		click(none, R.id.add);
		// Without a card, adding one goes to identity verification first, marked by the string
		// extra addCard.
		assertEquals("true", started(none, AimIDVerifyActivity.class).getStringExtra("addCard"));
		verifyAndBind("13900010003");
		overview();
		aimMyBankCardAcitivity card = start(aimMyBankCardAcitivity.class);
		assertEquals(CARD, text(card, R.id.cardNo));
		assertEquals("工商银行", text(card, R.id.bankName));
		// 5万 is the form SystemUtils.formatAmountWan gives for 50000.
		waitFor("limit", () -> "5万".equals(text(card, R.id.LimitOut)));
		click(card, R.id.tv_customer);
		Intent call = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + card.getString(R.string.aim_common_service_number), call.getDataString());
	}

	/** J10: the profile's spinners come from the arrays and the server; what is saved reads back. */
	@Test
	public void profileIsSavedAndReadBack() throws Exception {
		newUser("13900010004", PWD);
		AimAccountInfoActivity info = start(AimAccountInfoActivity.class);
		Spinner province = (Spinner) info.findViewById(R.id.spinnerA);
		// First the five provinces, then the loading dialog closing, so the profile reply has been
		// applied before any selection is made.
		waitFor("provinces", () -> province.getAdapter() != null && province.getAdapter().getCount() == 5);
		waitFor("profile", () -> !ShadowDialog.getLatestDialog().isShowing());
		Spinner city = (Spinner) info.findViewById(R.id.spinnerC);
		// Province index 2 has three cities; the saved choices read back below as 广东省, 深圳市, 已婚 and
		// 本科.
		province.setSelection(2);
		waitFor("cities", () -> city.getAdapter() != null && city.getAdapter().getCount() == 3);
		city.setSelection(1);
		((Spinner) info.findViewById(R.id.spinnerM)).setSelection(2);
		((Spinner) info.findViewById(R.id.spinnerE)).setSelection(3);
		click(info, R.id.button_account);
		waitForToast("更新成功");
		started(info, AimMainActivity.class);

		// as on a phone, the first frame shows the provinces before the profile reply comes back
		StubServer provinces = StubServer.start();
		// Provinces now come from this second server, so holding the first server back does not
		// delay them.
		ApiEndpoints.paymentBaseUrl = provinces.baseUrl();
		AimAccountInfoActivity again = profileAfterProvinces();
		Spinner city2 = (Spinner) again.findViewById(R.id.spinnerC);
		waitFor("read back", () -> "深圳市".equals(String.valueOf(city2.getSelectedItem())));
		assertEquals("广东省", ((Spinner) again.findViewById(R.id.spinnerA)).getSelectedItem());
		assertEquals("已婚", ((Spinner) again.findViewById(R.id.spinnerM)).getSelectedItem().toString());
		assertEquals("本科", ((Spinner) again.findViewById(R.id.spinnerE)).getSelectedItem().toString());

		// saved in the first province: picking another one afterwards shows that one's cities
		http("POST", ApiEndpoints.userUrl(), ApiEndpoints.profileJson(0, 0, 0, 0, "北京市", "北京市"));
		// The profile now saved on the server is in the first province, 北京市.
		AimAccountInfoActivity first = profileAfterProvinces();
		waitFor("profile", () -> !ShadowDialog.getLatestDialog().isShowing());
		// Stopped only after the profile is applied, once the province list is already loaded.
		provinces.stop();
		Spinner city3 = (Spinner) first.findViewById(R.id.spinnerC);
		((Spinner) first.findViewById(R.id.spinnerA)).setSelection(2, false); // one callback, as a tap gives
		// The city list must follow the newly picked province.
		waitFor("cities", () -> city3.getAdapter().getCount() == 3);
	}

	/** Opens the profile screen with the profile reply held back until the provinces show. */
	private AimAccountInfoActivity profileAfterProvinces() {
		AimAccountInfoActivity info;
		// Holding the server's monitor while the screen starts and the main looper idles 100 ms is
		// what keeps the profile reply back until the provinces are in the spinner; the reply can
		// come once the block is left.
		synchronized (server) {
			info = start(AimAccountInfoActivity.class);
			Spinner province = (Spinner) info.findViewById(R.id.spinnerA);
			waitFor("provinces", () -> province.getAdapter() != null);
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		return info;
	}

	/** J11: the login password is changed with the old one, and the new one signs in. */
	@Test
	public void loginPasswordChangeThenSignInWithNewOne() throws Exception {
		newUser("13900010005", PWD);
		AimMyAccountActivity acc = overview();
		click(acc, R.id.rl_loginPass);
		aimAccountResetPass change = next(acc, aimAccountResetPass.class);
		type(change, R.id.cet_reset_psw, PWD);
		type(change, R.id.cet_reset_pswc, "xyz98765");
		click(change, R.id.btn_change_psw);
		waitFor("changed", change::isFinishing);
		assertEquals(change.getString(R.string.aim_change_psw_ok), toast());
		// Clears the signed-in flag so the next signIn starts from signed out.
		CommonData.loginStatus = 0;
		signIn("13900010005", "xyz98765");
	}

	/** The trade-password page of the overview (aimResetTradeMain). */
	aimResetTradeMain tradeMain(String phone) {
		AimMyAccountActivity acc = overview();
		click(acc, R.id.rl_TPass);
		aimResetTradeMain main = next(acc, aimResetTradeMain.class);
		// For 13900010006 the expected text contains 139****0006.
		assertTrue(text(main, R.id.iv_bind_phone).contains(phone.substring(0, 3) + "****" + phone.substring(7)));
		return main;
	}

	/** Sends for a code (the screen says only that it was sent) and waits for the new one. */
	String otp(Activity a, int sendId) {
		String before = server.lastOtp();
		// Toasts are reset so an earlier 验证码已发送 cannot satisfy the wait, and requiring a code
		// different from before rules out an old one.
		ShadowToast.reset();
		click(a, sendId);
		waitFor("otp", () -> server.lastOtp() != null && !server.lastOtp().equals(before) && "验证码已发送".equals(toast()));
		return server.lastOtp();
	}

	/** J13: without a card the trade password is reset by SMS; the new one passes the payment check. */
	@Test
	public void tradePasswordResetBySmsWithoutCard() throws Exception {
		newUser("13900010006", PWD);
		aimResetTradeMain main = tradeMain("13900010006");
		click(main, R.id.rl_forget_pass);
		aimResetTradeNOBindActivity reset = next(main, aimResetTradeNOBindActivity.class);
		type(reset, R.id.cet_verify_code, otp(reset, R.id.tv_send_otp));
		click(reset, R.id.button);
		// The second step becomes visible only after the server accepts the code.
		waitFor("step 2", () -> reset.findViewById(R.id.step2).getVisibility() == View.VISIBLE);
		type(reset, R.id.cet_reset_pswc, "trade123");
		click(reset, R.id.btn_set_confirm);
		waitFor("reset", reset::isFinishing);
		assertEquals("设置成功", toast());
		// The payment check must accept the new trade password.
		assertEquals(0, tradeCheck("13900010006", "trade123"));
	}

	/** J12: the trade password is changed knowing the old one; only the new one passes the payment check. */
	@Test
	public void tradePasswordChangeWithOldOne() throws Exception {
		newUser("13900010007", PWD);
		// The starting trade password trade123 is set through the server's reset flow: fetch a
		// code, validate it, then PUT the salted digest.
		String otp = http("GET", ApiEndpoints.accountResetOtpUrl(), null).getJSONObject("data").getString("otp");
		http("POST", ApiEndpoints.resetPasswordValidateUrl(), ApiEndpoints.smsCodeJson(otp));
		http("PUT", ApiEndpoints.accountResetPasswordUrl(), ApiEndpoints.passwordJson(salted("13900010007", "trade123")));
		aimResetTradeMain main = tradeMain("13900010007");
		click(main, R.id.rl_setpass);
		aimRestTradeRemain change = next(main, aimRestTradeRemain.class);
		type(change, R.id.cet_reset_psw, "trade123");
		type(change, R.id.cet_reset_pswc, "trade456");
		click(change, R.id.btn_reset_confirm);
		waitFor("changed", change::isFinishing);
		assertEquals(0, tradeCheck("13900010007", "trade456"));
		// The old trade password must now be refused.
		assertTrue(tradeCheck("13900010007", "trade123") != 0);
	}

	/** J14: with a bound card the reset asks for the ID number, the card number and a code. */
	@Test
	public void tradePasswordResetWithCard() throws Exception {
		newUser("13900010008", PWD);
		verifyAndBind("13900010008");
		aimResetTradeMain main = tradeMain("13900010008");
		click(main, R.id.rl_forget_pass);
		aimResetTradeAcitivity reset = next(main, aimResetTradeAcitivity.class);
		// Waiting for the card tail means the card details have loaded before the other fields are
		// checked.
		waitFor("header", () -> "尾号7890".equals(text(reset, R.id.cardNot)));
		assertEquals("张三", text(reset, R.id.name));
		assertEquals("工商银行", text(reset, R.id.bankName));
		type(reset, R.id.smsCode, otp(reset, R.id.OTP));
		type(reset, R.id.idNo, ID);
		type(reset, R.id.cardNo, CARD);
		click(reset, R.id.btn_reset_confirm);
		waitFor("step 2", () -> reset.findViewById(R.id.step2).getVisibility() == View.VISIBLE);
		type(reset, R.id.cet_reset_pswc, "trade789");
		click(reset, R.id.btn_set_confirm);
		waitFor("reset", reset::isFinishing);
		assertEquals(0, tradeCheck("13900010008", "trade789"));
	}

	/** J15: the phone is changed with a code to the old one, then one to the new one; the new one signs in. */
	@Test
	public void phoneChangeThenSignInWithNewPhone() throws Exception {
		newUser("13900010009", PWD);
		AimMyAccountActivity acc = overview();
		click(acc, R.id.rl_bind_phone);
		// peek leaves the intent queued, so next() can still build the phone screen, and the same
		// intent is later used to deliver the result.
		Intent asked = shadowOf(acc).peekNextStartedActivity();
		AimResetPhoneActivity phone = next(acc, AimResetPhoneActivity.class);
		assertEquals("手机验证码将发送至：139****0009", text(phone, R.id.phone));
		type(phone, R.id.cet_verify_code, otp(phone, R.id.tv_send_otp));
		click(phone, R.id.button);
		// The first code proves the old phone; only then does the new-phone step show.
		waitFor("new phone step", () -> phone.findViewById(R.id.layout_newphone).getVisibility() == View.VISIBLE);
		type(phone, R.id.cet_verify_phone, "13900010099");
		type(phone, R.id.cet_verify_code, otp(phone, R.id.tv_send_otp));
		click(phone, R.id.button);
		waitFor("changed", phone::isFinishing);
		// Delivering RESULT_OK to the overview makes it show the new phone.
		shadowOf(acc).receiveResult(asked, Activity.RESULT_OK, null);
		assertEquals("139****0099", text(acc, R.id.tv_phone_num));
		CommonData.loginStatus = 0;
		// The old password still signs in under the new phone number.
		signIn("13900010099", PWD);
	}

	/** §3.7: the email is bound with its code; the overview then offers to modify it, also after a reload. */
	@Test
	public void emailBindThenModifyLabel() throws Exception {
		newUser("13900010010", PWD);
		AimMyAccountActivity acc = overview();
		assertEquals("绑定邮箱", text(acc, R.id.tv_bind_email_desc));
		click(acc, R.id.rl_bind_email);
		Intent asked = shadowOf(acc).peekNextStartedActivity();
		AimBindEmailActivity email = next(acc, AimBindEmailActivity.class);
		type(email, R.id.cet_bind_email, "zs@example.com");
		type(email, R.id.cet_bind_email_otp, otp(email, R.id.tv_bind_email_send_otp));
		click(email, R.id.btn_bind_email);
		waitFor("bound", email::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(email).getResultCode());
		shadowOf(acc).receiveResult(asked, Activity.RESULT_OK, null);
		assertEquals("修改邮箱", text(acc, R.id.tv_bind_email_desc));
		// Clearing the cached email makes the next overview depend on what the server returns.
		CommonData.email = "";
		assertEquals("修改邮箱", text(overview(), R.id.tv_bind_email_desc));
		// The bind screen also titles itself for modifying once an email exists.
		assertEquals("修改邮箱", text(start(AimBindEmailActivity.class), R.id.tv_bind_email_title));
	}
}
