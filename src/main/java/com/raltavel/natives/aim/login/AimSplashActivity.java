/*
 * Routes the launch in doEvent using two stored preferences, starts exactly one next screen, and
 * finishes itself so Back does not return here.
 */
package com.raltavel.natives.aim.login;

import android.content.Intent;
import android.view.View;

import com.raltavel.natives.aim.activity.AimMainActivity;
import com.raltavel.natives.aim.activity.BaseActivity;
import com.raltavel.natives.aim.activity.CheckoutGestureLockActivity;
import com.raltavel.natives.aim.activity.aimNavigationActivity;
import com.raltavel.natives.aim.util.PrefsStore;

/**
 * 启动页: a first run goes to the guide, a stored cellphone to the gesture check, anyone else to
 * the main screen.
 */
public class AimSplashActivity extends BaseActivity {

	@Override
	public void initLayout() {
	}

	@Override
	public void initViews() {
	}

	@Override
	public void doEvent() {
		Intent intent = new Intent();
		// Checked first, so the guide wins even when a cellphone is stored, until the navigation
		// flag is true.
		if (!PrefsStore.getBoolean("navigation", this)) {
			intent.setClass(this, aimNavigationActivity.class);
		} else if (!"".equals(PrefsStore.getString("cellphone", this))) {
			intent.setClass(this, CheckoutGestureLockActivity.class);
		} else {
			intent.setClass(this, AimMainActivity.class);
		}
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
	}
}
