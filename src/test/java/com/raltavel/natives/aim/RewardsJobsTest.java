/*
 * Robolectric tests of the rewards screens: the experience coupon from the home tab through
 * payment to its benefit, the user's coupon list and its empty state, red packets and points split
 * into pager tabs, and the invite panel with its rewards and sharing. Users are created through
 * the app's endpoints. investorWithRedPacket buys a product paid partly with a 10.00 red packet
 * and with points, which gives the later tests a used packet and spent points to read. A screen
 * opened by a tap is started from the intent the previous screen recorded. Its result is passed
 * back by hand with result(), because Robolectric does not deliver results between screens started
 * this way.
 */
package com.raltavel.natives.aim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.natives.aim.activity.*;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.PasswordWrapper;
import com.raltavel.natives.aim.util.PrefsStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J27-J31: experience coupons, red packets, points and invite, through the screens and the stand-in server. */
public class RewardsJobsTest extends AppTest {

	/**
	 * PWD is the sign-in password; TRADE is the trade password, hashed with the salt current at
	 * the time of each call.
	 */
	private static final String PWD = "abc12345", TRADE = "trade888";

	/** A signed-in user with a trade password (set through the reset endpoints, as the app does). */
	private void userWithTradePassword(String phone) throws Exception {
		newUser(phone, PWD);
		http("GET", ApiEndpoints.accountResetOtpUrl(), null);
		// The OTP must be validated before the password PUT that stores the trade password hash.
		http("POST", ApiEndpoints.resetPasswordValidateUrl(), ApiEndpoints.smsCodeJson(server.lastOtp()));
		String salt = http("GET", ApiEndpoints.signinSaltUrl(phone), null).getJSONObject("data").getString("salt");
		JSONObject r = http("PUT", ApiEndpoints.accountResetPasswordUrl(), ApiEndpoints.passwordJson(PasswordWrapper.hashPasswordPlain(TRADE, salt)));
		assertEquals(r.toString(), 0, r.getInt("error"));
	}

	private static void result(Activity from, Intent sent, Activity to) {
		// The original intent goes back with the result so the receiver can match it to its
		// request; idling then runs the work the result posts.
		shadowOf(from).receiveResult(sent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** J27: from the home tab's coupon icon, the newbie coupon is picked, paid with SMS code and trade password, and the product shows it used. */
	@Test
	public void experienceCouponIsUsedOnTheExperienceProduct() throws Exception {
		userWithTradePassword("13900040001");
		AimMainActivity main = start(AimMainActivity.class);
		// Before the coupon flow, the home description shows the aim_common_bid text.
		assertEquals(main.getString(R.string.aim_common_bid), text(main, R.id.tv_main_desc));
		click(main, R.id.iv_main_coupon);
		Intent[] toPay = new Intent[1];
		// Each poll takes one started intent off the queue, so intents for other screens are
		// skipped until the detail screen's turns up; the one-element array carries that intent
		// out of the lambda.
		waitFor("the experience product", () -> (toPay[0] = shadowOf(main).getNextStartedActivity()) != null
				&& toPay[0].getComponent().getClassName().equals(AimExpDetailActivity.class.getName()));
		AimExpDetailActivity detail = start(AimExpDetailActivity.class, toPay[0]);
		// The button is tapped on every poll because its intent carries couponId only once the
		// coupon has loaded.
		waitFor("the coupon", () -> {
			detail.findViewById(R.id.btn_newer_exp_now).performClick();
			toPay[0] = shadowOf(detail).getNextStartedActivity();
			return toPay[0] != null && toPay[0].getStringExtra("couponId") != null;
		});
		AimExpPayActivity pay = start(AimExpPayActivity.class, toPay[0]);
		waitFor("the amount", () -> text(pay, R.id.tv_exp_pay_amount).contains("8888.00"));

		// The coupon is picked in the list screen and its result fed back, after which the
		// expected-return text fills in.
		click(pay, R.id.rl_exp_pay_select);
		Intent toList = started(pay, AimExpListActivity.class);
		AimExpListActivity list = start(AimExpListActivity.class, toList);
		ListView coupons = (ListView) list.findViewById(R.id.lv_newer_exp_list);
		waitFor("the coupon list", () -> coupons.getAdapter().getCount() == 1);
		coupons.performItemClick(null, 0, 0);
		result(pay, toList, list);
		assertTrue(text(pay, R.id.tv_exp_pay_expect).length() > 1);

		click(pay, R.id.btn_newer_exp_pay);
		// Paying with no code entered shows the OTP prompt first.
		assertEquals(pay.getString(R.string.aim_common_input_otp), toast());
		click(pay, R.id.tv_exp_sendotp);
		waitFor("the code", () -> "验证码已发送".equals(toast()) && server.lastOtp() != null);
		// The appended 0 makes the code wrong; the trade password dialog still opens, and the
		// server rejects the code.
		type(pay, R.id.cet_exp_otp, server.lastOtp() + "0");
		click(pay, R.id.btn_newer_exp_pay);
		Dialog psw = ShadowDialog.getLatestDialog();
		((TextView) psw.findViewById(R.id.cet_pay_psw)).setText(TRADE);
		psw.findViewById(R.id.tv_psw_ok).performClick();
		// a mistyped code: the server's message, and the loading closes; the right code then pays
		waitForToast("短信验证码错误");
		// The loading dialog must be closed after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		type(pay, R.id.cet_exp_otp, server.lastOtp());
		// No password entry follows this tap; the screen must finish and put expStatus 1 in its
		// result.
		click(pay, R.id.btn_newer_exp_pay);
		waitFor("the payment", pay::isFinishing);
		assertEquals(pay.getString(R.string.aim_exp_success), toast());
		assertEquals(1, shadowOf(pay).getResultIntent().getIntExtra("expStatus", 0));

		// Once the detail screen gets the pay result, its button is disabled, the status icon is
		// the used one, and the investor count reads 121.
		result(detail, toPay[0], pay);
		assertFalse(detail.findViewById(R.id.btn_newer_exp_now).isEnabled());
		assertEquals(R.drawable.aim_newerexp_used, shadowOf(detail.findViewById(R.id.iv_exp_status).getBackground()).getCreatedFromResId());
		assertEquals("121人已投资", text(detail, R.id.tv_exp_peoples));

		AimMyExpActivity mine = start(AimMyExpActivity.class);
		ListView myList = (ListView) mine.findViewById(R.id.lv_exp_list);
		// The coupon now shows in the user's own list, and its row opens the benefit screen with
		// the amount, a 12.0% expected return and a two-decimal total.
		waitFor("my coupons", () -> myList.getAdapter().getCount() == 1);
		myList.performItemClick(null, 0, 0);
		AimExpBenefitActivity benefit = start(AimExpBenefitActivity.class, started(mine, AimExpBenefitActivity.class));
		waitFor("the benefit", () -> text(benefit, R.id.tv_exp_amount).equals("8888.00"));
		assertEquals("12.0%", text(benefit, R.id.tv_expect_year_return));
		assertTrue(text(benefit, R.id.tv_exp_expect_total).matches("\\d+\\.\\d\\d"));
	}

	/** J28: an unused coupon opens its description, whose "use" leads to its product; no coupon shows the empty state. */
	@Test
	public void myExperienceCouponsAndTheirDescription() throws Exception {
		newUser("13900040002", PWD);
		ActivityController<AimMyExpActivity> c = Robolectric.buildActivity(AimMyExpActivity.class).setup();
		AimMyExpActivity mine = c.get();
		ListView list = (ListView) mine.findViewById(R.id.lv_exp_list);
		// A new user holds one coupon of 8888.00, and the total shows that amount.
		waitFor("my coupons", () -> list.getAdapter().getCount() == 1 && text(mine, R.id.tv_exp_total).equals("8888.00"));
		list.performItemClick(null, 0, 0);
		AimExpDescActivity desc = start(AimExpDescActivity.class, started(mine, AimExpDescActivity.class));
		waitFor("the coupon", () -> desc.findViewById(R.id.btn_exp_use).getVisibility() == View.VISIBLE);
		assertEquals("8888.00", text(desc, R.id.tv_exp_amount));
		assertEquals("新手体验标", text(desc, R.id.tv_exp_products));
		click(desc, R.id.btn_exp_use);
		assertEquals("N0001", started(desc, AimExpDetailActivity.class).getStringExtra("productId"));

		// With new-user gifts off, the next user holds no coupon, and resuming reloads the screen
		// into its empty state: the message and image show and the list is hidden.
		server.setNewUserGifts(false);
		newUser("13900040003", PWD);
		c.pause().resume();
		waitForToast(mine.getString(R.string.aim_common_no_exp));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.iv_exp_none).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		// coupons again after the empty state: the list shows again
		signIn("13900040002", PWD);
		// Back as the first user, resuming must show the list again rather than leave the empty
		// state in place.
		c.pause().resume();
		waitFor("the list again", () -> list.getVisibility() == View.VISIBLE);
	}

	/** A user with a trade password, real name and bound card who bought P1001 with the 10-yuan red packet and 100 points. */
	private void investorWithRedPacket(String phone) throws Exception {
		userWithTradePassword(phone);
		http("POST", ApiEndpoints.accountAuthUrl(), ApiEndpoints.realNameJson("张三", "110101199003071233"));
		http("GET", ApiEndpoints.cardsOtpUrl(phone), null);
		JSONObject r = http("POST", ApiEndpoints.accountCardsUrl(), ApiEndpoints.bindCardJson("", "", "6222020000000001", "ICBC", phone, server.lastOtp()));
		assertEquals(r.toString(), 0, r.getInt("error"));
		String packet = null;
		// Picks the category coupon worth 10.00; if none matches, packet stays null.
		JSONArray all = http("GET", ApiEndpoints.couponsCategoryUrl(), null).getJSONArray("data");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("amount").equals("10.00"))
				packet = all.getJSONObject(i).getString("couponId");
		// Places an order of 1000.
		String no = http("POST", ApiEndpoints.bizOrdersUrl(), ApiEndpoints.orderJson("P1001", "1000")).getJSONObject("data").getString("orderNo");
		String serial = http("POST", ApiEndpoints.orderTradeConfirmUrl(no), null).getJSONObject("data").getString("tradeSerialNo");
		String salt = http("GET", ApiEndpoints.signinSaltUrl(phone), null).getJSONObject("data").getString("salt");
		server.bank().setPays(true);
		// 989.00 + 1.00 + 10.00 = 1000, the order amount; the bank was set to pay just before this
		// call.
		r = http("POST", ApiEndpoints.tradesPayUrl(), ApiEndpoints.payItemsJson(serial, PasswordWrapper.hashPasswordPlain(TRADE, salt), "0.0", "989.00", "1.00", "10.00", packet));
		assertEquals(r.toString(), 0, r.getInt("error"));
	}

	/** The view of the pager's page at index, after its tab is tapped. */
	private static View page(Activity a, int index) {
		((ViewGroup) a.findViewById(R.id.ll_column_container)).getChildAt(index).performClick();
		// Idling lets the tab's click switch the pager and create the page's view.
		ShadowLooper.idleMainLooper();
		ViewPager pager = (ViewPager) a.findViewById(R.id.vp_layout);
		// The page is read through the adapter's item at index; its getView is null until that
		// fragment's view has been created.
		return ((Fragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(index)).getView();
	}

	/** The page the rules link opens shows the rules. */
	private void rulesOpen(Activity from, int link, Class<? extends Activity> page) {
		click(from, link);
		String shown = texts(start(page, started(from, page)).getWindow().getDecorView());
		// The text must be longer than 50 characters and contain no "%", which an unfilled format
		// placeholder would leave behind.
		assertTrue(shown, shown.length() > 50 && !shown.contains("%"));
	}

	/** J29: red packets split into unused, used and expired tabs; the rule link opens the rules. */
	@Test
	public void redPacketsInTheirTabsAndTheRules() throws Exception {
		investorWithRedPacket("13900040004");
		AimRedPacketsActivity packets = start(AimRedPacketsActivity.class);
		waitFor("the red packets", () -> ((ViewPager) packets.findViewById(R.id.vp_layout)).getAdapter() != null);
		// Checks the three tab labels in order.
		assertEquals("未使用\n已使用\n已过期\n", texts(packets.findViewById(R.id.ll_column_container)));
		ListView unused = (ListView) page(packets, 0).findViewById(R.id.lv_red_packets);
		assertEquals(1, unused.getAdapter().getCount());
		String unusedRow = texts(unused.getAdapter().getView(0, null, unused));
		// The one unused packet is 50.00, usable on investments of 5000 or more; the 10.00 packet
		// spent on the purchase sits on the used tab with the used icon, and the expired tab shows
		// no data.
		assertTrue(unusedRow, unusedRow.startsWith("50.00\n使用规则：投资满5000元可用\n"));
		ListView used = (ListView) page(packets, 1).findViewById(R.id.lv_red_packets);
		View row = used.getAdapter().getView(0, null, used);
		assertTrue(texts(row).startsWith("10.00"));
		assertEquals(R.drawable.aim_redpacket_used, shadowOf(row.findViewById(R.id.iv_packet_status).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, page(packets, 2).findViewById(R.id.rl_no_data).getVisibility());

		rulesOpen(packets, R.id.tv_redpackets_rule, AimRedPacketRuleActivity.class);
	}

	/** J30: the points balance and the history in all / gained / spent tabs; the rule link opens the rules. */
	@Test
	public void pointsBalanceHistoryAndRules() throws Exception {
		investorWithRedPacket("13900040005");
		AimPointListActivity points = start(AimPointListActivity.class);
		// The 500 registration points minus the 100 spent on the purchase leave 400.
		waitFor("the points", () -> text(points, R.id.tv_point_count).equals("400")
				&& ((ViewPager) points.findViewById(R.id.vp_layout)).getAdapter() != null);
		ListView all = (ListView) page(points, 0).findViewById(R.id.lv_point_list);
		// The all tab holds both entries, the gained tab starts with the +500 registration row,
		// and the spent tab holds the single -100 row.
		assertEquals(2, all.getAdapter().getCount());
		ListView gained = (ListView) page(points, 1).findViewById(R.id.lv_point_list);
		assertTrue(texts(gained.getAdapter().getView(0, null, gained)).endsWith("注册赠送积分\n+500\n"));
		ListView spent = (ListView) page(points, 2).findViewById(R.id.lv_point_list);
		assertEquals(1, spent.getAdapter().getCount());
		assertTrue(texts(spent.getAdapter().getView(0, null, spent)).endsWith("-100\n"));

		rulesOpen(points, R.id.tv_point_rule, AimPointRuleActivity.class);
	}

	/** J31: the panel follows real name and card, the referral QR and rewards show, and each platform shares the referral link. */
	@Test
	public void inviteFriendsPanelRewardsAndSharing() throws Exception {
		signUp("13900040006", PWD);
		// The captcha is solved with the code the server holds for its token; a second user then
		// quick-signs-up naming the first as referee.
		JSONObject captcha = http("GET", ApiEndpoints.captchaUrl(), null).getJSONObject("data");
		String code = server.captchaCode(captcha.getString("token"));
		http("POST", ApiEndpoints.captchaValidateUrl(), ApiEndpoints.captchaJson(code, captcha.getString("token")));
		http("GET", ApiEndpoints.quickSignupOtpUrl("13900040007", captcha.getString("token")), null);
		http("POST", ApiEndpoints.quickSignupUrl(), ApiEndpoints.quickSignupWithRefereeJson("13900040007", PasswordWrapper.hash(PWD),
				server.lastOtp(), 1, code, captcha.getString("token"), "13900040006"));
		// The referrer signs in, so the panel loads that user's rewards.
		signIn("13900040006", PWD);
		ActivityController<AimInviteActivity> c = Robolectric.buildActivity(AimInviteActivity.class).setup();
		AimInviteActivity invite = c.get();
		// One referral brings 50 points and no cash yet, and the QR image must be set as well.
		waitFor("the rewards and QR code", () -> text(invite, R.id.tv_point_reward).equals("累计获得50积分")
				&& text(invite, R.id.tv_cash_reward).equals("累计获得现金奖励0.00元")
				&& ((ImageView) invite.findViewById(R.id.iv_invite_img)).getDrawable() != null);
		// With no real name stored, the button offers verification and opens the binding screen
		// with invite set.
		assertEquals(invite.getString(R.string.aim_common_verify), text(invite, R.id.btn_invite_bind));
		click(invite, R.id.btn_invite_bind);
		assertTrue(started(invite, AimPayBindingActivity.class).getBooleanExtra("invite", false));
		// The panel reads the stored name and bank code on resume: a stored name turns the button
		// into the bind label, and a stored bank code swaps ll_bind_0 for ll_bind_1.
		PrefsStore.putString("userNamePsw", "张三", invite);
		c.pause().resume();
		assertEquals(invite.getString(R.string.aim_common_bind_imme), text(invite, R.id.btn_invite_bind));
		PrefsStore.putString("bankNo", "ICBC", invite);
		c.pause().resume();
		assertEquals(View.GONE, invite.findViewById(R.id.ll_bind_0).getVisibility());
		assertEquals(View.VISIBLE, invite.findViewById(R.id.ll_bind_1).getVisibility());

		click(invite, R.id.btn_invite_wechat);
		// With nothing installed that can take a plain-text send, sharing fails with
		// aim_share_failed.
		assertEquals(invite.getString(R.string.aim_share_failed), toast());
		ComponentName app = new ComponentName("com.example.share", "com.example.share.Send");
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("text/plain");
		shadowOf(invite.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(invite.getPackageManager()).addIntentFilterForActivity(app, send);
		for (int id : new int[] {R.id.btn_invite_circle, R.id.btn_invite_wechat, R.id.btn_invite_qq, R.id.btn_invite_weibo}) {
			// Clears recorded toasts so each check sees only this click's message.
			ShadowToast.reset();
			click(invite, id);
			assertEquals(invite.getString(R.string.aim_share_ok), toast());
			// The started intent is a chooser whose EXTRA_INTENT holds the send intent; its text
			// must end with the referral link and an R-prefixed numeric token.
			Intent shared = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).matches(".+ https://m\\.share\\.example/#/refer\\?token=R\\d+"));
		}
	}
}
