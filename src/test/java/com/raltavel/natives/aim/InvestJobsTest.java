/*
 * Exercises browsing, ordering and paying end to end against the test server that the class
 * inherits as server. Helpers act as a user would. account prepares the password, card and deposit
 * over the API. order bids on a detail screen and opens the pay screen. confirm enters the trade
 * password. done carries a result back up the activity chain by hand. Robolectric queues started
 * intents, so most steps drain that queue first; the next started call then sees only the intent
 * that step caused. The bank stays in non-paying mode except where a test turns payment on.
 */
package com.raltavel.natives.aim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.raltavel.natives.aim.activity.AimBuymentActivity;
import com.raltavel.natives.aim.activity.AimFullScreenActivity;
import com.raltavel.natives.aim.activity.AimMainActivity;
import com.raltavel.natives.aim.activity.AimMyBillActivity;
import com.raltavel.natives.aim.activity.AimMyFinanceActivity;
import com.raltavel.natives.aim.activity.AimPayActivity;
import com.raltavel.natives.aim.activity.AimPayBindingActivity;
import com.raltavel.natives.aim.activity.AimPayResultActivity;
import com.raltavel.natives.aim.activity.AimPointSelectActivity;
import com.raltavel.natives.aim.activity.AimProductDetailActivity;
import com.raltavel.natives.aim.activity.AimProductIntroduceActivity;
import com.raltavel.natives.aim.activity.AimProductListActivity;
import com.raltavel.natives.aim.activity.AimRedPacketListActivity;
import com.raltavel.natives.aim.activity.AimWebViewActivity;
import com.raltavel.natives.aim.activity.aimOrderDetailActivity;
import com.raltavel.natives.aim.activity.aimOrdersActivity;
import com.raltavel.natives.aim.activity.aimResetTradeAcitivity;
import com.raltavel.natives.aim.login.AimLoginActivity;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.PasswordWrapper;
import com.raltavel.natives.aim.util.PrefsStore;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J21-J26: browse, buy and pay for products, and the orders. */
public class InvestJobsTest extends AppTest {

	/** Row position of a list, drawn by its adapter. */
	static View row(ListView list, int position) {
		// A null convertView makes the adapter inflate a fresh row, so its texts and child views
		// can be read without the list having laid anything out.
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps a row and returns the product id of the detail screen it opened. */
	String openRow(Activity host, ListView list, int position) {
		// The position doubles as the row id. Idling the main looper then runs whatever the click
		// handler posted before the started intent is read.
		list.performItemClick(row(list, position), position, position);
		ShadowLooper.idleMainLooper();
		return started(host, AimProductDetailActivity.class).getStringExtra("productId");
	}

	@Test
	public void browse() throws Exception {
		newUser("13900030001", "abc12345");
		AimMainActivity main = start(AimMainActivity.class);
		// The home card fills in from the server asynchronously, so the test polls for the product
		// title before reading the rest of the card.
		waitFor("home card", () -> text(main, R.id.tv_project_title).equals("稳盈30天"));
		assertTrue(texts((View) main.findViewById(R.id.tv_main_rate).getParent()).contains("稳盈30天\n6.5\n30天\n100万\n86人已投资\n"));
		click(main, R.id.tv_main_desc);
		assertEquals("P1001", started(main, AimProductDetailActivity.class).getStringExtra("productId"));

		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
		ListView invest = (ListView) main.findViewById(R.id.lv_invest_list);
		// The first row is a newbie header whose texts arrive later than the count, so both
		// conditions must hold before any row is read.
		waitFor("invest list and its newbie header", () -> invest.getAdapter().getCount() == 5 && !texts(row(invest, 0)).isEmpty());
		assertEquals("12.0\n3\n120\n", texts(row(invest, 0)));
		// Only the fifth row, the sold-out product, shows the status image; rows 1 to 3 keep it
		// hidden.
		for (int i = 1; i < 5; i++)
			assertEquals(i == 4, row(invest, i).findViewById(R.id.iv_product_status).getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.aim_product_selledover, shadowOf(row(invest, 4).findViewById(R.id.iv_product_status).getBackground()).getCreatedFromResId());
		assertTrue(texts(row(invest, 4)).startsWith("稳盈60天(已售罄)\n6.8\n60\n30万\n100\n"));
		assertEquals("P1002", openRow(main, invest, 2));
		// The more link on the header row opens the full product list rather than a detail screen.
		row(invest, 1).findViewById(R.id.tv_product_more).performClick();
		AimProductListActivity list = start(AimProductListActivity.class, started(main, AimProductListActivity.class));
		ListView all = (ListView) list.findViewById(R.id.lv_invest_list);
		waitFor("full list", () -> all.getAdapter().getCount() == 4);
		assertEquals("P0901", openRow(list, all, 3));
		AimProductDetailActivity soldOut = detail("P0901");
		waitFor("product", () -> text(soldOut, R.id.tv_product_title).length() > 0);
		// A sold-out product loads with its bid button disabled and the same sold-out image as its
		// list row.
		assertTrue(!soldOut.findViewById(R.id.btn_product_bid_now).isEnabled());
		assertEquals(R.drawable.aim_product_selledover, shadowOf(soldOut.findViewById(R.id.iv_product_status).getBackground()).getCreatedFromResId());
	}

	static JSONObject ok(JSONObject reply) throws Exception {
		// A non-zero error code fails the test with the whole reply as the message, so the
		// server's reason shows in the output.
		assertEquals(reply.toString(), 0, reply.getInt("error"));
		return reply;
	}

	/** Sets the trade password as the trade-password reset screens do; returns the user's salt. */
	String tradePassword(String phone, String tradePwd) throws Exception {
		// The sign-in salt is reused for the hash, so the stored trade password matches what the
		// app hashes at pay time. The OTP request comes first so that lastOtp holds the code to
		// validate with.
		String salt = ok(http("GET", ApiEndpoints.signinSaltUrl(phone), null)).getJSONObject("data").getString("salt");
		http("GET", ApiEndpoints.accountResetOtpUrl(), null);
		ok(http("POST", ApiEndpoints.resetPasswordValidateUrl(), ApiEndpoints.smsCodeJson(server.lastOtp())));
		ok(http("PUT", ApiEndpoints.accountResetPasswordUrl(), ApiEndpoints.passwordJson(PasswordWrapper.hashPasswordPlain(tradePwd, salt))));
		return salt;
	}

	/** Sets up on the server what other areas' screens do: trade password, real name and card, a paid deposit. */
	void account(String phone, String tradePwd, boolean card, String deposit) throws Exception {
		String salt = tradePassword(phone, tradePwd);
		if (card) {
			// Real-name authentication precedes the card binding, and the card OTP is requested
			// just before bindCardJson reads it back from the server.
			ok(http("POST", ApiEndpoints.accountAuthUrl(), ApiEndpoints.realNameJson("张三", "11010519491231002X")));
			http("GET", ApiEndpoints.cardsOtpUrl(phone), null);
			ok(http("POST", ApiEndpoints.accountCardsUrl(), ApiEndpoints.bindCardJson("", ApiEndpoints.generateRequestId(), "6222020000000000001", "ICBC", phone, server.lastOtp())));
		}
		if (deposit != null) {
			http("GET", ApiEndpoints.depositOtpUrl(), null);
			// The bank pays only for the deposit and is switched off again, so later card charges
			// fail until a test turns payment on.
			server.bank().setPays(true);
			ok(http("POST", ApiEndpoints.depositUrl(), ApiEndpoints.purchaseJson(PasswordWrapper.hashPasswordPlain(tradePwd, salt), deposit, server.lastOtp())));
			server.bank().setPays(false);
		}
		// the home screen reads the account (and so the card) as the user comes back to it
		AimMainActivity main = start(AimMainActivity.class);
		// Waiting on the stored bankNo and available values ensures the home screen has written
		// the account into preferences before any later screen runs.
		waitFor("account", () -> PrefsStore.getString("bankNo", main).equals(card ? "ICBC" : "") && PrefsStore.getString("available", main).length() > 0);
	}

	/** Orders amount of the product on its detail screen and opens the pay screen it starts. */
	AimPayActivity order(AimProductDetailActivity detail, String amount) {
		waitFor("product", () -> text(detail, R.id.tv_product_title).length() > 0);
		while (shadowOf(detail).getNextStartedActivity() != null);
		type(detail, R.id.cet_invest_amount, amount);
		click(detail, R.id.btn_product_bid_now);
		// The pay screen starts only after the server answers the bid, so the test polls for the
		// intent instead of reading it at once.
		waitFor("pay screen", () -> shadowOf(detail).peekNextStartedActivity() != null);
		AimPayActivity pay = Robolectric.buildActivity(AimPayActivity.class, started(detail, AimPayActivity.class)).setup().get();
		// The countdown and balance text fill in asynchronously, and the callers assert on both.
		waitFor("time limit", () -> text(pay, R.id.tv_ttl_2).length() > 0 && text(pay, R.id.tv_pay_balance_desc).length() > 0);
		return pay;
	}

	AimProductDetailActivity detail(String productId) {
		return start(AimProductDetailActivity.class, new Intent().putExtra("productId", productId));
	}

	/** Confirms the payment with this trade password in the dialog. */
	void confirm(AimPayActivity pay, String tradePwd) {
		while (shadowOf(pay).getNextStartedActivity() != null);
		click(pay, R.id.btn_pay_confirm);
		// The latest dialog is the password prompt that the confirm button just showed. Idling the
		// looper afterwards runs the posted submission.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((android.widget.TextView) dialog.findViewById(R.id.cet_pay_psw)).setText(tradePwd);
		dialog.findViewById(R.id.tv_psw_ok).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The result screen the pay screen opened, after the reply came. */
	AimPayResultActivity result(AimPayActivity pay) {
		waitFor("pay result", () -> shadowOf(pay).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(AimPayResultActivity.class, started(pay, AimPayResultActivity.class)).setup().get();
	}

	String available() throws Exception {
		// Reads the balance from the server rather than from a screen, so the assertions see what
		// was really debited.
		return ok(http("GET", ApiEndpoints.accountUrl(), null)).getJSONObject("data").getJSONObject("balance").getString("available");
	}

	/** Done on the result screen; the pay screen gets its result and hands status 1 on to its caller. */
	void done(AimPayActivity pay, AimPayResultActivity result) {
		click(result, R.id.btn_pay_result_done);
		// Robolectric does not pass results between activities here, so the result screen's code
		// and data are handed to the pay screen explicitly.
		shadowOf(pay).receiveResult(result.getIntent(), shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
	}

	@Test
	public void buyAndPayWithBalance() throws Exception {
		newUser("13900030002", "abc12345");
		account("13900030002", "trade123", true, "2000");
		AimProductDetailActivity detail = detail("P1001");
		AimPayActivity pay = order(detail, "1000");
		// The countdown starts from the order's time limit and has barely ticked, so it reads 14
		// or 15 minutes.
		assertTrue(text(pay, R.id.tv_ttl_2), text(pay, R.id.tv_ttl_2).matches("1[45]分\\d\\d秒"));
		assertEquals("2000.00元", text(pay, R.id.tv_pay_balance_desc));
		// A 2000 balance covers the 1000 order, so the card share is 0.00.
		assertEquals("0.00", text(pay, R.id.tv_pay_actual_amount));

		while (shadowOf(pay).getNextStartedActivity() != null);
		click(pay, R.id.tv_pay_deal);
		assertEquals(ApiEndpoints.entrustAgreeUrl(), started(pay, AimWebViewActivity.class).getStringExtra("url"));
		// The first tap on the option row unticks the agreement, so confirming is refused with a
		// toast; the second tap ticks it again.
		click(pay, R.id.rl_pay_option);
		click(pay, R.id.btn_pay_confirm);
		assertEquals("请先阅读并同意相关协议", toast());
		click(pay, R.id.rl_pay_option);
		click(pay, R.id.btn_pay_confirm);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Pressing OK with an empty password field only raises a toast.
		dialog.findViewById(R.id.tv_psw_ok).performClick();
		assertEquals("请输入交易密码", toast());
		dialog.findViewById(R.id.tv_forget_psw).performClick();
		started(pay, aimResetTradeAcitivity.class);
		// A wrong password reports four tries left and leaves the balance at 2000.00.
		confirm(pay, "wrong999");
		waitForToast("交易密码错误，还可尝试4次");
		assertEquals("2000.00", available());

		confirm(pay, "trade123");
		AimPayResultActivity result = result(pay);
		assertTrue(texts(result.getWindow().getDecorView()).contains("支付成功\n产品名称\n稳盈30天\n支付金额（元）\n1000.0\n"));
		done(pay, result);
		assertTrue(pay.isFinishing());
		// The pay screen's result is forwarded once more, to the detail screen, which finishes on
		// it.
		shadowOf(detail).receiveResult(pay.getIntent(), shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		assertTrue(detail.isFinishing());

		// 995 from the balance, 5 by points; the red packet comes back to the balance
		aimOrdersActivity orders = start(aimOrdersActivity.class);
		ListView list = (ListView) orders.findViewById(R.id.listView);
		waitFor("orders", () -> list.getAdapter().getCount() == 1);
		assertTrue(texts(row(list, 0)).matches("稳盈30天\n\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\n1000.00\n已支付\n"));
		AimMyBillActivity bill = start(AimMyBillActivity.class);
		ListView bills = (ListView) bill.findViewById(R.id.lv_my_bill);
		// There are five bill entries, and the third is the 995 debit from the balance.
		waitFor("bill", () -> bills.getAdapter().getCount() == 5);
		assertTrue(texts(row(bills, 2)).endsWith("-995.00\n"));
		AimBuymentActivity records = start(AimBuymentActivity.class, new Intent().putExtra("productId", "P1001"));
		ListView buyers = (ListView) records.findViewById(R.id.lv_buyitem_list);
		waitFor("records", () -> buyers.getAdapter().getCount() == 1);
		// The buyer list masks the middle four digits of the phone number.
		assertTrue(texts(row(buyers, 0)).matches("139\\*\\*\\*\\*0002\n\\d{4}/\\d\\d/\\d\\d\n\\d\\d:\\d\\d:\\d\\d\n1000.00\n"));
		AimProductDetailActivity again = detail("P1001");
		// 2000 − 995 + 10 from the red packet = 1015.00.
		waitFor("balance", () -> text(again, R.id.tv_detail_balance).equals("1015.00"));
	}

	/** Opens the screen the pay screen started for a result and returns it set up. */
	<T extends Activity> T opened(AimPayActivity pay, int id, Class<T> type) {
		while (shadowOf(pay).getNextStartedActivity() != null);
		click(pay, id);
		// The picker is started for a result. Building it from the started intent lets the test
		// drive it and later return its result through back.
		return Robolectric.buildActivity(type, started(pay, type)).setup().get();
	}

	/** Hands a picker's result back to the pay screen. */
	void back(AimPayActivity pay, Activity picker) {
		shadowOf(pay).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void payByCardWithPointsAndRedPacket() throws Exception {
		newUser("13900030003", "abc12345");
		account("13900030003", "trade123", true, null);
		AimPayActivity pay = order(detail("P1002"), "5000");
		// No balance was deposited, and 500 points cover 5.00, so the card share of the 5000 order
		// is 4995.00.
		assertEquals("4995.00", text(pay, R.id.tv_pay_actual_amount));

		AimPointSelectActivity points = opened(pay, R.id.rl_point, AimPointSelectActivity.class);
		assertEquals("本次最多可抵扣5.00元\n可用积分：500", text(points, R.id.tv_deduction_desc) + "\n" + text(points, R.id.tv_point_ammount));
		// 600 points exceed the 500 available and are refused. 300 points become 3.00, which
		// raises the card share from 4995.00 to 4997.00.
		type(points, R.id.cet_point, "600");
		click(points, R.id.btn_deduction_confirm);
		assertEquals("输入的积分超过可用积分", toast());
		type(points, R.id.cet_point, "300");
		assertEquals("可抵扣3.00元", text(points, R.id.tv_deduction_ammount));
		click(points, R.id.btn_deduction_confirm);
		back(pay, points);
		assertEquals("4997.00", text(pay, R.id.tv_pay_actual_amount));

		AimRedPacketListActivity packets = opened(pay, R.id.rl_redpacket, AimRedPacketListActivity.class);
		ListView list = (ListView) packets.findViewById(R.id.lv_redpacket_list);
		waitFor("red packets", () -> list.getAdapter().getCount() == 2);
		// Two packets are offered for this order; the first, 10.00, needs an investment of at
		// least 1000.
		String packet = texts(row(list, 0));
		assertTrue(packet, packet.startsWith("10.00\n使用规则：投资满1000元可用\n") && packet.endsWith("适用范围：稳盈30天 ; 稳盈90天 ; 稳盈180天 ; 稳盈60天(已售罄)\n"));
		list.performItemClick(row(list, 0), 0, 0);
		back(pay, packets);
		assertEquals("10.00元", text(pay, R.id.tv_redpacket_amount));

		// the bank does not pay: an error result, nothing taken
		confirm(pay, "trade123");
		AimPayResultActivity failed = result(pay);
		assertEquals("支付失败\n银行扣款未成功，支付失败", text(failed, R.id.tv_pay_result_title) + "\n" + text(failed, R.id.tv_pay_result_prompt));
		done(pay, failed);
		assertTrue(!pay.isFinishing() && pay.findViewById(R.id.btn_pay_confirm).isEnabled());
		// Available stays 0.00 because this account made no deposit and the failed charge took
		// nothing.
		assertEquals("0.00", available());

		server.bank().setPays(true);
		confirm(pay, "trade123");
		done(pay, result(pay));
		assertTrue(pay.isFinishing());
		// Both attempts hit the card at 4997.00, so the chosen red packet does not lower the card
		// share.
		assertEquals("[6222020000000000001 4997.00 unpaid, 6222020000000000001 4997.00 paid]", server.bank().charges().toString());
		// The 10.00 packet lands in the balance, and 500 − 300 spent points leaves 200.
		assertEquals("10.00", available());
		JSONObject account = ok(http("GET", ApiEndpoints.accountUrl(), null)).getJSONObject("data");
		assertEquals("200", account.getJSONObject("asset").getString("availablePoint"));

		// a used red packet is not offered again
		AimRedPacketListActivity again = start(AimRedPacketListActivity.class, new Intent().putExtra("productId", "P1002").putExtra("orderAmount", "5000.0"));
		ListView left = (ListView) again.findViewById(R.id.lv_redpacket_list);
		// Only the 50.00 packet remains for this product and amount.
		waitFor("red packets", () -> left.getAdapter().getCount() == 1);
		assertEquals("50.00", ((android.widget.TextView) row(left, 0).findViewById(R.id.tv_exp_pay_amount)).getText().toString());
	}

	@Test
	public void bindCardAtPayTimeThenPay() throws Exception {
		newUser("13900030004", "abc12345");
		account("13900030004", "trade123", false, null);
		AimPayActivity pay = order(detail("P1001"), "100");
		assertEquals("银行卡支付\n添加银行卡", text(pay, R.id.tv_pay_bankname) + "\n" + text(pay, R.id.tv_pay_bank_tail));
		AimPayBindingActivity bind = opened(pay, R.id.btn_pay_confirm, AimPayBindingActivity.class);
		type(bind, R.id.cet_bind_holder_name, "张三");
		type(bind, R.id.cet_bind_id_no, "11010519491231002X");
		// The card number is typed again on each poll, so the bank-name lookup reruns until it
		// yields a name.
		waitFor("card bins", () -> {
			type(bind, R.id.cet_bind_card_no, "6222020000000000001");
			return text(bind, R.id.tv_bind_bank_name).equals("工商银行");
		});
		type(bind, R.id.cet_bind_cellphone, "13900030004");
		click(bind, R.id.btn_bind_bank);
		Dialog otp = ShadowDialog.getLatestDialog();
		otp.findViewById(R.id.tv_send_otp).performClick();
		// The toast confirms that the OTP request went out, so lastOtp now holds the code to type.
		waitFor("otp", () -> "验证码已发送".equals(toast()));
		((android.widget.TextView) otp.findViewById(R.id.cet_verify_code)).setText(server.lastOtp());
		otp.findViewById(R.id.tv_otp_ok).performClick();
		waitFor("bound", bind::isFinishing);
		back(pay, bind);
		// The bound card replaces the add-card prompt and shows its last four digits.
		assertEquals("工商银行\n尾号0001", text(pay, R.id.tv_pay_bankname) + "\n" + text(pay, R.id.tv_pay_bank_tail));

		server.bank().setPays(true);
		confirm(pay, "trade123");
		assertEquals("支付成功", text(result(pay), R.id.tv_pay_result_title));
		// The 100 order is charged 99.00, so 1.00 comes off before the card.
		assertEquals("[6222020000000000001 99.00 paid]", server.bank().charges().toString());
	}

	@Test
	public void ordersPayUnpaidAndDetailWithContract() throws Exception {
		newUser("13900030005", "abc12345");
		account("13900030005", "trade123", true, "500");
		// Backing out of the pay screen leaves the order unpaid in the list.
		click(order(detail("P1001"), "300"), R.id.btn_pay_back);
		aimOrdersActivity orders = start(aimOrdersActivity.class);
		ListView list = (ListView) orders.findViewById(R.id.listView);
		waitFor("orders", () -> list.getAdapter().getCount() == 1);
		View unpaid = row(list, 0);
		assertTrue(texts(unpaid).startsWith("稳盈30天\n") && texts(unpaid).endsWith("\n300.00\n未支付\n"));

		while (shadowOf(orders).getNextStartedActivity() != null);
		// The row's status button reopens payment for the unpaid order.
		unpaid.findViewById(R.id.btn_status).performClick();
		waitFor("pay screen", () -> shadowOf(orders).peekNextStartedActivity() != null);
		AimPayActivity pay = Robolectric.buildActivity(AimPayActivity.class, started(orders, AimPayActivity.class)).setup().get();
		waitFor("account", () -> text(pay, R.id.tv_pay_balance_desc).length() > 0);
		confirm(pay, "trade123");
		done(pay, result(pay));
		// Once the pay result reaches the orders screen, the same row shows as paid.
		shadowOf(orders).receiveResult(pay.getIntent(), shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		assertTrue(texts(row(list, 0)).endsWith("\n300.00\n已支付\n"));
		// 500 − 203 = 297 came from the balance for the 300 order, with the other 3.00 covered
		// otherwise.
		assertEquals("203.00", available());

		list.performItemClick(row(list, 0), 0, 0);
		aimOrderDetailActivity detail = Robolectric.buildActivity(aimOrderDetailActivity.class, started(orders, aimOrderDetailActivity.class)).setup().get();
		waitFor("order detail", () -> text(detail, R.id.status).equals("已支付"));
		// 1.60 matches 300 × 0.065 × 30 / 365 ≈ 1.603.
		assertEquals("稳盈30天\n300.00\n1.60", text(detail, R.id.name) + "\n" + text(detail, R.id.entrustAmount) + "\n" + text(detail, R.id.expectedProfit));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_contract_desc).getVisibility());
		click(detail, R.id.iv_contract_img);
		waitFor("contract", () -> shadowOf(detail).peekNextStartedActivity() != null);
		// The contract is handed to the system as a PDF view intent rather than shown in the app.
		assertEquals("application/pdf", shadowOf(detail).getNextStartedActivity().getType());
	}

	@Test
	public void myHoldingsFromMeGrid() throws Exception {
		newUser("13900030006", "abc12345");
		account("13900030006", "trade123", true, "1000");
		AimPayActivity pay = order(detail("P1001"), "1000");
		confirm(pay, "trade123");
		result(pay);
		// The my extra opens the main screen on its personal page, whose first grid item leads to
		// the holdings.
		AimMainActivity main = start(AimMainActivity.class, new Intent().putExtra("my", true));
		android.widget.GridView grid = (android.widget.GridView) main.findViewById(R.id.gv_my);
		while (shadowOf(main).getNextStartedActivity() != null);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		AimMyFinanceActivity finance = Robolectric.buildActivity(AimMyFinanceActivity.class, started(main, AimMyFinanceActivity.class)).setup().get();
		waitFor("holdings", () -> finance.findViewById(R.id.lv_my_finance) != null && ((ListView) finance.findViewById(R.id.lv_my_finance)).getAdapter() != null
				&& text(finance, R.id.tv_finance_expect_profit).length() > 0);
		// 5.34 matches 1000 × 0.065 × 30 / 365 ≈ 5.342.
		assertEquals("1000.00\n5.34", text(finance, R.id.tv_finance_total_capital) + "\n" + text(finance, R.id.tv_finance_expect_profit));
		String share = texts(row((ListView) finance.findViewById(R.id.lv_my_finance), 0));
		assertTrue(share, share.matches("稳盈30天\n\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d\n1000.00\n0.00\n30天\n6.5\n到期时间：\\d{4}年\\d\\d月\\d\\d日\n"));
		click(finance, R.id.tv_finance_tab_2);
		android.view.ViewGroup pages = (android.view.ViewGroup) finance.findViewById(R.id.vp_my_finance);
		// Clicking the second tab leaves its page as the pager's last child, which holds the trade
		// list.
		ListView trades = (ListView) pages.getChildAt(pages.getChildCount() - 1).findViewById(R.id.lv_my_finance_product);
		assertTrue(texts(row(trades, 0)).endsWith("\n1000.00\n"));
	}

	@Test
	public void productDetailIntroductionAndRecords() throws Exception {
		newUser("13900030007", "abc12345");
		AimProductDetailActivity detail = detail("P1001");
		waitFor("product", () -> text(detail, R.id.tv_product_title).equals("稳盈30天"));
		// The amount field starts at the 100 minimum, whose expected profit is 0.53.
		assertEquals("6.5\n30天\n100万\n750000.00\n100元起投，递增金额100元\n到期还本付息\n100\n0.53", text(detail, R.id.tv_product_rate) + "\n"
				+ text(detail, R.id.tv_product_period) + "\n" + text(detail, R.id.tv_need_amount) + "\n" + text(detail, R.id.tv_can_invest_amount) + "\n"
				+ text(detail, R.id.tv_invest_limit) + "\n" + text(detail, R.id.tv_return_method) + "\n" + text(detail, R.id.cet_invest_amount) + "\n"
				+ text(detail, R.id.tv_expect_bank_profit));
		assertEquals("5", text(detail, R.id.tv_left_0));
		click(detail, R.id.btn_product_plus);
		click(detail, R.id.btn_product_plus);
		// Each plus adds the 100 step: 100 becomes 300 (1.60), then minus gives 200 (1.07).
		assertEquals("300\n1.60", text(detail, R.id.cet_invest_amount) + "\n" + text(detail, R.id.tv_expect_bank_profit));
		click(detail, R.id.btn_product_reduce);
		assertEquals("200\n1.07", text(detail, R.id.cet_invest_amount) + "\n" + text(detail, R.id.tv_expect_bank_profit));

		while (shadowOf(detail).getNextStartedActivity() != null);
		click(detail, R.id.rl_product_detail);
		AimProductIntroduceActivity intro = Robolectric.buildActivity(AimProductIntroduceActivity.class, started(detail, AimProductIntroduceActivity.class)).setup().get();
		waitFor("introduction", () -> text(intro, R.id.aim_product_introduce_1_title).equals("产品说明"));
		assertEquals("期限30天，到期一次还本付息。\n文件\n产品相关文件\n合同\n合同\n文件", text(intro, R.id.aim_product_introduce_1) + "\n"
				+ text(intro, R.id.aim_product_introduce_2_title) + "\n" + text(intro, R.id.aim_product_introduce_2) + "\n"
				+ text(intro, R.id.aim_product_introduce_3_title) + "\n" + text(intro, R.id.aim_product_introduce_4_title) + "\n"
				+ text(intro, R.id.aim_product_introduce_5_title));
		click(intro, R.id.iv_product_img_1);
		Intent file = started(intro, AimFullScreenActivity.class);
		// Product file images are loaded from the server's own files path.
		assertEquals(server.baseUrl() + "/files/product-p1001.png", file.getStringExtra("imgUrl"));
		AimFullScreenActivity full = Robolectric.buildActivity(AimFullScreenActivity.class, file).setup().get();
		assertEquals("产品文件", text(full, R.id.tv_aboutus_title));
		click(intro, R.id.iv_contract_img_1);
		waitFor("contract", () -> shadowOf(intro).peekNextStartedActivity() != null);
		assertEquals("application/pdf", shadowOf(intro).getNextStartedActivity().getType());

		click(detail, R.id.rl_buy_record);
		assertEquals("P1001", started(detail, AimBuymentActivity.class).getStringExtra("productId"));
	}

	@Test
	public void amountChecksBeforeAnyOrder() throws Exception {
		// A login status of 0 leaves the app as a guest, so the balance asks for login and bidding
		// opens the login screen.
		CommonData.loginStatus = 0;
		AimProductDetailActivity guest = detail("P1002");
		waitFor("product", () -> text(guest, R.id.tv_product_title).length() > 0);
		assertEquals("登录后查看", text(guest, R.id.tv_detail_balance));
		while (shadowOf(guest).getNextStartedActivity() != null);
		click(guest, R.id.btn_product_bid_now);
		started(guest, AimLoginActivity.class);

		newUser("13900030008", "abc12345");
		AimProductDetailActivity detail = detail("P1002");
		// the balance the screen loads as it opens, before any bid
		waitFor("product and balance", () -> text(detail, R.id.tv_product_title).length() > 0 && text(detail, R.id.tv_detail_balance).length() > 0);
		// 900 is below the 1000 minimum. 1050 leaves 50 above the minimum, which is not a multiple
		// of 100. 800100 exceeds the amount left to invest.
		String[][] cases = {{"", "请输入投资金额"}, {"900", "投资金额不能少于1000.0元"}, {"1050", "起投1000.0元，超出部分须为100.0元的整数倍"},
				{"800100", "投资金额超过剩余可投金额"}};
		for (String[] c : cases) {
			type(detail, R.id.cet_invest_amount, c[0]);
			click(detail, R.id.btn_product_bid_now);
			assertEquals(c[1], toast());
		}
		// five wrong trade passwords lock the account
		tradePassword("13900030008", "trade123");
		// Five failed validations against the server lock the account, so the next bid is refused
		// and no order is created.
		for (int i = 0; i < 5; i++)
			http("POST", ApiEndpoints.accountPasswordValidateUrl(), ApiEndpoints.oldPasswordJson("wrong"));
		type(detail, R.id.cet_invest_amount, "1000");
		click(detail, R.id.btn_product_bid_now);
		waitForToast("账户已锁定，暂时不能购买");
		assertEquals(0, ok(http("GET", ApiEndpoints.bizOrdersUrl(), null)).getJSONArray("data").length());
		// the product did not load: plus and bid do nothing
		ApiEndpoints.productBaseUrl = "http://127.0.0.1:1";
		AimProductDetailActivity unloaded = detail("P1002");
		waitForToast("网络异常，请稍后重试");
		click(unloaded, R.id.btn_product_plus);
		type(unloaded, R.id.cet_invest_amount, "1000");
		click(unloaded, R.id.btn_product_bid_now);
		assertEquals("1000", text(unloaded, R.id.cet_invest_amount));
	}

	@Test
	public void balanceWithCentsLeavesTheCardTheRestToTheCent() throws Exception {
		newUser("13900030011", "abc12345");
		account("13900030011", "trade123", true, "65.18");
		AimPayActivity pay = order(detail("P1001"), "1000");
		// 1000 − 65.18 balance − 5.00 by points = 929.82.
		assertEquals("929.82", text(pay, R.id.tv_pay_actual_amount));
		server.bank().setPays(true);
		confirm(pay, "trade123");
		assertEquals("支付成功", text(result(pay), R.id.tv_pay_result_title));
		// Charge 0 is the deposit, so the order's charge is at index 1.
		assertEquals("6222020000000000001 929.82 paid", server.bank().charges().get(1));
	}

	@Test
	public void paymentSplitBetweenPointsRedPacketBalanceAndCard() throws Exception {
		newUser("13900030009", "abc12345");
		account("13900030009", "trade123", true, "300");
		AimPayActivity pay = order(detail("P1002"), "1000");
		// 1000 − 300 balance − 5 points = 695. Toggling the balance off gives 995, and toggling it
		// on again gives 695. Dropping the points gives 700, and the red-packet toggle leaves 700.
		String[][] steps = {{"", "695.00"}, {"fl_balance", "995.00"}, {"fl_balance", "695.00"}, {"fl_point", "700.00"}, {"fl_redpacket", "700.00"}};
		for (String[] step : steps) {
			if (!step[0].isEmpty())
				click(pay, pay.getResources().getIdentifier(step[0], "id", pay.getPackageName()));
			assertEquals(step[0], step[1], text(pay, R.id.tv_pay_actual_amount));
		}
		// After the toggles, neither a red packet nor a points deduction is shown.
		assertEquals("", text(pay, R.id.tv_redpacket_amount) + text(pay, R.id.tv_dedu_point));
		server.bank().setPays(true);
		confirm(pay, "trade123");
		assertEquals("支付成功", text(result(pay), R.id.tv_pay_result_title));
		// the card paid 700, the balance 300; no points, no red packet
		assertEquals("6222020000000000001 700.00 paid", server.bank().charges().get(1));
		JSONObject account = ok(http("GET", ApiEndpoints.accountUrl(), null)).getJSONObject("data");
		// The balance was spent in full and the points were untouched.
		assertEquals("0.00 500", account.getJSONObject("balance").getString("available") + " " + account.getJSONObject("asset").getString("availablePoint"));
	}
}
