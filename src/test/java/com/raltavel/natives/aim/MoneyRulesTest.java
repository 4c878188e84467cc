/*
 * Robolectric tests of the rules the recharge and withdrawal screens share: the amount field's
 * input filter, the per-card limit hint, when the withdrawal fee row shows and what it costs, and
 * the refusal to open either screen without a bound card. Most screens start straight from the
 * card() extras, with no server user behind them. The fee test builds a real card user through
 * MoneyJobsTest's helpers, so the free-withdrawal count and the balance come from the server.
 */
package com.raltavel.natives.aim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.raltavel.natives.aim.activity.AimMainActivity;
import com.raltavel.natives.aim.activity.aimAccountRecharge;
import com.raltavel.natives.aim.activity.aimAccountWithDraw;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.CommonData;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The rules under recharge and withdraw: the amount filter, the card's limit hint, the withdrawal fee, the card gate. */
public class MoneyRulesTest extends AppTest {

	/**
	 * Builds the extras both screens read: bank name, bank code, card number and available
	 * balance; only the code and the balance vary between tests.
	 */
	static Intent card(String bankNo, String available) {
		return new Intent().putExtra("bankName", "银行").putExtra("bankNo", bankNo).putExtra("cardNo", "6222020200012345678")
				.putExtra("available", available);
	}

	@Test
	public void amountFieldKeepsTwoDecimalsAndNoLeadingZeros() {
		for (Activity screen : new Activity[] {start(aimAccountRecharge.class, card("ICBC", "0")),
				start(aimAccountWithDraw.class, card("ICBC", "0"))}) {
			TextView amount = (TextView) screen.findViewById(R.id.totalAmount);
			// Each pair is typed input and expected field text: a third decimal is refused (12.345
			// gives 12.34), a leading point gains a zero (.5 gives 0.5), a digit after a leading
			// zero is dropped (05 gives 0), and 0.05 and 100 stay as typed.
			String[][] cases = {{"12.345", "12.34"}, {".5", "0.5"}, {"05", "0"}, {"0.05", "0.05"}, {"100", "100"}};
			for (String[] c : cases) {
				amount.setText("");
				for (char ch : c[0].toCharArray()) {
					// Appending one character at a time makes the filter judge every keystroke, as
					// it would during typing.
					amount.append(String.valueOf(ch)); // typed one key at a time
				}
				assertEquals(screen.getClass().getSimpleName() + " " + c[0], c[1], amount.getText().toString());
			}
		}
	}

	@Test
	public void limitHintInWanAndHiddenWhenNoLimit() {
		aimAccountRecharge charge = start(aimAccountRecharge.class, card("BOC", "0"));
		aimAccountWithDraw out = start(aimAccountWithDraw.class, card("BOC", "0"));
		// The limit shows in 万, units of ten thousand yuan, as 1万 on both screens; the hint texts
		// are checked once it has loaded.
		waitFor("limits", () -> "1万".equals(text(charge, R.id.LimitOut)) && "1万".equals(text(out, R.id.LimitOut)));
		assertEquals("温馨提示：该卡本次充值最多1万元", text(charge, R.id.textLimitOut));
		assertEquals("温馨提示：单笔限额1万元，每月可免费提现3次", text(out, R.id.textLimitOut));

		// a limit of 1 yuan or less means none: hint and value are hidden
		for (Activity screen : new Activity[] {start(aimAccountRecharge.class, card("CMB", "0")),
				start(aimAccountWithDraw.class, card("CMB", "0"))}) {
			// The hint is made INVISIBLE rather than GONE, so both views keep their layout space.
			waitFor("hidden limit", () -> screen.findViewById(R.id.textLimitOut).getVisibility() == View.INVISIBLE);
			assertEquals(View.INVISIBLE, screen.findViewById(R.id.LimitOut).getVisibility());
		}
	}

	@Test
	public void feeRowOnceFreeWithdrawalsAreUsedAndTheFeeIsTakenToo() throws Exception {
		String phone = "13900020101";
		MoneyJobsTest.cardUser(this, phone);
		MoneyJobsTest.deposit(this, phone, "100");
		// -1 is cleared first so the wait below passes only after the screen has stored its own
		// count of 3.
		CommonData.freeTimes = -1;
		aimAccountWithDraw free = start(aimAccountWithDraw.class, card("ICBC", "100.00"));
		waitFor("free withdrawals", () -> CommonData.freeTimes == 3);
		// While free withdrawals remain, the fee row is GONE.
		assertEquals(View.GONE, free.findViewById(R.id.ll_withdraw_fee).getVisibility());

		for (int i = 0; i < 3; i++) {
			MoneyJobsTest.withdraw(this, phone, "1");
		}
		// The three free withdrawals are now used up, so this screen shows the fee row; 97.00 is
		// 100 − 3 × 1.
		aimAccountWithDraw out = start(aimAccountWithDraw.class, card("ICBC", "97.00"));
		waitFor("fee row", () -> out.findViewById(R.id.ll_withdraw_fee).getVisibility() == View.VISIBLE);
		type(out, R.id.totalAmount, "10");
		type(out, R.id.password, "wrong123");
		click(out, R.id.tv_withdraw_sendotp);
		// Sixty seconds run the countdown out: the send label returns and the button is enabled
		// again.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertEquals("发送验证码", text(out, R.id.tv_withdraw_sendotp));
		assertTrue(out.findViewById(R.id.tv_withdraw_sendotp).isEnabled());
		waitFor("code", () -> server.lastOtp() != null && "验证码已发送".equals(toast()));
		type(out, R.id.cet_withdraw_otp, server.lastOtp());
		click(out, R.id.btn_withdraw);
		// A wrong trade password is reported together with the number of tries left.
		waitForToast("交易密码错误，还可尝试4次");
		type(out, R.id.password, MoneyJobsTest.TRADE);
		click(out, R.id.btn_withdraw);
		waitForToast("提现成功");
		// 97 − 10 − 2.00 fee = 85.00, so the fee came off the balance on top of the amount.
		assertEquals("85.00", http("GET", ApiEndpoints.accountUrl(), null).getJSONObject("data").getJSONObject("balance")
				.getString("available"));
	}

	@Test
	public void noBoundCardNoRechargeOrWithdraw() throws Exception {
		// Signs in the same way as cardUser, but no card is ever bound.
		CommonData.isForeground = true;
		Activity login = newUser("13900020102", MoneyJobsTest.LOGIN);
		while (shadowOf(login).getNextStartedActivity() != null) {
			// the screens sign-in opened
		}
		AimMainActivity main = Robolectric.buildActivity(AimMainActivity.class, new Intent().putExtra("my", true)).setup().get();
		waitFor("balance", () -> "0.00".equals(text(main, R.id.tv_balance_amount)));
		for (int button : new int[] {R.id.btn_my_charge, R.id.btn_my_withdraw}) {
			click(main, button);
			// Each button shows the bind-card message and starts nothing.
			assertEquals("请先绑定银行卡", toast());
			assertNull(shadowOf(main).getNextStartedActivity());
		}
	}
}
