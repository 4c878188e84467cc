package com.raltavel.natives.aim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.raltavel.natives.aim.activity.AimMainActivity;
import com.raltavel.natives.aim.activity.aimNavigationActivity;
import com.raltavel.natives.aim.login.AimSplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J1: the first run shows the guide, its last page opens the main screen, and the guide does not come back. */
public class FirstRunTest extends AppTest {

	@Test
	public void guidePagesThenMainScreenOnce() {
		Intent guideIntent = started(start(AimSplashActivity.class), aimNavigationActivity.class);
		aimNavigationActivity guide = Robolectric.buildActivity(aimNavigationActivity.class, guideIntent).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewFlipper1);
		assertEquals(4, pager.getAdapter().b());

		pager.setCurrentItem(3);
		started(guide, AimMainActivity.class);
		assertTrue(guide.isFinishing());

		started(start(AimSplashActivity.class), AimMainActivity.class);
		AimMainActivity main = start(AimMainActivity.class);
		assertTrue(texts(main.getWindow().getDecorView()).length() > 0);
	}

}
