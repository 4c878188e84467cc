/*
 * Robolectric tests of recharge, withdrawal, the bill and contract download, for a user with a
 * trade password and a bound card. The static helpers set that user up and move money only through
 * the app's own endpoints, each time with a fresh OTP and a freshly salted trade-password hash;
 * MoneyRulesTest calls them too. Each test drives the screens from the main screen's "me" tab and
 * checks the toast each wrong input gives before anything is sent. It then reads the result back
 * from the balance, which must update after the main screen is paused and resumed, and from the
 * bill's rows.
 */
package com.raltavel.natives.aim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.natives.aim.activity.AimMainActivity;
import com.raltavel.natives.aim.activity.AimMyBillActivity;
import com.raltavel.natives.aim.activity.AimProductIntroduceActivity;
import com.raltavel.natives.aim.activity.aimOrderDetailActivity;
import com.raltavel.natives.aim.activity.aimAccountRecharge;
import com.raltavel.natives.aim.activity.aimAccountWithDraw;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.PasswordWrapper;
import com.raltavel.natives.aim.widget.XListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/** J16-J18, J43: recharge, withdraw, the bill and the contract PDF, as a signed-in user with a bound card. */
public class MoneyJobsTest extends AppTest {

	/**
	 * The card number ends in 5678, the tail the screens show; LOGIN is the sign-in password, and
	 * TRADE is the trade password that tradeHash salts.
	 */
	static final String CARD = "6222020200012345678", LOGIN = "abc12345", TRADE = "trade123";

	/** A signed-in user with a trade password and a bound ICBC card, set up through the app's endpoints. */
	static void cardUser(AppTest t, String phone) throws Exception {
		CommonData.isForeground = true;
		Activity login = t.newUser(phone, LOGIN);
		// Drains the intents sign-in started, so a later started(...) finds the screen that a tap
		// opens.
		while (shadowOf(login).getNextStartedActivity() != null) {
			// the screens sign-in opened
		}
		// The reset OTP must be requested and validated before the password PUT, which sets the
		// trade password to its salted hash.
		http("GET", ApiEndpoints.accountResetOtpUrl(), null);
		ok(http("POST", ApiEndpoints.resetPasswordValidateUrl(), ApiEndpoints.smsCodeJson(t.server.lastOtp())));
		ok(http("PUT", ApiEndpoints.accountResetPasswordUrl(), ApiEndpoints.passwordJson(tradeHash(phone))));
		// Real-name data is sent before the card is bound, and the bind call uses the card OTP
		// requested just before it.
		ok(http("POST", ApiEndpoints.accountAuthUrl(), ApiEndpoints.realNameJson("张三", "11010519491231002X")));
		http("GET", ApiEndpoints.cardsOtpUrl(phone), null);
		ok(http("POST", ApiEndpoints.accountCardsUrl(), ApiEndpoints.bindCardJson("", "", CARD, "ICBC", phone, t.server.lastOtp())));
	}

	static String tradeHash(String phone) throws Exception {
		// The salt is fetched again for the phone on every call, so the hash matches what the
		// server checks at that moment.
		String salt = http("GET", ApiEndpoints.signinSaltUrl(phone), null).getJSONObject("data").getString("salt");
		return PasswordWrapper.hashPasswordPlain(TRADE, salt);
	}

	/** Money in and out through the app's endpoints (the bank stand-in set to pay). */
	static void deposit(AppTest t, String phone, String amount) throws Exception {
		// The bank is set to pay before the deposit is sent; withdraw leaves that setting as it
		// is.
		t.server.bank().setPays(true);
		http("GET", ApiEndpoints.depositOtpUrl(), null);
		ok(http("POST", ApiEndpoints.depositUrl(), ApiEndpoints.purchaseJson(tradeHash(phone), amount, t.server.lastOtp())));
	}

	static void withdraw(AppTest t, String phone, String amount) throws Exception {
		http("GET", ApiEndpoints.withdrawOtpUrl(), null);
		ok(http("POST", ApiEndpoints.withdrawUrl(), ApiEndpoints.purchaseJson(tradeHash(phone), amount, t.server.lastOtp())));
	}

	static void ok(JSONObject reply) throws Exception {
		// The whole reply is the failure message, so a non-zero error shows what the server sent.
		assertEquals(reply.toString(), 0, reply.getInt("error"));
	}

	/** The main screen on its "me" tab, its balance loaded. */
	ActivityController<AimMainActivity> meTab(String balance) {
		// The "my" extra opens the main screen on its "me" tab; setup takes it through create,
		// start and resume.
		ActivityController<AimMainActivity> main = Robolectric.buildActivity(AimMainActivity.class,
				new Intent().putExtra("my", true)).setup();
		waitFor("balance " + balance, () -> balance.equals(text(main.get(), R.id.tv_balance_amount)));
		return main;
	}

	/** The bill's rows, one a line: "time amount icon". */
	static String rows(AimMyBillActivity bill) {
		ListView list = (ListView) bill.findViewById(R.id.lv_my_bill);
		// getAdapter returns a HeaderViewListAdapter; its wrapped adapter holds only the data
		// rows, so the count leaves out the header and footer.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			// The icon is identified by the drawable resource it was created from, turned below
			// into its entry name, such as aim_bill_1_charge.
			int icon = shadowOf(row.findViewById(R.id.iv_bill_status).getBackground()).getCreatedFromResId();
			out.append(((TextView) row.findViewById(R.id.tv_bill_time)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.tv_bill_amount)).getText()).append(' ')
					.append(bill.getResources().getResourceEntryName(icon)).append('\n');
		}
		return out.toString();
	}

	/** The bill opened from the "me" tab's menu, once it shows n rows. */
	AimMyBillActivity bill(AimMainActivity main, int n) {
		GridView grid = (GridView) main.findViewById(R.id.gv_my);
		// Position 2 of the "me" grid is the bill entry.
		grid.performItemClick(grid, 2, 2);
		AimMyBillActivity bill = start(AimMyBillActivity.class, started(main, AimMyBillActivity.class));
		// Both checks are needed: an empty string split on newlines gives one element, so a count
		// of 1 alone would also pass for a bill with no rows.
		waitFor(n + " bill rows", () -> rows(bill).split("\n").length == n && !rows(bill).isEmpty());
		return bill;
	}

	@Test
	public void rechargeFromBoundCard() throws Exception {
		cardUser(this, "13900020001");
		ActivityController<AimMainActivity> main = meTab("0.00");
		click(main.get(), R.id.btn_my_charge);
		aimAccountRecharge charge = start(aimAccountRecharge.class, started(main.get(), aimAccountRecharge.class));
		// The hint arrives together with the card's limit, so the test waits for it before reading
		// the bank name and card tail.
		waitFor("limit hint", () -> text(charge, R.id.textLimitOut).equals("温馨提示：该卡本次充值最多5万元"));
		assertEquals("工商银行", text(charge, R.id.tv_bank_name));
		assertEquals("尾号5678", text(charge, R.id.cardNo));

		// harmless mistakes: the toast the code names, nothing sent (no loading dialog)
		int dialogs = ShadowDialog.getShownDialogs().size();
		click(charge, R.id.btn_recharge);
		assertEquals("请输入充值金额", toast());
		// The checks run in a fixed order: with 0.99 typed and no password, the password message
		// comes first, and the minimum-amount message shows only once a password is there.
		type(charge, R.id.totalAmount, "0.99");
		click(charge, R.id.btn_recharge);
		assertEquals("请输入交易密码", toast());
		type(charge, R.id.password, TRADE);
		click(charge, R.id.btn_recharge);
		assertEquals("充值金额必须大于1元", toast());
		type(charge, R.id.totalAmount, "100");
		click(charge, R.id.btn_recharge);
		assertEquals("请输入验证码", toast());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		click(charge, R.id.tv_charge_sendotp);
		waitFor("code toast", () -> "验证码已发送".equals(toast()));
		assertEquals("验证码已发送至13900020001", text(charge, R.id.tv_charge_otp_prompt));
		// The resend countdown starts at 60 seconds and steps once a second, so one idle second
		// shows 59 while the button stays disabled.
		assertEquals("60秒后重新发送", text(charge, R.id.tv_charge_sendotp));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("59秒后重新发送", text(charge, R.id.tv_charge_sendotp));
		assertFalse(charge.findViewById(R.id.tv_charge_sendotp).isEnabled());
		type(charge, R.id.cet_charge_otp, server.lastOtp());

		// the bank stand-in does not pay: the failure shows, the screen stays
		click(charge, R.id.btn_recharge);
		waitForToast("银行扣款未成功，充值失败");
		assertFalse(charge.isFinishing());

		// the code is spent: once the countdown has run out a new one is sent
		ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
		// 1 + 59 seconds have now passed, so the countdown is over and the send label is back.
		assertEquals("发送验证码", text(charge, R.id.tv_charge_sendotp));
		click(charge, R.id.tv_charge_sendotp);
		waitFor("code toast", () -> "验证码已发送".equals(toast()));
		type(charge, R.id.cet_charge_otp, server.lastOtp());
		// The bank now pays; success finishes the screen and returns RESULT_OK to the caller.
		server.bank().setPays(true);
		click(charge, R.id.btn_recharge);
		waitForToast("充值成功");
		assertTrue(charge.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(charge).getResultCode());

		main.pause().resume();
		waitFor("balance 100.00", () -> "100.00".equals(text(main.get(), R.id.tv_balance_amount)));
		// The single row holds the time, the amount 100.00 and the charge icon.
		assertTrue(rows(bill(main.get(), 1)).matches(TIME + " 100.00 aim_bill_1_charge\n"));
	}

	/**
	 * Matches the bill's time: a four-digit year, then two-digit month and day separated by
	 * slashes, then hour and minute.
	 */
	static final String TIME = "\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d";

	@Test
	public void withdrawToBoundCard() throws Exception {
		cardUser(this, "13900020002");
		// The deposit of 100 comes first, so the tab opens showing 100.00.
		deposit(this, "13900020002", "100");
		ActivityController<AimMainActivity> main = meTab("100.00");
		click(main.get(), R.id.btn_my_withdraw);
		aimAccountWithDraw out = start(aimAccountWithDraw.class, started(main.get(), aimAccountWithDraw.class));
		waitFor("limit hint", () -> text(out, R.id.textLimitOut).equals("温馨提示：单笔限额5万元，每月可免费提现3次"));
		assertEquals("100.00|工商银行|尾号5678", text(out, R.id.available) + "|" + text(out, R.id.tv_withdraw_bank_name)
				+ "|" + text(out, R.id.tv_withdraw_card_no));

		// Same order of checks as for recharge, and the empty-amount message is the same text the
		// recharge screen shows.
		int dialogs = ShadowDialog.getShownDialogs().size();
		click(out, R.id.btn_withdraw);
		assertEquals("请输入充值金额", toast());
		type(out, R.id.totalAmount, "100.01");
		click(out, R.id.btn_withdraw);
		assertEquals("请输入交易密码", toast());
		type(out, R.id.password, TRADE);
		click(out, R.id.btn_withdraw);
		// 100.01 is above the 100.00 balance, and this check comes before the minimum-amount
		// check.
		assertEquals("提现金额不能大于账户余额100.00", toast());
		type(out, R.id.totalAmount, "0.99");
		click(out, R.id.btn_withdraw);
		assertEquals("提现金额必须大于1元", toast());
		type(out, R.id.totalAmount, "30");
		click(out, R.id.btn_withdraw);
		assertEquals("请输入验证码", toast());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		click(out, R.id.tv_withdraw_sendotp);
		waitFor("code toast", () -> "验证码已发送".equals(toast()));
		assertEquals("60秒后重新发送", text(out, R.id.tv_withdraw_sendotp));
		type(out, R.id.cet_withdraw_otp, server.lastOtp());
		click(out, R.id.btn_withdraw);
		waitForToast("提现成功");
		assertTrue(out.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(out).getResultCode());

		main.pause().resume();
		// 100 − 30 = 70; this first withdrawal is free, so the bill has no fee row, just two rows,
		// newest first.
		waitFor("balance 70.00", () -> "70.00".equals(text(main.get(), R.id.tv_balance_amount)));
		assertTrue(rows(bill(main.get(), 2)).matches(TIME + " -30.00 aim_bill_2_withdraw\n" + TIME + " 100.00 aim_bill_1_charge\n"));
	}

	@Test
	public void billPagesOnPullWithoutRepeats() throws Exception {
		String phone = "13900020003";
		org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // as a finger puts the screen
		cardUser(this, phone);
		// Nine deposits of 100 to 900 and four withdrawals of 1 to 4 yuan; the fourth also takes a
		// 2.00 fee, so the balance is 4500 − 10 − 2 = 4488.00.
		for (int i = 1; i <= 9; i++)
			deposit(this, phone, i + "00");
		for (int i = 1; i <= 4; i++)
			withdraw(this, phone, String.valueOf(i)); // the fourth is not free: a fee row too
		// The first page holds ten rows, newest first: the fee, the four withdrawals and the
		// charges from 900 down to 500.
		AimMyBillActivity bill = bill(meTab("4488.00").get(), 10);
		String page1 = rows(bill);
		assertTrue(page1, page1.matches("(" + TIME + " -2.00 aim_bill_10_fee\n)(" + TIME + " -\\d.00 aim_bill_2_withdraw\n){4}("
				+ TIME + " \\d00.00 aim_bill_1_charge\n){5}"));

		// A new row on top means the server's second page would now begin with the 500 charge,
		// which is already on screen.
		deposit(this, phone, "1000"); // the server's pages shift by one row
		XListView list = (XListView) bill.findViewById(R.id.lv_my_bill);
		// A drag of 390 pixels down, fed straight to onTouchEvent, is the pull that asks for the
		// next page here.
		Runnable pull = () -> {
			list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 400, 0));
			list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 400, 0));
		};
		// offline, then no answer: each pull closes its header and page 2 stays the next page
		android.net.ConnectivityManager net = bill.getSystemService(android.net.ConnectivityManager.class);
		android.net.NetworkInfo online = net.getActiveNetworkInfo();
		shadowOf(net).setActiveNetworkInfo(null);
		pull.run();
		shadowOf(net).setActiveNetworkInfo(online);
		// Port 1 refuses the connection; the toast must appear and the next page must still be
		// page 2.
		ApiEndpoints.accountBaseUrl = "http://127.0.0.1:1";
		pull.run();
		waitForToast("网络异常，请稍后重试");
		server.pointAppAt();
		pull.run();
		// Page 2 is appended after page 1 and ends with the oldest charge.
		waitFor("page 2", () -> rows(bill).startsWith(page1) && rows(bill).endsWith(" 100.00 aim_bill_1_charge\n"));
		String page2 = rows(bill).substring(page1.length());
		// Exactly four charges, 400 down to 100: the 500 row that shifted onto the server's page 2
		// is not shown twice.
		assertTrue(page2, page2.matches("(" + TIME + " [1-4]00.00 aim_bill_1_charge\n){4}"));
	}

	@Test
	public void contractPdfFromOrderAndProduct() throws Exception {
		String phone = "13900020004";
		cardUser(this, phone);
		deposit(this, phone, "100");
		String orderNo = http("POST", ApiEndpoints.bizOrdersUrl(), ApiEndpoints.orderJson("P1001", "100"))
				.getJSONObject("data").getString("orderNo");
		String trade = http("POST", ApiEndpoints.orderTradeConfirmUrl(orderNo), null).getJSONObject("data").getString("tradeSerialNo");
		// The first amount, 100.0, equals the order and the deposit; the other amounts are zero.
		ok(http("POST", ApiEndpoints.tradesPayUrl(), ApiEndpoints.payItemsJson(trade, tradeHash(phone), "100.0", "0.0", "0.0", "", "")));

		// a PDF viewer is installed: the order's contract is saved in the download folder and handed to it
		ComponentName viewer = new ComponentName("com.example.pdf", "com.example.pdf.Viewer");
		IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
		pdf.addCategory(Intent.CATEGORY_DEFAULT);
		pdf.addDataType("application/pdf");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(viewer);
		pm.addIntentFilterForActivity(viewer, pdf);
		// With checkActivities on, starting an activity that nothing resolves throws, so once the
		// viewer is removed the hand-off fails instead of being recorded.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		aimOrderDetailActivity order = start(aimOrderDetailActivity.class,
				new Intent().putExtra("orderNo", orderNo).putExtra("productId", "P1001"));
		// The contract description becomes visible once the order detail has loaded.
		waitFor("contract", () -> order.findViewById(R.id.tv_contract_desc).getVisibility() == View.VISIBLE);
		click(order, R.id.iv_contract_img);
		// Peeking leaves the intent in the queue for getNextStartedActivity below.
		waitFor("viewer", () -> shadowOf(order).peekNextStartedActivity() != null);
		Intent view = shadowOf(order).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " application/pdf", view.getAction() + " " + view.getType());
		File file = new File(view.getData().getPath());
		// The file sits under the app's files directory, named contract- followed by the order
		// number and .pdf.
		assertEquals(new File(order.getFilesDir(), "aim/dowloads/contract-" + orderNo + ".pdf"), file); // no SD card mounted
		String pdfText = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
		// Read as ASCII, the file must start with the PDF header, name the order, and end with the
		// end-of-file marker and a newline.
		assertTrue(pdfText.startsWith("%PDF-") && pdfText.contains("Contract " + orderNo) && pdfText.endsWith("%%EOF\n"));

		// no viewer: the product introduction's contract downloads, then the message the code names
		pm.removeActivity(viewer);
		AimProductIntroduceActivity intro = start(AimProductIntroduceActivity.class, new Intent().putExtra("productId", "P1002"));
		waitFor("contract row", () -> "合同".equals(text(intro, R.id.aim_product_introduce_4_title)));
		click(intro, R.id.iv_contract_img_1);
		waitFor("no viewer", () -> intro.getString(R.string.aim_common_bid).equals(toast()));
		// This file is named with the lower-case product id, and it is non-empty even though no
		// viewer took it.
		assertTrue(new File(intro.getFilesDir(), "aim/dowloads/contract-p1002.pdf").length() > 0);
	}
}
