/*
 * Base for the login-related screens: initLayout always delegates to initContentView, an empty
 * hook that subclasses override to set their layout.
 */
package com.raltavel.natives.aim.login;

import com.raltavel.natives.aim.activity.BaseActivity;

/**
 * 登录、注册及密码相关页面的基类
 */
public abstract class AimLoginBaseActivity extends BaseActivity {

	/**
	 * Register and reset-password set their content in initContentView(), the others override
	 * this method itself.
	 */
	@Override
	public void initLayout() {
		initContentView();
	}

	public void initContentView() {
	}
}
