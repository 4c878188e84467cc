/*
 * Robolectric tests, built on AppTest's helpers, that pin the rules under the invest screens. They
 * cover the label and tap target for each order status code in the orders list adapter, the pay
 * screen's countdown to expiry, and how the confirm button recovers after each way the salt
 * request can fail. They also cover the points-to-money deduction and how the product introduction
 * and list handle oversized and malformed server data. The pay tests first create an order and
 * confirm its trade through the HTTP endpoints, then pass the order and trade numbers to the pay
 * screen as extras. The product test changes what the "/products" path serves between its two
 * halves.
 */
package com.raltavel.natives.aim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.natives.aim.activity.AimExpDetailActivity;
import com.raltavel.natives.aim.activity.AimPayActivity;
import com.raltavel.natives.aim.activity.AimPointSelectActivity;
import com.raltavel.natives.aim.activity.AimProductIntroduceActivity;
import com.raltavel.natives.aim.activity.AimProductListActivity;
import com.raltavel.natives.aim.activity.aimOrdersActivity;
import com.raltavel.natives.aim.adapter.OrdersListAdapter;
import com.raltavel.natives.aim.entity.UserInfo2;
import com.raltavel.natives.aim.ui.CommonProgressDialog;
import com.raltavel.natives.aim.ui.TradePswDialog;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.PrefsStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Rules the invest jobs rest on: the order status labels, the order's time limit to pay, a retry after no salt, the points policy and the product pages' bad rows. */
public class InvestRulesTest extends AppTest {

	@Test
	public void orderStatusLabelsAndTheirTaps() {
		// The codes and labels are paired by index, so both arrays must stay the same length and
		// in step; the last pair, code 99, is the one the test taps at the end.
		String[] codes = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "98", "99"};
		String[] labels = {"未支付", "已支付", "支付失败", "已过期 ", "已支付", "已退款", "已支付", "已退款", "已支付", "已支付", "已支付", "支付中", "已使用", "未使用"};
		aimOrdersActivity orders = start(aimOrdersActivity.class);
		OrdersListAdapter adapter = new OrdersListAdapter(orders);
		ArrayList<UserInfo2> rows = new ArrayList<UserInfo2>();
		for (String code : codes) {
			UserInfo2 order = new UserInfo2();
			// Each row sets only the signature, which holds the status code, and the nickname,
			// which later comes back as productId.
			order.setSignature(code);
			order.setNickname("N0001");
			rows.add(order);
		}
		adapter.setOrders(rows);
		while (shadowOf(orders).getNextStartedActivity() != null);
		for (int i = 0; i < codes.length; i++) {
			Button button = (Button) adapter.getView(i, null, null).findViewById(R.id.btn_status);
			assertEquals(codes[i], labels[i], button.getText().toString());
			// Index 1 is code 1; tapping its status button must start nothing.
			if (i == 1) {
				button.performClick();
				assertNull(shadowOf(orders).getNextStartedActivity());
			}
		}
		// Index 13 is code 99; its tap opens the experience product detail, passing the row's
		// nickname as productId.
		adapter.getView(13, null, null).findViewById(R.id.btn_status).performClick();
		assertEquals("N0001", started(orders, AimExpDetailActivity.class).getStringExtra("productId"));
	}

	@Test
	public void unpaidOrderRunsOutOfTime() throws Exception {
		newUser("13900030010", "abc12345");
		JSONObject order = http("POST", ApiEndpoints.bizOrdersUrl(), ApiEndpoints.orderJson("P1001", "100")).getJSONObject("data");
		JSONObject trade = http("POST", ApiEndpoints.orderTradeConfirmUrl(order.getString("orderNo")), null).getJSONObject("data");
		AimPayActivity pay = start(AimPayActivity.class, new Intent().putExtra("amount", "100").putExtra("orderNo", order.getString("orderNo"))
				.putExtra("tradeSerialNo", trade.getString("tradeSerialNo")).putExtra("productId", "P1001"));
		// Waits until the countdown text first appears, so the looper time moved below is counted
		// from a running timer.
		waitFor("time limit", () -> text(pay, R.id.tv_ttl_2).length() > 0);
		// After fourteen minutes at most a minute is left, and two more minutes expire the order,
		// so the limit lies between 14 and 16 minutes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
		// the last minute shows seconds only
		assertTrue(text(pay, R.id.tv_ttl_2), text(pay, R.id.tv_ttl_2).matches("(01分00|[0-5]\\d)秒"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals("支付已超时", text(pay, R.id.tv_ttl_1));
		// Once the order has expired, the pay button stays disabled.
		assertFalse(pay.findViewById(R.id.btn_pay_confirm).isEnabled());
	}

	@Test
	public void payCanBeConfirmedAgainWhenNoSaltComes() throws Exception {
		newUser("13900030012", "abc12345");
		JSONObject order = http("POST", ApiEndpoints.bizOrdersUrl(), ApiEndpoints.orderJson("P1001", "100")).getJSONObject("data");
		JSONObject trade = http("POST", ApiEndpoints.orderTradeConfirmUrl(order.getString("orderNo")), null).getJSONObject("data");
		// The bank code is stored before the pay screen starts.
		PrefsStore.putString("bankNo", "ICBC", org.robolectric.RuntimeEnvironment.getApplication());
		AimPayActivity pay = start(AimPayActivity.class, new Intent().putExtra("amount", "100").putExtra("orderNo", order.getString("orderNo"))
				.putExtra("tradeSerialNo", trade.getString("tradeSerialNo")).putExtra("productId", "P1001"));
		waitFor("time limit", () -> text(pay, R.id.tv_ttl_2).length() > 0);
		Button confirm = (Button) pay.findViewById(R.id.btn_pay_confirm);
		// Recovery means both things: confirm is enabled again, and no progress dialog is still
		// showing.
		BooleanSupplier again = () -> confirm.isEnabled()
				&& ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof CommonProgressDialog && d.isShowing());
		// offline, then no answer, then a refused salt: each time the loading closes and confirm works again
		ConnectivityManager net = pay.getSystemService(ConnectivityManager.class);
		NetworkInfo online = net.getActiveNetworkInfo();
		// With no active network the password can still be entered, but the confirm path ends
		// before any request is made.
		shadowOf(net).setActiveNetworkInfo(null);
		click(pay, R.id.btn_pay_confirm);
		Dialog psw = ShadowDialog.getLatestDialog();
		((TextView) psw.findViewById(R.id.cet_pay_psw)).setText("trade123");
		psw.findViewById(R.id.tv_psw_ok).performClick();
		assertTrue(again.getAsBoolean());
		shadowOf(net).setActiveNetworkInfo(online);
		// Port 1 on the local host refuses the connection, which is the no-answer case; the
		// network error toast must follow.
		ApiEndpoints.mainBaseUrl = "http://127.0.0.1:1";
		click(pay, R.id.btn_pay_confirm);
		waitForToast("网络异常，请稍后重试");
		assertTrue(again.getAsBoolean());
		// Points the app back at the test server, then stores a cellphone the server has no
		// account for, so the salt is refused and the login error text shows.
		server.pointAppAt();
		PrefsStore.putString("cellphone", "13900039999", pay);
		click(pay, R.id.btn_pay_confirm);
		waitForToast(pay.getString(R.string.aim_common_login_error));
		assertTrue(again.getAsBoolean());
		// After all three failures a tap still opens the trade password dialog, so none of them
		// left the screen locked.
		click(pay, R.id.btn_pay_confirm);
		assertTrue(ShadowDialog.getLatestDialog() instanceof TradePswDialog);
	}

	@Test
	public void decimalPointPolicy() {
		// The expected text fixes the ratio: 250 points against an assetPolicy of 100.0 give 250 /
		// 100 = 2.50 yuan, shown with two decimals.
		AimPointSelectActivity points = start(AimPointSelectActivity.class, new Intent().putExtra("assetPolicy", "100.0")
				.putExtra("pointAmount", "5").putExtra("assetCode", "500"));
		type(points, R.id.cet_point, "250");
		assertEquals("可抵扣2.50元", text(points, R.id.tv_deduction_ammount));
	}

	@Test
	public void productPagesShowWhatFitsAndSkipBadRows() throws Exception {
		// ten contracts and ten files: the introduction fills its three and nine views
		StringBuilder ten = new StringBuilder();
		// Joins ten attachment objects with commas and no leading comma:
		// {"fileUrl":"f0"},{"fileUrl":"f1"}, and so on up to f9.
		for (int i = 0; i < 10; i++)
			ten.append(i == 0 ? "" : ",").append("{\"fileUrl\":\"f").append(i).append("\"}");
		// The first detail has no attacheds, while the contract and file details each carry ten;
		// the screen has three contract views and nine file views, so the extra entries must be
		// dropped without a crash.
		serve("/products", "{\"prodPeriod\":\"30\",\"minApplyAmount\":\"100\",\"minAddAmount\":\"100\",\"details\":[{\"prodInfo\":\"说明\"},"
				+ "{\"prodInfo\":\"合同\",\"attacheds\":[" + ten + "]},{\"prodInfo\":\"文件\",\"attacheds\":[" + ten + "]}]}");
		AimProductIntroduceActivity intro = start(AimProductIntroduceActivity.class, new Intent().putExtra("productId", "P1"));
		// A click listener on the ninth file view marks that the last file view was filled; the
		// third contract view is checked the same way.
		waitFor("the files", () -> intro.findViewById(R.id.iv_product_img_9).hasOnClickListeners());
		assertTrue(intro.findViewById(R.id.iv_contract_img_3).hasOnClickListeners());
		peer.stop(0);

		// a row with a decimal period is left out, the other shows
		String row = "{\"prodCodeId\":\"P1\",\"prodName\":\"a\",\"riskLevel\":\"1\",\"prodPeriod\":\"30\",\"expectYearReturn\":\"6.5\",\"minApplyAmount\":\"100\","
				+ "\"availableAmount\":\"100\",\"quotaProgress\":\"0\",\"prodStatus\":\"1\",\"maxRaisedAmount\":\"1000000\"}";
		// replace changes every quoted "30", and only prodPeriod holds that value, so the second
		// row differs in prodPeriod alone; the list must skip it and show one row.
		serve("/products", "[" + row + "," + row.replace("\"30\"", "\"30.0\"") + "]");
		ListView list = (ListView) start(AimProductListActivity.class).findViewById(R.id.lv_invest_list);
		waitFor("the list", () -> list.getAdapter().getCount() == 1);
	}
}
