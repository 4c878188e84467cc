/*
 * Drives the account screens through the checks their forms make before any request and through
 * the refusals the server sends back, then asks the server directly that nothing changed. Each
 * test signs up and signs in a new user through the base class and starts the screen under
 * Robolectric. The local refuses helper relies on typed text staying in the views between calls,
 * so each step changes only the field under test while the earlier values stay valid. The last
 * test locks an account through the server's trade-password check and walks the overview's gated
 * rows.
 */
package com.raltavel.natives.aim;

import static com.raltavel.natives.aim.AccountJobsTest.CARD;
import static com.raltavel.natives.aim.AccountJobsTest.ID;
import static com.raltavel.natives.aim.AccountJobsTest.PWD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.natives.aim.activity.*;
import com.raltavel.natives.aim.login.AimLoginActivity;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.CommonData;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Issue 13: the checks the account forms make before sending, the server's refusals they show, and the overview's gates. */
public class AccountRulesTest extends AppTest {

	/** Types each (field id, text) pair, clicks, and asserts the message shown. */
	void refuses(Activity a, int button, String message, Object... fields) {
		// Fields come as (view id, text) pairs, so the loop steps by two and casts each half; an
		// odd count fails on the missing last value.
		for (int i = 0; i < fields.length; i += 2) {
			type(a, (Integer) fields[i], (String) fields[i + 1]);
		}
		click(a, button);
		// The expected message must be the latest toast, and the screen must still be open
		// afterwards.
		assertEquals(message, toast());
		assertFalse(a.isFinishing());
	}

	/**
	 * Asks the server, with the app's current access token, about the signed-in account; true only
	 * when data.authed reads "true".
	 */
	static boolean authed() throws Exception {
		return "true".equals(http("GET", ApiEndpoints.accountUrl(), null).getJSONObject("data").getString("authed"));
	}

	/** J9: name and ID number checks, in order; a number with a wrong check digit is refused by the server; nothing is verified. */
	@Test
	public void idVerifyRefusesBadNameAndNumber() throws Exception {
		newUser("13900010101", PWD);
		AimIDVerifyActivity v = start(AimIDVerifyActivity.class);
		int name = R.id.cet_name, id = R.id.cet_id_num, ok = R.id.btn_id_verify;
		// A blank name is given together with a valid number, so the name check is shown to run
		// before the number check.
		refuses(v, ok, v.getString(R.string.aim_common_name_not_empty), name, " ", id, ID);
		// The name is no longer blank but fails the name-form check; the number typed in the
		// previous step stays in place.
		refuses(v, ok, v.getString(R.string.aim_common_name_not_correct), name, "Zhang San");
		refuses(v, ok, v.getString(R.string.aim_common_num_not_empty), name, "张三", id, "");
		// Seventeen characters, one short of the 18-character form, so the local number check
		// refuses it.
		refuses(v, ok, v.getString(R.string.aim_common_id_not_correct), id, ID.substring(0, 17));
		// Right length, but ending in a letter the form refuses.
		refuses(v, ok, v.getString(R.string.aim_common_id_not_correct), id, ID.substring(0, 17) + "A");
		assertFalse(authed());
		// Changing only the last digit keeps the number well formed, so the request goes out and
		// the refusal comes from the server.
		type(v, id, ID.substring(0, 17) + "8");
		click(v, ok);
		waitForToast("身份证号校验失败");
		assertFalse(v.isFinishing());
		assertFalse(authed());
	}

	/** §3.3: card length, bank, phone and SMS code checks; the bank list with its limits; nothing is bound. */
	@Test
	public void bindCardRefusesBadInputAndWrongCode() throws Exception {
		newUser("13900010102", PWD);
		// Verifies the user's name and number through the API first, since the overview test shows
		// bank binding refused while unverified.
		http("POST", ApiEndpoints.accountAuthUrl(), ApiEndpoints.realNameJson("张三", ID));
		AimBindBankActivity b = start(AimBindBankActivity.class);
		int card = R.id.cet_bind_card_no, phone = R.id.cet_bind_cellphone, ok = R.id.btn_bind_bank;
		ListView list = (ListView) b.findViewById(R.id.lv_bind_bank_list);
		// Waits for the server's bank list; the row index used below assumes these five entries.
		waitFor("banks", () -> list.getAdapter().getCount() == 5);
		// A card number missing its first digit fails the length check before the phone is looked
		// at.
		refuses(b, ok, b.getString(R.string.aim_bind_card_no_correct), card, CARD.substring(1), phone, "13900010102");
		// This number passes the length check, and with no bank chosen yet the bank check refuses
		// it.
		refuses(b, ok, b.getString(R.string.aim_bind_select_bank), card, "9999991234567890");

		click(b, R.id.rl_bind_bank_select);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Builds the second row without attaching it; texts returns its name line and its limits
		// line, each ending in a newline.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("建设银行\n单笔限额5万，单日限额10万\n", texts(row));
		row.performClick();
		// Advances the main looper's clock by 200 ms so work the row click posted with a delay
		// runs before the chosen name and the list's visibility are read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertEquals("建设银行", text(b, R.id.tv_bind_bank_name));
		assertEquals(View.GONE, list.getVisibility());

		type(b, card, CARD);
		// Typing the full card number makes the screen set the bank from the number, replacing the
		// bank picked from the list.
		waitFor("ICBC from the card number", () -> "工商银行".equals(text(b, R.id.tv_bind_bank_name)));
		refuses(b, ok, b.getString(R.string.aim_common_input_cell_num), phone, "");
		// Ten digits, one short of a full phone number.
		refuses(b, ok, b.getString(R.string.aim_common_need_correct_num), phone, "1390001010");
		type(b, phone, "13900010102");
		click(b, ok);
		// With every field valid, the button opens the SMS-code dialog rather than binding at
		// once.
		Dialog otp = ShadowDialog.getLatestDialog();
		// OK with no code typed is refused inside the dialog.
		otp.findViewById(R.id.tv_otp_ok).performClick();
		assertEquals(b.getString(R.string.aim_common_input_otp), toast());
		otp.findViewById(R.id.tv_send_otp).performClick();
		// Waits both for the server to have issued a code and for the app to report it sent, so
		// the wrong code below is typed after a real one exists.
		waitFor("code", () -> server.lastOtp() != null && "验证码已发送".equals(toast()));
		// Picks a six-digit code certain to differ from the issued one.
		String wrong = server.lastOtp().equals("000000") ? "111111" : "000000";
		((TextView) otp.findViewById(R.id.cet_verify_code)).setText(wrong);
		otp.findViewById(R.id.tv_otp_ok).performClick();
		assertEquals(b.getString(R.string.aim_common_input_otp_correctly), toast());
		// A wrong code leaves the dialog open so the code can be typed again.
		assertTrue(otp.isShowing());
		assertEquals(0, http("GET", ApiEndpoints.accountCardsUrl(), null).getJSONArray("data").length());
	}

	/** J14: ID number, card number and code length checks; a card number that is not the bound one is refused by the server. */
	@Test
	public void tradeResetWithCardRefusesBadInput() throws Exception {
		newUser("13900010103", PWD);
		// The helper from AccountJobsTest gives this user a bound card, which the card number on
		// the reset form is compared with.
		AccountJobsTest.verifyAndBind("13900010103");
		aimResetTradeAcitivity r = start(aimResetTradeAcitivity.class);
		int ok = R.id.btn_reset_confirm;
		// All three fields are given at once; a 16-character number fits neither the 15 nor the 18
		// form.
		refuses(r, ok, "请输入15或18位正确的身份证号", R.id.idNo, ID.substring(0, 16), R.id.cardNo, CARD, R.id.smsCode, "123456");
		refuses(r, ok, "请输入15或18位正确的身份证号", R.id.idNo, ID.substring(0, 17) + "Y");
		// The number is now valid, so the card check runs: one digit short of the card is refused.
		refuses(r, ok, "请输入16-19位数字正确的银行卡号", R.id.idNo, ID, R.id.cardNo, CARD.substring(1));
		// The card is whole again and a five-digit code fails the six-digit check.
		refuses(r, ok, "请输入6位数字的验证码", R.id.cardNo, CARD, R.id.smsCode, "12345");
		// Fetches the reset code from the server directly, so the next step passes the local
		// checks and reaches the card comparison.
		String code = http("GET", ApiEndpoints.accountResetOtpUrl(), null).getJSONObject("data").getString("otp");
		type(r, R.id.smsCode, code);
		// A well-formed 16-digit card number other than the bound one.
		type(r, R.id.cardNo, "6222020000000000");
		click(r, ok);
		waitForToast("银行卡号与绑定卡不符");
		// The second step stays hidden: the form did not move on.
		assertEquals(View.GONE, r.findViewById(R.id.step2).getVisibility());
	}

	/** J11, J12: password rules (given, well formed, new differs from old); a wrong old password is refused by the server. */
	@Test
	public void passwordChangesRefuseBadPasswords() throws Exception {
		newUser("13900010104", PWD);
		aimAccountResetPass p = start(aimAccountResetPass.class);
		int old = R.id.cet_reset_psw, neu = R.id.cet_reset_pswc, ok = R.id.btn_change_psw;
		// The login-password checks run in this order: old given, old well formed, new given, new
		// well formed, new different from old.
		refuses(p, ok, "请输入原密码", old, "", neu, "xyz98765");
		// Six characters break the 8 to 16 rule.
		refuses(p, ok, "请输入8-16位数字和字母组合的原密码", old, "abc123");
		refuses(p, ok, "请输入新密码", old, PWD, neu, "");
		// Nine letters and no digit break the letters-and-digits rule.
		refuses(p, ok, "请输入8-16位数字和字母组合的新密码", neu, "abcdefghi");
		refuses(p, ok, "新密码不能和原密码一致，请重新设置", neu, PWD);
		// A well-formed old password that differs from the new one, so only the server can refuse
		// it.
		type(p, old, "wrong1234");
		type(p, neu, "xyz98765");
		click(p, ok);
		waitForToast("原登录密码错误");
		assertFalse(p.isFinishing());

		// The trade-password screen uses the same field ids for old and new, with its own button.
		aimRestTradeRemain t = start(aimRestTradeRemain.class);
		ok = R.id.btn_reset_confirm;
		refuses(t, ok, "请输入原密码", old, "", neu, "trade456");
		refuses(t, ok, "请输入新密码", old, "trade123", neu, "");
		// A three-digit old trade password fails the screen's own trade-password rule, shown from
		// a string resource.
		refuses(t, ok, t.getString(R.string.aim_common_trade_psw_correct), old, "123", neu, "trade456");
		// Eight digits and no letter break the new-password rule.
		refuses(t, ok, "请输入8-16位数字和字母组合的新密码", old, "trade123", neu, "12345678");
		refuses(t, ok, "新密码不能和原密码一致，请重新设置", neu, "trade123");
	}

	/** J13, J15, §3.7: short or wrong codes, a short phone number and a bad email are refused; the step stays. */
	@Test
	public void codeFormsRefuseShortOrWrongCodes() throws Exception {
		newUser("13900010105", PWD);
		aimResetTradeNOBindActivity n = start(aimResetTradeNOBindActivity.class);
		// Five digits fail this screen's check, which answers with its own generic message.
		refuses(n, R.id.button, "请正确填写", R.id.cet_verify_code, "12345");
		// A reset code is requested first so one exists on the server; the typed code is then
		// certain to differ from it.
		http("GET", ApiEndpoints.accountResetOtpUrl(), null);
		type(n, R.id.cet_verify_code, server.lastOtp().equals("000000") ? "111111" : "000000");
		click(n, R.id.button);
		waitForToast("短信验证码错误");
		assertEquals(View.GONE, n.findViewById(R.id.step2).getVisibility());

		AimResetPhoneActivity ph = start(AimResetPhoneActivity.class);
		refuses(ph, R.id.button, "请输入6位数字的验证码", R.id.cet_verify_code, "12345");
		// A six-digit code passes the local check, so the server's refusal decides, and the
		// new-phone part stays hidden.
		type(ph, R.id.cet_verify_code, "000000");
		click(ph, R.id.button);
		waitForToast("短信验证码错误");
		assertEquals(View.GONE, ph.findViewById(R.id.layout_newphone).getVisibility());

		AimBindEmailActivity e = start(AimBindEmailActivity.class);
		int send = R.id.tv_bind_email_send_otp, ok = R.id.btn_bind_email;
		// The send-code button checks for an empty address before asking for a code.
		refuses(e, send, e.getString(R.string.aim_bind_email_empty), R.id.cet_bind_email, "");
		// An address without a domain suffix is refused as malformed.
		refuses(e, ok, e.getString(R.string.aim_bind_email_not_correct), R.id.cet_bind_email, "zs@example");
		// A well-formed address with no code typed is refused for the missing code.
		refuses(e, ok, e.getString(R.string.aim_common_input_otp), R.id.cet_bind_email, "zs@example.com");
		// With both given, the request goes out and the server refuses the code.
		type(e, R.id.cet_bind_email_otp, "123456");
		click(e, ok);
		waitForToast("验证码错误");
		assertFalse(e.isFinishing());
	}

	/** J8: the overview's gates: verify first, a locked account, and a signed-out user. */
	@Test
	public void overviewGates() throws Exception {
		newUser("13900010106", PWD);
		AimMyAccountActivity acc = start(AimMyAccountActivity.class);
		String unverified = acc.getString(R.string.aim_common_id_verify_uncompleted);
		// Waits until the overview has loaded the account and shows the unverified label.
		waitFor("overview", () -> unverified.equals(text(acc, R.id.tv_id_verify_name)));
		assertEquals(View.VISIBLE, acc.findViewById(R.id.tv_bindbank_desc).getVisibility());
		// Bank binding is refused while the user is unverified.
		click(acc, R.id.rl_bind_bank);
		assertEquals(acc.getString(R.string.aim_idverify_first), toast());

		// five wrong trade passwords lock the account
		String code = http("GET", ApiEndpoints.accountResetOtpUrl(), null).getJSONObject("data").getString("otp");
		// The reset code is sent for validation before the trade password is set below.
		http("POST", ApiEndpoints.resetPasswordValidateUrl(), ApiEndpoints.smsCodeJson(code));
		// Sets the trade password, salted for this phone with the helper from AccountJobsTest, so
		// the wrong tries that follow count against it.
		http("PUT", ApiEndpoints.accountResetPasswordUrl(), ApiEndpoints.passwordJson(AccountJobsTest.salted("13900010106", "trade123")));
		for (int i = 0; i < 5; i++) {
			AccountJobsTest.tradeCheck("13900010106", "wrong123");
		}
		// A new overview instance is started so it loads the locked state from the server.
		AimMyAccountActivity locked = start(AimMyAccountActivity.class);
		// Clicks again on every pass because the lock state arrives asynchronously; the wait ends
		// once a click answers with the lock message.
		waitFor("locked", () -> { click(locked, R.id.rl_id_verify); return locked.getString(R.string.aim_common_lock_not_operatiaon).equals(toast()); });
		assertEquals(View.VISIBLE, locked.findViewById(R.id.lock).getVisibility());
		click(locked, R.id.rl_bind_bank);
		assertEquals(locked.getString(R.string.aim_common_lock_not_operatiaon), toast());
		while (shadowOf(locked).getNextStartedActivity() != null) ;
		// These rows answer with a different lock message and must start nothing; the loop above
		// drained earlier intents, and the toast is reset before each click so an old one cannot
		// satisfy the check.
		for (int id : new int[] {R.id.rl_account, R.id.rl_loginPass, R.id.rl_gesture, R.id.rl_TPass, R.id.rl_bind_phone, R.id.rl_bind_email}) {
			org.robolectric.shadows.ShadowToast.reset();
			click(locked, id);
			assertEquals(locked.getString(R.string.aim_common_account_lock), toast());
		}
		assertEquals(null, shadowOf(locked).getNextStartedActivity());

		// Once signed out, the trade-password row sends the user to the login screen instead of
		// refusing.
		CommonData.loginStatus = 0;
		click(locked, R.id.rl_TPass);
		started(locked, AimLoginActivity.class);
	}
}
