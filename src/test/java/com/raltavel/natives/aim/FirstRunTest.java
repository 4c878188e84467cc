/*
 * Runs the splash screen twice to check the first launch. The first launch shows the four-page
 * guide, and reaching its last page starts the main screen and finishes the guide. The second
 * launch goes straight to the main screen. That screen is then laid out at a fixed size, so each
 * tab's full label height can be compared with the tab's own height.
 */
package com.raltavel.natives.aim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltavel.natives.aim.activity.AimMainActivity;
import com.raltavel.natives.aim.activity.aimNavigationActivity;
import com.raltavel.natives.aim.login.AimSplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** J1: the first run shows the guide, its last page opens the main screen with its tab labels in full, and the guide does not come back. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstRunTest extends AppTest {

	@Test
	public void guidePagesThenMainScreenOnce() {
		Intent guideIntent = started(start(AimSplashActivity.class), aimNavigationActivity.class);
		aimNavigationActivity guide = Robolectric.buildActivity(aimNavigationActivity.class, guideIntent).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewFlipper1);
		assertEquals(4, pager.getAdapter().getCount());

		// Index 3 is the last of the four zero-based pages, and reaching it is what starts the
		// main screen.
		pager.setCurrentItem(3);
		started(guide, AimMainActivity.class);
		assertTrue(guide.isFinishing());

		started(start(AimSplashActivity.class), AimMainActivity.class);
		AimMainActivity main = start(AimMainActivity.class);
		assertTrue(texts(main.getWindow().getDecorView()).length() > 0);

		// on a 720x1280 screen each tab has room for its icon and its whole label
		View root = main.getWindow().getDecorView();
		// Exact measure specs plus a layout pass give every view its final size, so tab heights
		// and text layouts exist before the check below.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.indicator);
		assertEquals("首页\n投资\n发现\n我的\n", texts(tabs));
		for (int i = 0; i < tabs.getChildCount(); i++) {
			TextView tab = (TextView) tabs.getChildAt(i);
			// Compound padding includes any icon drawn above or below the text, so this sum is the
			// height the tab needs; a larger value means the label is clipped.
			assertTrue(tab.getText() + " is cut off", tab.getCompoundPaddingTop() + tab.getLayout().getHeight() + tab.getCompoundPaddingBottom() <= tab.getHeight());
		}
	}

}
