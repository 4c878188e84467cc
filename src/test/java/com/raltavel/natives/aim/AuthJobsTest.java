/*
 * Walks the sign-up, sign-in, password-recovery, gesture-lock and logout screens as a user would,
 * with the base class's StubServer answering every request. Screens are reached as the app reaches
 * them: open and started take the intent a screen just started and build the next activity from
 * it, so each step also checks where the app goes. Server state is set or checked with direct http
 * calls, such as gestures hashed with the server's sign-in salt. The local refuses helper reads
 * Volley's request counter by reflection to show that a form's own checks send nothing.
 */
package com.raltavel.natives.aim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavel.natives.aim.activity.AimMainActivity;
import com.raltavel.natives.aim.activity.AimMyAccountActivity;
import com.raltavel.natives.aim.activity.AimProductDetailActivity;
import com.raltavel.natives.aim.activity.CheckoutGestureLockActivity;
import com.raltavel.natives.aim.activity.ModifyGestureActivity;
import com.raltavel.natives.aim.activity.SetGestureLockActivity;
import com.raltavel.natives.aim.login.AimFindPswActivity;
import com.raltavel.natives.aim.login.AimLoginActivity;
import com.raltavel.natives.aim.login.AimRegisterActivity;
import com.raltavel.natives.aim.login.AimResetPswActivity;
import com.raltavel.natives.aim.login.AimSplashActivity;
import com.raltavel.natives.aim.ui.CustomAlertDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.PasswordWrapper;
import com.raltavel.natives.aim.util.PrefsStore;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Issue 12: sign-up, sign-in, the forgotten password, the gesture lock and logging out, as a new user tries them. */
public class AuthJobsTest extends AppTest {

	private static final String PWD = "abc12345";

	@Before
	public void freshProcess() {
		// Sign-in state lives in static CommonData fields that every screen reads; each test
		// starts signed out, with no token or user id, and in front.
		CommonData.loginStatus = 0;
		CommonData.accessToken = "";
		CommonData.userId = 0;
		CommonData.isForeground = true;
	}

	/** J1 + J5: from the start screen's "me" tab: captcha, "already registered", SMS code with countdown and resend, sign-up, then the gesture set-up. */
	@Test
	public void registerFromMeTabThenSetGesture() throws Exception {
		// The first phone is registered beforehand so the form can meet it as already taken.
		signUp("13900000001", PWD);
		AimMainActivity main = mainScreen();
		main.findViewById(R.id.my_register).performClick();
		AimRegisterActivity reg = captchaShown(open(main, AimRegisterActivity.class));
		// Neither the send-code button nor the register button works until the captcha has been
		// checked.
		assertFalse(reg.findViewById(R.id.tv_send_verify).isEnabled() || reg.findViewById(R.id.aim_register_btn).isEnabled());
		// The server reports the answer of the captcha this screen loaded.
		type(reg, R.id.cet_image_otp, server.lastCaptchaCode());
		waitFor("captcha check", () -> reg.findViewById(R.id.tv_send_verify).isEnabled());

		type(reg, R.id.mobile_edt, "13900000001");
		click(reg, R.id.tv_send_verify);
		waitForToast("该手机号码已注册");
		type(reg, R.id.mobile_edt, "13900000002");
		click(reg, R.id.tv_send_verify);
		waitFor("SMS code", () -> "验证码已发送".equals(toast()));
		// Right after sending, the button counts down from 60; one second of looper time later it
		// shows 59 and stays disabled.
		assertEquals("60秒后重新发送", text(reg, R.id.tv_send_verify));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("59秒后重新发送", text(reg, R.id.tv_send_verify));
		assertFalse(reg.findViewById(R.id.tv_send_verify).isEnabled());
		// Sixty more seconds run the countdown out, so the button text returns and it can send
		// again.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertEquals("发送验证码", text(reg, R.id.tv_send_verify));
		String first = server.lastOtp();
		click(reg, R.id.tv_send_verify);
		// The old success toast is still the latest one, so the wait also needs a code different
		// from the first.
		waitFor("resent code", () -> !first.equals(server.lastOtp()) && "验证码已发送".equals(toast()));

		assertTrue(reg.findViewById(R.id.aim_register_btn).isEnabled());
		type(reg, R.id.verify_code_edt, server.lastOtp());
		type(reg, R.id.pwd_edt, PWD);
		click(reg, R.id.aim_register_btn);
		waitForToast("注册成功，您的账号为13900000002");
		assertEquals(1, CommonData.loginStatus);
		SetGestureLockActivity set = open(reg, SetGestureLockActivity.class);
		// Points 0, 1, 2, 5 and 8 of the 3-by-3 grid: five points, the fewest the screen takes.
		draw(set, R.id.glv_setgesture, "01258");
		assertEquals("请再次绘制手势密码", text(set, R.id.gv_textview));
		draw(set, R.id.glv_setgesture, "01258");
		waitFor("gesture saved", set::isFinishing);
		started(set, AimMainActivity.class);
		// The server accepts a gesture sign-in with the drawn pattern, so the saved hash matches
		// what the helper computes.
		assertEquals(0, gestureSignin("13900000002", "01258").getInt("error"));
	}

	/** J1: an inviter the server does not know brings the referrer dialog; OK signs up without him; a known inviter is credited. */
	@Test
	public void registerWithInviter() throws Exception {
		signUp("13900000003", PWD);
		// registerForm fills every other field, so only the inviter decides what happens.
		AimRegisterActivity reg = registerForm("13900000004");
		type(reg, R.id.cet_inviter, "13900000099");
		click(reg, R.id.aim_register_btn);
		// Waits, because the dialog appears only after the server answers about the inviter.
		waitFor("referrer dialog", () -> ShadowDialog.getLatestDialog() instanceof CustomAlertDialog);
		CustomAlertDialog dialog = (CustomAlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("推荐人未注册"));
		// Confirming continues the sign-up without the inviter.
		clickText(dialog.getWindow().getDecorView(), "确定");
		waitForToast("注册成功，您的账号为13900000004");

		reg = registerForm("13900000005");
		type(reg, R.id.cet_inviter, "13900000003");
		click(reg, R.id.aim_register_btn);
		waitForToast("注册成功，您的账号为13900000005");
		// Signs in as the inviter so the referral count read is that account's: one.
		signIn("13900000003", PWD);
		assertEquals("1", http("GET", ApiEndpoints.referUrl(), null).getJSONObject("data").getString("inviteCount"));
	}

	/** J1: the sign-up form's own checks answer with the toast the code names and send nothing; a wrong SMS code is refused by the server. */
	@Test
	public void registerFormRefusesMistakes() throws Exception {
		// captchaShown waits for the captcha first, so these checks run with a loaded captcha.
		AimRegisterActivity reg = captchaShown(start(AimRegisterActivity.class));
		ImageView tick = (ImageView) reg.findViewById(R.id.iv_register_option_select);
		// The agreement tick starts checked.
		assertEquals(R.drawable.aim_register_option_clicked, shadowOf(tick.getBackground()).getCreatedFromResId());
		// Each refuses call here also shows no request left; the assertions follow the order in
		// which the form checks.
		refuses(reg, R.id.tv_send_verify, "请输入手机号码");
		type(reg, R.id.mobile_edt, "1390000");
		// Seven digits are refused by the send button's length check.
		refuses(reg, R.id.tv_send_verify, "请输入11位正确的手机号码");
		click(reg, R.id.rl_register_deal);
		assertEquals(R.drawable.aim_register_option_normal, shadowOf(tick.getBackground()).getCreatedFromResId());
		// With the tick cleared, the register button refuses on the agreement before it looks at
		// any field.
		refuses(reg, R.id.aim_register_btn, "请先阅读并同意相关协议");
		// Ticking again lets the phone checks show; the short phone is still typed.
		click(reg, R.id.rl_register_deal);
		refuses(reg, R.id.aim_register_btn, "请输入11位正确的手机号码");
		type(reg, R.id.mobile_edt, "");
		refuses(reg, R.id.aim_register_btn, "请输入手机号码");
		type(reg, R.id.mobile_edt, "13900000006");
		refuses(reg, R.id.aim_register_btn, "请输入验证码");
		type(reg, R.id.verify_code_edt, "12345");
		refuses(reg, R.id.aim_register_btn, "请输入6位数字的验证码");
		type(reg, R.id.verify_code_edt, "123456");
		// With phone and code well formed, the captcha is checked next.
		refuses(reg, R.id.aim_register_btn, "请输入图形验证码");
		type(reg, R.id.cet_image_otp, server.lastCaptchaCode());
		// Typing the captcha answer starts its check on the server; the enabled send button marks
		// it passed.
		waitFor("captcha check", () -> reg.findViewById(R.id.tv_send_verify).isEnabled());
		refuses(reg, R.id.aim_register_btn, "请输入密码");
		// Eight letters and no digit break the password rule.
		type(reg, R.id.pwd_edt, "abcdefgh");
		refuses(reg, R.id.aim_register_btn, "请输入8-16位数字和字母组合的密码");
		type(reg, R.id.pwd_edt, PWD);
		// Every local check passes, but no SMS code was sent for this phone, so the server refuses
		// the typed code and nobody is signed in.
		click(reg, R.id.aim_register_btn);
		waitForToast("验证码有误");
		assertEquals(0, CommonData.loginStatus);
	}

	/** J2: log in from the "me" tab (its register and forgotten-password links lead on); a screen that needs a login opens it too. */
	@Test
	public void loginFromMeTabAndFromScreensThatNeedIt() throws Exception {
		signUp("13900000007", PWD);
		// The product screen is started while signed out, so bidding sends the user to login.
		AimProductDetailActivity product = start(AimProductDetailActivity.class, new Intent().putExtra("productId", "P1001"));
		click(product, R.id.btn_product_bid_now);
		started(product, AimLoginActivity.class);

		AimMainActivity main = mainScreen();
		main.findViewById(R.id.my_login).performClick();
		AimLoginActivity login = open(main, AimLoginActivity.class);
		click(login, R.id.tv_login_register);
		// Sign-up is opened for a result; the request code is checked and the screen is built from
		// its intent.
		var register = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(513, register.requestCode);
		AimRegisterActivity reg = Robolectric.buildActivity(AimRegisterActivity.class, register.intent).setup().get();
		click(reg, R.id.iv_register_back);
		// Hands the sign-up screen's result back to login, which must stay open when the user
		// comes back.
		shadowOf(login).receiveResult(register.intent, shadowOf(reg).getResultCode(), null);
		assertFalse("back from sign-up keeps the login screen", login.isFinishing());
		click(login, R.id.tv_login_forget_psw);
		// This consumes the forgotten-password intent, so the started call after login sees only
		// the main screen.
		started(login, AimFindPswActivity.class);
		type(login, R.id.cet_cellphone, "13900000007");
		type(login, R.id.cet_pwd, PWD);
		click(login, R.id.user_login_btn);
		waitFor("login", login::isFinishing);
		started(login, AimMainActivity.class);
		assertEquals(1, CommonData.loginStatus);
		// A signed-in user has a user id other than zero, and the phone is stored in prefs.
		assertNotEquals(0, CommonData.userId);
		assertEquals("13900000007", PrefsStore.getString("cellphone", login));
		// The server names that phone for the account, so the token the app holds belongs to this
		// user.
		assertEquals("13900000007", http("GET", ApiEndpoints.userAccountUrl(), null).getJSONObject("data").getString("userName"));
	}

	/** J2: the login form's checks send nothing; a wrong password gets the server's answer and no login. */
	@Test
	public void loginFormRefusesMistakes() throws Exception {
		signUp("13900000008", PWD);
		AimLoginActivity login = start(AimLoginActivity.class);
		refuses(login, R.id.user_login_btn, "请输入手机号码");
		// Ten digits, starting with 2, are refused by the length check.
		type(login, R.id.cet_cellphone, "2390000000");
		refuses(login, R.id.user_login_btn, "请输入11位正确的手机号码");
		type(login, R.id.cet_cellphone, "13900000008");
		refuses(login, R.id.user_login_btn, "请输入密码");
		// Eight digits and no letter break the password rule.
		type(login, R.id.cet_pwd, "12345678");
		refuses(login, R.id.user_login_btn, "请输入8-16位数字和字母组合的密码");
		// Well formed but not the registered password, so the refusal comes from the server.
		type(login, R.id.cet_pwd, "abc123456");
		click(login, R.id.user_login_btn);
		waitForToast("手机号或密码错误");
		assertEquals(0, CommonData.loginStatus);
		assertFalse(login.isFinishing());
	}

	/** J3: forgotten password: reset token and SMS code, the check, a new password, then logging in with it. */
	@Test
	public void forgottenPasswordThenLoginWithTheNewOne() throws Exception {
		signUp("13900000009", PWD);
		AimLoginActivity login = start(AimLoginActivity.class);
		click(login, R.id.tv_login_forget_psw);
		AimFindPswActivity find = open(login, AimFindPswActivity.class);
		type(find, R.id.cet_mobile, "13900000009");
		// Next stays disabled until a code has been sent.
		assertFalse(find.findViewById(R.id.btn_find_next).isEnabled());
		click(find, R.id.tv_find_send_verify);
		waitFor("code sent", () -> find.findViewById(R.id.btn_find_next).isEnabled());
		assertEquals("60秒后重新发送", text(find, R.id.tv_find_send_verify));
		type(find, R.id.cet_find_verify_code, server.lastOtp());
		click(find, R.id.btn_find_next);
		// A checked code finishes this screen and starts the new-password screen.
		waitFor("code checked", find::isFinishing);
		AimResetPswActivity reset = open(find, AimResetPswActivity.class);
		type(reset, R.id.cet_reset_psw, "xyz98765");
		click(reset, R.id.btn_reset_confirm);
		waitFor("password reset", reset::isFinishing);
		// After the reset, the app returns to login; signing in with the new password proves the
		// change.
		started(reset, AimLoginActivity.class);
		signIn("13900000009", "xyz98765");
	}

	/** J3: the find-password and new-password forms' checks send nothing; a wrong SMS code gets the server's answer. */
	@Test
	public void passwordRecoveryFormsRefuseMistakes() throws Exception {
		signUp("13900000010", PWD);
		AimFindPswActivity find = start(AimFindPswActivity.class);
		refuses(find, R.id.tv_find_send_verify, "请输入手机号码");
		// The Next button answers an empty phone with its own message, not the send button's.
		refuses(find, R.id.btn_find_next, "手机号码不能为空");
		type(find, R.id.cet_mobile, "1390000001");
		refuses(find, R.id.tv_find_send_verify, "请输入11位正确的手机号码");
		// With a short phone typed, Next checks the missing code before the phone.
		refuses(find, R.id.btn_find_next, "验证码不能为空");
		type(find, R.id.cet_mobile, "13900000010");
		click(find, R.id.tv_find_send_verify);
		waitFor("code sent", () -> find.findViewById(R.id.btn_find_next).isEnabled());
		type(find, R.id.cet_find_verify_code, "12345");
		refuses(find, R.id.btn_find_next, "请输入6位数字的验证码");
		// A six-digit code certain to differ from the one the server issued.
		type(find, R.id.cet_find_verify_code, server.lastOtp().equals("000000") ? "111111" : "000000");
		click(find, R.id.btn_find_next);
		waitForToast("验证码错误");
		assertFalse(find.isFinishing());

		// The new-password screen is started directly with token and phone extras; its checks send
		// nothing, so the token's value does not matter here.
		AimResetPswActivity reset = start(AimResetPswActivity.class, new Intent().putExtra("resetToken", "t").putExtra("mobileSn", "13900000010"));
		refuses(reset, R.id.btn_reset_confirm, "请输入新密码");
		type(reset, R.id.cet_reset_psw, "abc123");
		refuses(reset, R.id.btn_reset_confirm, "请输入8-16位数字和字母组合的新密码");
	}

	/** J5: a drawing of fewer than 5 points and a second drawing that differs are refused; redraw starts over; the match is saved. */
	@Test
	public void setGestureRefusesShortAndMismatchedDrawings() throws Exception {
		newUser("13900000011", PWD);
		SetGestureLockActivity set = start(SetGestureLockActivity.class);
		// Four points, one fewer than the screen takes.
		draw(set, R.id.glv_setgesture, "0124");
		assertEquals("至少连接5个点，请重新绘制", text(set, R.id.gv_textview));
		draw(set, R.id.glv_setgesture, "01258");
		assertEquals("请再次绘制手势密码", text(set, R.id.gv_textview));
		// A second drawing that differs from the first.
		draw(set, R.id.glv_setgesture, "03678");
		assertEquals("与上次绘制不一致，请重新绘制", text(set, R.id.gv_textview));
		assertEquals(View.VISIBLE, set.findViewById(R.id.tv_redraw).getVisibility());
		// Redraw starts over at the first drawing.
		click(set, R.id.tv_redraw);
		assertEquals("请绘制手势密码", text(set, R.id.gv_textview));
		draw(set, R.id.glv_setgesture, "03678");
		// The save after the matching second drawing goes to a closed port; the screen reports a
		// network error and keeps asking for the second drawing.
		noAnswer();
		draw(set, R.id.glv_setgesture, "03678");
		waitForToast("网络异常，请稍后重试");
		assertEquals("请再次绘制手势密码", text(set, R.id.gv_textview));
		// Restores the server, then clears the token so the next save is refused and the screen
		// again stays at the second drawing.
		server.pointAppAt();
		String token = CommonData.accessToken;
		CommonData.accessToken = "";
		draw(set, R.id.glv_setgesture, "03678");
		waitForToast("请先登录");
		assertEquals("请再次绘制手势密码", text(set, R.id.gv_textview));
		CommonData.accessToken = token;
		// With the token back, the matching second drawing is saved.
		draw(set, R.id.glv_setgesture, "03678");
		assertEquals("绘制成功，正在保存", text(set, R.id.gv_textview));
		waitFor("gesture saved", set::isFinishing);
		started(set, AimMainActivity.class);
		assertEquals(0, gestureSignin("13900000011", "03678").getInt("error"));
		// The first pattern, never saved, is refused.
		assertEquals(700, gestureSignin("13900000011", "01258").getInt("error"));
	}

	/** J4 + J38: a start with a stored phone asks for the gesture (a wrong one gets the server's answer), and so does coming back to the front. */
	@Test
	public void gestureUnlocksAtStartAndBackToFront() throws Exception {
		newUser("13900000012", PWD);
		setGesture("13900000012", "03478");
		// Signed out, with no token, in the background, and with the guide seen; the phone stored
		// at sign-in is still in prefs.
		CommonData.loginStatus = 0;
		CommonData.accessToken = "";
		CommonData.isForeground = false;
		PrefsStore.putBoolean("navigation", true, RuntimeEnvironment.getApplication());
		// The splash must start the lock screen, which names the stored account.
		CheckoutGestureLockActivity lock = open(start(AimSplashActivity.class), CheckoutGestureLockActivity.class);
		assertEquals("账号：13900000012", text(lock, R.id.tv_cellphone));
		noAnswer();
		// With sign-in requests sent to a closed port, even the right gesture fails with a network
		// toast and the progress dialog is closed.
		draw(lock, R.id.glv_check, "03478");
		waitForToast("网络异常，请稍后重试");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		server.pointAppAt();
		// A pattern other than the saved one is marked wrong once the try is handled.
		draw(lock, R.id.glv_check, "0125");
		waitFor("wrong gesture", () -> "手势密码错误".equals(text(lock, R.id.tv_check_gesture)));
		draw(lock, R.id.glv_check, "03478");
		// The right pattern signs in: login state 1 and a token.
		waitFor("unlocked", lock::isFinishing);
		assertEquals(1, CommonData.loginStatus);
		assertFalse(CommonData.accessToken.isEmpty());

		// Builds the main screen from the intent the lock screen started.
		ActivityController<AimMainActivity> main = Robolectric.buildActivity(AimMainActivity.class, started(lock, AimMainActivity.class)).setup();
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo app = am.getRunningAppProcesses().get(0);
		// The first running process Robolectric reports is set to cached before the stop, so the
		// app sees itself go to the background.
		app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		main.pause().stop();
		app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// Set back to foreground before coming back; the returning main screen must start the lock
		// screen again.
		main.restart().start().resume();
		started(main.get(), CheckoutGestureLockActivity.class);
	}

	/** J4: five wrong tries (wrong on the server or too short) log out. */
	@Test
	public void fiveWrongGesturesLogOut() throws Exception {
		newUser("13900000013", PWD);
		setGesture("13900000013", "03478");
		CheckoutGestureLockActivity lock = start(CheckoutGestureLockActivity.class);
		// The first wrong try is checked on the server, and its message has no count.
		draw(lock, R.id.glv_check, "01258");
		waitFor("wrong gesture", () -> "手势密码错误".equals(text(lock, R.id.tv_check_gesture)));
		// Tries two to four draw only two points, too short to send, so their count shows at once
		// without waiting.
		for (int i = 2; i <= 4; i++) {
			draw(lock, R.id.glv_check, "01");
			assertEquals("手势密码错误，已输错" + i + "次", text(lock, R.id.tv_check_gesture));
		}
		// The fifth try, wrong on the server, ends in logout.
		draw(lock, R.id.glv_check, "01258");
		waitFor("logout", lock::isFinishing);
		assertEquals("手势密码已输错5次，请重新登录", toast());
		assertLoggedOutTo(lock);
	}

	/** J4: "forgot gesture" logs out to the login screen. */
	@Test
	public void forgotGestureLogsOut() throws Exception {
		newUser("13900000014", PWD);
		CheckoutGestureLockActivity lock = start(CheckoutGestureLockActivity.class);
		click(lock, R.id.tv_forget_gesture);
		assertEquals("请重新登录后设置手势密码", toast());
		assertLoggedOutTo(lock);
	}

	/** J6: account screen, re-enter the login password, draw the new gesture twice; the new one unlocks. */
	@Test
	public void changeGestureAfterLoginPassword() throws Exception {
		AimMainActivity main = loggedIn("13900000015");
		setGesture("13900000015", "03478");
		main.findViewById(R.id.ll_my_account).performClick();
		AimMyAccountActivity account = open(main, AimMyAccountActivity.class);
		click(account, R.id.rl_gesture);
		ModifyGestureActivity modify = open(account, ModifyGestureActivity.class);
		type(modify, R.id.cet_verify_login, PWD);
		click(modify, R.id.btn_verify_login);
		// Peeks instead of taking, so the intent stays queued for started below.
		waitFor("password checked", () -> isNext(SetGestureLockActivity.class));
		Intent next = started(modify, SetGestureLockActivity.class);
		// Built from the intent the change screen started, keeping its extras.
		SetGestureLockActivity set = Robolectric.buildActivity(SetGestureLockActivity.class, next).setup().get();
		draw(set, R.id.glv_setgesture, "63012");
		draw(set, R.id.glv_setgesture, "63012");
		waitFor("gesture saved", set::isFinishing);
		assertEquals("手势密码修改成功", toast());
		// The set-up screen finishes with RESULT_OK; handing that result back makes the change
		// screen finish too.
		assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
		shadowOf(modify).receiveResult(next, Activity.RESULT_OK, null);
		assertTrue(modify.isFinishing());
		// The new pattern signs in and the old one is refused.
		assertEquals(0, gestureSignin("13900000015", "63012").getInt("error"));
		assertEquals(700, gestureSignin("13900000015", "03478").getInt("error"));
	}

	/** J6: the password check before changing the gesture: its own checks send nothing, a wrong password gets the server's answer. */
	@Test
	public void changeGestureFormRefusesMistakes() throws Exception {
		// Takes the main-screen intent the login left, so the null check below sees only what the
		// change screen starts.
		started(newUser("13900000016", PWD), AimMainActivity.class);
		ModifyGestureActivity modify = start(ModifyGestureActivity.class);
		refuses(modify, R.id.btn_verify_login, "请输入密码");
		type(modify, R.id.cet_verify_login, "abc");
		refuses(modify, R.id.btn_verify_login, "请输入8-16位数字和字母组合的密码");
		type(modify, R.id.cet_verify_login, "abc123456");
		click(modify, R.id.btn_verify_login);
		waitForToast("手机号或密码错误");
		// Nothing was started after the server's refusal.
		assertTrue(shadowOf(modify).peekNextStartedActivity() == null);
		// The check now goes to a closed port, fails with a network message and closes the
		// progress dialog.
		noAnswer();
		click(modify, R.id.btn_verify_login);
		waitForToast("校验失败，请稍后重试");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** J7: log out from the account screen only after confirming. */
	@Test
	public void logoutAfterConfirming() throws Exception {
		AimMainActivity main = loggedIn("13900000017");
		main.findViewById(R.id.ll_my_account).performClick();
		AimMyAccountActivity account = open(main, AimMyAccountActivity.class);
		click(account, R.id.btn_logout);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定要退出登录吗？", shadowOf(ask).getMessage().toString());
		// The negative button keeps the user signed in.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, CommonData.loginStatus);
		click(account, R.id.btn_logout);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Logs out to a login screen in a cleared task.
		assertLoggedOutTo(account);
		// the main screen's "me" tab, shown again, offers login once more
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
		// The me page was left for another page, so showing it again refreshes it for the
		// signed-out state.
		toMeTab(main);
		waitFor("the login prompt", () -> main.findViewById(R.id.nologin).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.my_login).performClick();
		started(main, AimLoginActivity.class);
	}

	/** J41: the eye buttons on the login, new-password and gesture-change screens show and hide the password. */
	@Test
	public void eyeTogglesShowAndHidePassword() {
		eye(start(AimLoginActivity.class), R.id.ibtn_show_psw, R.id.cet_pwd);
		AimResetPswActivity reset = start(AimResetPswActivity.class);
		eye(reset, R.id.btn_show_psw, R.id.cet_reset_psw);
		click(reset, R.id.btn_show_psw);
		// A third click shows the password again, and its input class is plain text.
		assertEquals("shown password is text", android.text.InputType.TYPE_CLASS_TEXT, ((TextView) reset.findViewById(R.id.cet_reset_psw)).getInputType() & android.text.InputType.TYPE_MASK_CLASS);
		eye(start(ModifyGestureActivity.class), R.id.ibtn_verify_eye, R.id.cet_verify_login);
	}

	// ------------------------------------------------------------------ helpers

	private void eye(Activity screen, int button, int field) {
		// The field starts masked, each click on the eye toggles it, and two clicks leave it
		// masked again.
		TextView pwd = (TextView) screen.findViewById(field);
		type(screen, field, "abc12345");
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		click(screen, button);
		assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		click(screen, button);
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	/** Clicks the view under root that shows text. */
	private static void clickText(View root, String text) {
		// Every matching text view in the tree is clicked, not only the first, and the looper is
		// idled after each level of the recursion.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			root.performClick();
		} else if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				clickText(((android.view.ViewGroup) root).getChildAt(i), text);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** The start command's first screen for a user who has seen the guide, on the "me" tab. */
	private AimMainActivity mainScreen() {
		// With the guide marked as seen, the splash starts the main screen.
		PrefsStore.putBoolean("navigation", true, RuntimeEnvironment.getApplication());
		AimMainActivity main = open(start(AimSplashActivity.class), AimMainActivity.class);
		toMeTab(main);
		return main;
	}

	/** A new user signed in through the login screen, on the main screen it opens, "me" tab. */
	private AimMainActivity loggedIn(String phone) throws Exception {
		AimMainActivity main = open(newUser(phone, PWD), AimMainActivity.class);
		toMeTab(main);
		return main;
	}

	private void toMeTab(AimMainActivity main) {
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(3);
		ShadowLooper.idleMainLooper();
	}

	/** The sign-up screen with a valid captcha, the SMS code sent to phone and typed in, and the password. */
	private AimRegisterActivity registerForm(String phone) {
		AimRegisterActivity reg = captchaShown(start(AimRegisterActivity.class));
		type(reg, R.id.cet_image_otp, server.lastCaptchaCode());
		waitFor("captcha check", () -> reg.findViewById(R.id.tv_send_verify).isEnabled());
		type(reg, R.id.mobile_edt, phone);
		click(reg, R.id.tv_send_verify);
		waitFor("SMS code", () -> "验证码已发送".equals(toast()));
		type(reg, R.id.verify_code_edt, server.lastOtp());
		type(reg, R.id.pwd_edt, PWD);
		return reg;
	}

	/** Whether the screen started last is of that type. */
	private static boolean isNext(Class<?> type) {
		// Peeks at the application's queue of started activities without taking the intent, so
		// started can still take it afterwards.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		return next != null && type.getName().equals(next.getComponent().getClassName());
	}

	/** The sign-up screen once its captcha image (not the layout's placeholder) shows: its token has come. */
	private AimRegisterActivity captchaShown(AimRegisterActivity reg) {
		ImageView captcha = (ImageView) reg.findViewById(R.id.iv_image_otp);
		// The layout's placeholder is the platform's gallery icon; a drawable from any other
		// resource means the server's captcha has loaded.
		waitFor("captcha image", () -> shadowOf(captcha.getDrawable()).getCreatedFromResId() != android.R.drawable.ic_menu_gallery);
		return reg;
	}

	/** Asserts that from started type next and brings that screen up. */
	private <T extends Activity> T open(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, started(from, type)).setup().get();
	}

	/** The click answers with the toast and sends no request. */
	private void refuses(Activity screen, int button, String toast) throws Exception {
		// The counter is read before and after the click; equal values mean no request was queued.
		int before = requestsSent();
		click(screen, button);
		assertEquals(toast, toast());
		assertEquals("requests sent", before, requestsSent());
	}

	/** How many requests the app has handed to its request queue so far. */
	private static int requestsSent() throws Exception {
		// Reads ApiClient's static queue by reflection; null means the app has not made its queue
		// yet, so nothing was sent.
		Field client = ApiClient.class.getDeclaredField("queue");
		client.setAccessible(true);
		Object queue = client.get(null);
		if (queue == null) {
			return 0;
		}
		// Volley's RequestQueue raises this counter once for each request added, so it counts
		// every request the app queued.
		Field sequence = com.android.volley.RequestQueue.class.getDeclaredField("mSequenceGenerator");
		sequence.setAccessible(true);
		return ((java.util.concurrent.atomic.AtomicInteger) sequence.get(queue)).get();
	}

	private void assertLoggedOutTo(Activity from) {
		Intent login = started(from, AimLoginActivity.class);
		// Both flags must be set, so login opens in a new task with the earlier screens cleared;
		// any other flags are masked off.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		assertEquals(0, CommonData.loginStatus);
		// The stored phone is cleared to an empty string.
		assertEquals("", PrefsStore.getString("cellphone", from));
	}

	/** Sets the signed-in user's gesture on the server as the set-up screen sends it. */
	private static void setGesture(String phone, String gesture) throws Exception {
		// Hashes the pattern with the salt the server gives for this phone and stores it with the
		// signed-in user's token.
		http("PUT", ApiEndpoints.gesturePasswordUrl(), ApiEndpoints.gestureJson(PasswordWrapper.hashPasswordPlain(gesture, salt(phone))));
	}

	/** Points the app's sign-in requests at a closed port: no answer comes. */
	private static void noAnswer() {
		// Only mainBaseUrl changes, and server.pointAppAt restores it.
		ApiEndpoints.mainBaseUrl = "http://127.0.0.1:1";
	}

	private static JSONObject gestureSignin(String phone, String gesture) throws Exception {
		return http("POST", ApiEndpoints.gestureSigninUrl(), ApiEndpoints.gestureSigninJson(phone, PasswordWrapper.hashPasswordPlain(gesture, salt(phone))));
	}

	private static String salt(String phone) throws Exception {
		return http("GET", ApiEndpoints.signinSaltUrl(phone), null).getJSONObject("data").getString("salt");
	}

	/** Draws the points (0-8, row by row) with one finger on the screen's laid-out gesture view. */
	private static void draw(Activity screen, int id, String points) {
		draw(screen.findViewById(id), points);
	}

	static void draw(View lock, String points) {
		// The grid is a square of side min(width, height), centred and split into three cells a
		// side; in a 300 by 450 view the cell is 100, left 0, top 75, so point 5 (column 2, row 1)
		// is touched at x 250, y 225.
		float cell = Math.min(lock.getWidth(), lock.getHeight()) / 3f;
		float left = (lock.getWidth() - 3 * cell) / 2f, top = (lock.getHeight() - 3 * cell) / 2f;
		// Every event shares one down time and event time.
		long t = SystemClock.uptimeMillis();
		float x = 0, y = 0;
		for (int i = 0; i < points.length(); i++) {
			// Each character is read as a digit, so only 0 to 8 land inside the grid.
			int p = points.charAt(i) - '0';
			x = left + cell * (p % 3 + 0.5f);
			y = top + cell * (p / 3 + 0.5f);
			// The first point goes down and the rest move; the up comes at the last point, or at
			// 0,0 for an empty string. An unlaid view has width zero, so every point would fall at
			// its corner.
			lock.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
		}
		lock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		// Runs what the gesture view posted before the caller reads the screen.
		ShadowLooper.idleMainLooper();
	}
}
