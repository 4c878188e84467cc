/*
 * Shows the "about us" menu and sends each tap to another screen. initLayout sets the content
 * view, and the findViewById lookups in initViews depend on it. The activity is the click listener
 * for all six buttons, and onClick chooses a target by view id. The back button returns RESULT_OK
 * and finishes. The other buttons start an activity: the web view (given a "url" extra), the
 * shareholder, parent-company or contact screen, or the full-screen screen.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.view.View;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.util.ApiEndpoints;

/**
 * 关于我们
 * Class: com.raltavel.natives.aim.activity.AimAboutUsActivity
 */
public class AimAboutUsActivity extends BaseActivity {

	@Override
	public void initLayout() {
		setContentView(R.layout.aim_activity_aboutus);
	}

	@Override
	public void initViews() {
		View btn_introduce = findViewById(R.id.btn_introduce);
		btn_introduce.setOnClickListener(this);

		View btn_mother_introduce = findViewById(R.id.btn_mother_introduce);
		btn_mother_introduce.setOnClickListener(this);

		View btn_shareholder = findViewById(R.id.btn_shareholder);
		btn_shareholder.setOnClickListener(this);

		View btn_media = findViewById(R.id.btn_media);
		btn_media.setOnClickListener(this);

		View btn_contact = findViewById(R.id.btn_contact);
		btn_contact.setOnClickListener(this);

		View btn_us_back = findViewById(R.id.btn_us_back);
		btn_us_back.setOnClickListener(this);
	}

	@Override
	public void doEvent() {

	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// RESULT_OK is set before finishing, so a caller that started this screen for a result
		// sees success.
		if (viewId == R.id.btn_us_back) {// back
			setResult(RESULT_OK);
			finish();
		} else {
			Intent intent = new Intent();
			if (viewId == R.id.btn_introduce) {
			    intent.putExtra("url", ApiEndpoints.aboutUsUrl());
				intent.setClass(AimAboutUsActivity.this, AimWebViewActivity.class);
				startActivity(intent);
			} else if (viewId == R.id.btn_shareholder) {
				intent.setClass(activity, AimShareHolderActivity.class);
				startActivity(intent);
			} else if (viewId == R.id.btn_mother_introduce) { // 母公司介绍
				intent.setClass(activity, AimMotherActivity.class);
				startActivity(intent);
			} else {
				// The media button differs from the default path only by adding an "index" extra
				// of 3. Contact starts its own screen and returns early, so it never reaches the
				// full-screen start below.
				if (viewId == R.id.btn_media) {
					intent.putExtra("index", 3);
				} else if (viewId == R.id.btn_contact) { // 联系我们
					intent.setClass(activity, AimContactActivity.class);
					startActivity(intent);
					return;
				}
				// Reached by the media button and by any id not matched above; in the second case
				// no "index" extra is set.
				intent.setClass(activity, AimFullScreenActivity.class);
				startActivity(intent);
			}
		}
	}
}
