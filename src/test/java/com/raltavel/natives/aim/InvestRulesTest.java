package com.raltavel.natives.aim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.raltavel.natives.aim.activity.AimExpDetailActivity;
import com.raltavel.natives.aim.activity.AimPayActivity;
import com.raltavel.natives.aim.activity.aimOrdersActivity;
import com.raltavel.natives.aim.adapter.OrdersListAdapter;
import com.raltavel.natives.aim.entity.UserInfo2;
import com.raltavel.natives.aim.util.ApiEndpoints;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

/** Rules the invest jobs rest on: the order status labels and the order's time limit to pay. */
public class InvestRulesTest extends AppTest {

	@Test
	public void orderStatusLabelsAndTheirTaps() {
		String[] codes = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "98", "99"};
		String[] labels = {"未支付", "已支付", "支付失败", "已过期 ", "已支付", "已退款", "已支付", "已退款", "已支付", "已支付", "已支付", "支付中", "已使用", "未使用"};
		aimOrdersActivity orders = start(aimOrdersActivity.class);
		OrdersListAdapter adapter = new OrdersListAdapter(orders);
		ArrayList<UserInfo2> rows = new ArrayList<UserInfo2>();
		for (String code : codes) {
			UserInfo2 order = new UserInfo2();
			order.setSignature(code);
			order.setNickname("N0001");
			rows.add(order);
		}
		adapter.setOrders(rows);
		while (shadowOf(orders).getNextStartedActivity() != null);
		for (int i = 0; i < codes.length; i++) {
			Button button = (Button) adapter.getView(i, null, null).findViewById(R.id.btn_status);
			assertEquals(codes[i], labels[i], button.getText().toString());
			if (i == 1) {
				button.performClick();
				assertNull(shadowOf(orders).getNextStartedActivity());
			}
		}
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
		waitFor("time limit", () -> text(pay, R.id.tv_ttl_2).length() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
		// the last minute shows seconds only
		assertTrue(text(pay, R.id.tv_ttl_2), text(pay, R.id.tv_ttl_2).matches("(01分00|[0-5]\\d)秒"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals("支付已超时", text(pay, R.id.tv_ttl_1));
		assertFalse(pay.findViewById(R.id.btn_pay_confirm).isEnabled());
	}
}
