/*
 * Robolectric tests that serve canned JSON for account and product paths, start a reward screen
 * and check what its lists, buttons, toasts and result intents show. Every filter test goes
 * through the shared tabs helper, which steps through the three pages of the screen's ViewPager
 * and joins one line from every row into a single string, so each case is one string compare. The
 * last two tests call utility classes directly: the money-in-words formatter on a table of
 * amounts, and the length watcher on a plain EditText along with the JSON type detector.
 */
package com.raltavel.natives.aim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.natives.aim.activity.*;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.ByteLengthWatcher;
import com.raltavel.natives.aim.util.ChineseMoneyFormat;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.JsonTypeDetector;

import java.math.BigDecimal;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The rules the reward screens rest on (coupon and red-packet filters, the points split) and the money-in-words rules. */
public class RewardsRulesTest extends AppTest {

	/**
	 * Builds a JSON array with one coupon per given status, where coupon i gets id "C" + i and
	 * amount i + 1. For example, coupons(2, 0) gives C0 at 1.00 with status 2 and C1 at 2.00 with
	 * status 0, so tests can tell rows apart by amount or id.
	 */
	private static String coupons(int... statuses) {
		StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < statuses.length; i++)
			b.append(i == 0 ? "" : ",").append("{\"couponId\":\"C").append(i).append("\",\"amount\":\"").append(i + 1)
					.append(".00\",\"status\":").append(statuses[i]).append(",\"validFrom\":\"2016-05-01T00:00:00\",\"products\":[]}");
		return b.append("]").toString();
	}

	/** The given line of each row of each tab, tabs joined by "|". */
	private String tabs(Activity a, int listId, int line) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.vp_layout);
		// Polls until the pager has an adapter, since getAdapter() is null before then and the
		// casts below would fail.
		waitFor("the tabs", () -> pager.getAdapter() != null);
		StringBuilder out = new StringBuilder();
		// Exactly three pages are read; on a screen with more pages the rest are not checked.
		for (int i = 0; i < 3; i++) {
			pager.setCurrentItem(i);
			// Idling the main looper after a page change runs posted work, so the page's fragment
			// and list are filled before they are read.
			ShadowLooper.idleMainLooper();
			// getItem must give back the fragment already added to the pager, because a fresh
			// instance would have no view here.
			ListView list = (ListView) ((Fragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(i)).getView().findViewById(listId);
			// A list with no adapter counts as empty, so that tab adds only its "|".
			for (int r = 0; list.getAdapter() != null && r < list.getAdapter().getCount(); r++)
				out.append(texts(list.getAdapter().getView(r, null, list)).split("\n")[line]).append(' ');
			out.append('|');
		}
		return out.toString();
	}

	@Test
	public void redPacketsGoToTheTabOfTheirStatusAndOtherStatusesNowhere() throws Exception {
		// Statuses 2,0,1,3,0 give amounts 1.00 to 5.00. The tabs hold status 0 (2.00, 5.00), then
		// status 1 (3.00), then status 2 (1.00), and the status-3 coupon (4.00) appears in no tab.
		serve("/account/coupons", coupons(2, 0, 1, 3, 0));
		assertEquals("2.00 5.00 |3.00 |1.00 |", tabs(start(AimRedPacketsActivity.class), R.id.lv_red_packets, 0));
	}

	@Test
	public void pointsSplitByChangeTypeWithSignedAmounts() throws Exception {
		serve("/account/points/jour", "[{\"changeType\":0,\"deltaAmount\":50,\"createdAt\":\"2016-05-02T10:00:00\",\"subject\":\"a\"},"
				+ "{\"changeType\":1,\"deltaAmount\":0,\"createdAt\":\"2016-05-03T10:00:00\",\"subject\":\"b\"},"
				+ "{\"changeType\":2,\"deltaAmount\":-30,\"createdAt\":\"2016-05-04T10:00:00\",\"subject\":\"c\"}]");
		AimPointListActivity points = start(AimPointListActivity.class);
		assertEquals("2016/05/02 2016/05/03 2016/05/04 |2016/05/02 |2016/05/04 |", tabs(points, R.id.lv_point_list, 0));
		assertEquals("+50 0 -30 |+50 |-30 |", tabs(points, R.id.lv_point_list, 2));
	}

	@Test
	public void experienceCouponPickerAndProductKeepOnlyUnusedCoupons() throws Exception {
		String product = "{\"prodCodeId\":\"N0001\",\"expectYearReturn\":\"12\",\"prodPeriod\":\"3\",\"investCount\":\"7\"}";
		// Coupons C0 to C3 have statuses 1, 2, 0, 0, so only C2 and C3 are unused.
		serve("/products/", product, "/account/coupons", coupons(1, 2, 0, 0));
		AimExpListActivity picker = start(AimExpListActivity.class);
		ListView list = (ListView) picker.findViewById(R.id.lv_newer_exp_list);
		waitFor("the coupons", () -> list.getAdapter().getCount() == 2);
		// The picker shows only C2 and C3, so clicking position 1 must return C3.
		list.performItemClick(null, 1, 1);
		assertEquals("C3", shadowOf(picker).getResultIntent().getStringExtra("couponId"));

		// This is a static field, so the value set here outlasts this test.
		CommonData.loginStatus = 1;
		AimExpDetailActivity detail = start(AimExpDetailActivity.class);
		// Clicks the button and reads the couponId of the activity it started. waitFor retries
		// until the first unused coupon, C2, is sent.
		Supplier<String> couponSent = () -> {
			detail.findViewById(R.id.btn_newer_exp_now).performClick();
			return shadowOf(detail).getNextStartedActivity().getStringExtra("couponId");
		};
		waitFor("the first unused coupon", () -> "C2".equals(couponSent.get()));

		peer.stop(0);
		// The same two paths are served again, this time with only status 1 and 2 coupons, so
		// there is no unused coupon.
		serve("/products/", product, "/account/coupons", coupons(1, 2));
		AimExpDetailActivity none = start(AimExpDetailActivity.class);
		waitFor("no coupon", () -> !none.findViewById(R.id.btn_newer_exp_now).isEnabled());
		assertEquals(R.drawable.aim_newerexp_none, shadowOf(none.findViewById(R.id.iv_exp_status).getBackground()).getCreatedFromResId());
	}

	@Test
	public void myCouponRowReusedFromAUsedOneIsNotGray() throws Exception {
		serve("/account/coupons", coupons(1, 0));
		CommonData.loginStatus = 1;
		AimMyExpActivity mine = start(AimMyExpActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.lv_exp_list);
		waitFor("the coupons", () -> list.getAdapter().getCount() == 2);
		// Row 1 (status 0) is built by reusing row 0's view (status 1). Its background must be
		// reset to the normal one and not keep the used look.
		View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
		assertEquals(R.drawable.aim_bg_newer_exp_list_item, shadowOf(row.findViewById(R.id.ll_my_exp_item_bg).getBackground()).getCreatedFromResId());
	}

	@Test
	public void payWithoutACouponAsksForOne() throws Exception {
		// The intent carries only productId with no coupon, so the amount reads 0.00元 and pressing
		// pay must toast the input-coupon string.
		serve("/products/", "{\"expectYearReturn\":\"12\",\"prodPeriod\":\"3\"}");
		AimExpPayActivity pay = start(AimExpPayActivity.class, new Intent().putExtra("productId", "N0001"));
		waitFor("the product", () -> text(pay, R.id.tv_exp_pay_amount).equals("0.00元"));
		click(pay, R.id.btn_newer_exp_pay);
		assertEquals(pay.getString(R.string.aim_common_input_coupon), toast());
	}

	@Test
	public void moneyInWords() {
		// Zero gives 零元整, whole amounts end in 整, negatives begin with 负, and -12.345 ends in
		// 3角5分, so the third decimal rounds up. A skipped unit shows as 0 before the next nonzero
		// digit, as in 10010 giving 1万01十元整.
		String[][] cases = {{"0", "零元整"}, {"100", "1百元整"}, {"1230.5", "1千2百3十元05角"}, {"-12.345", "负1十2元3角5分"},
				{"0.05", "5分"}, {"10010", "1万01十元整"}, {"20000000", "2千万元整"}, {"100000000", "1亿元整"}, {"100001000", "1亿01千元整"}};
		for (String[] c : cases)
			assertEquals(c[0], c[1], ChineseMoneyFormat.toChineseAmount(new BigDecimal(c[0])));
	}

	@Test
	public void byteLengthLimitCountsWideCharactersTwiceAndJsonTypes() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		EditText edit = new EditText(a);
		Button clear = new Button(a);
		TextView counter = new TextView(a);
		ByteLengthWatcher watcher = new ByteLengthWatcher(edit, clear);
		watcher.setMaxLength(10);
		watcher.setCounterView(counter);
		edit.addTextChangedListener(watcher);
		// Appending twelve letters against a limit of 10 keeps the first ten and the counter reads
		// 10/10.
		edit.append("abcdefghijkl");
		assertEquals("abcdefghij 10/10", edit.getText() + " " + counter.getText());
		assertEquals(View.VISIBLE, clear.getVisibility());
		// The clear button is visible while there is text and gone once the field is empty.
		edit.setText("");
		assertEquals(View.GONE, clear.getVisibility());
		edit.append("ab中文字符");
		assertEquals("ab中文字 5/5", edit.getText() + " " + counter.getText());
		// After setMaxCharLength(3), four wide characters are cut to three and the counter reads
		// 3/3.
		watcher.setMaxCharLength(3);
		edit.setText("");
		edit.append("中文字符");
		assertEquals("中文字 3/3", edit.getText() + " " + counter.getText());

		String types = "";
		// The detector gives 0 for an object, 1 for an array, 2 for a string, and -1 for a number,
		// a boolean and empty input.
		for (String json : new String[] {"{\"a\":1}", "[1]", "\"s\"", "12", "true", ""})
			types += JsonTypeDetector.detectType(json) + " ";
		assertEquals("0 1 2 -1 -1 -1 ", types);
	}
}
