/*
 * Holds process-wide mutable state as public static fields that screens and ApiClient read and
 * write directly, with no synchronization and no change notification. Amounts are kept as strings.
 * The activity fields keep those activities reachable until something resets them, and all values
 * start over when the process restarts.
 */
package com.raltavel.natives.aim.util;

import android.app.Activity;

import com.raltavel.natives.aim.activity.BaseActivity;

/**
 * 应用内共享的状态（登录状态、令牌、账户数据等），只保存在内存中，进程结束即清空。
 * 令牌不落盘：回到前台时由手势登录重新取得。
 */
public class CommonData {

	/** 登录状态：0 未登录，1 已登录 */
	public static int loginStatus = 0;
	/** 登录方式：1 时登录页按返回键直接退出进程 */
	public static int loginMode = 0;
	/** 登录后服务端返回的用户id，0 表示没有 */
	public static long userId = 0;
	/** 登录、手势登录、注册后服务端返回的令牌，每个请求都带上 */
	public static String accessToken = "";
	/** 手势或密码校验通过后为 1 */
	public static int isGesture = 0;
	/** 应用是否在前台；从后台回来时为 false，此时要求手势解锁 */
	public static boolean isForeground = false;

	/** 主界面（AimMainActivity） */
	public static BaseActivity mainActivity;
	/** 注册成功后要关闭的上一个界面 */
	public static Activity previousActivity;

	// 账户资金
	public static String totalAsset = "";
	/** 可用余额 */
	public static String available = "";
	public static String expectProfit = "";
	public static String totalProfit = "";
	public static String totalCapital = "";
	public static String yesterProfit = "";
	/** 本月免费提现次数 */
	public static int freeTimes = 0;
	public static String availablePoint = "";
	public static String totalReward = "";
	public static String email = "";

	// 优惠券
	/** 优惠券总额 */
	public static String totalCoupon = "";
	/** 优惠券预期收益 */
	public static String couponExpect = "";
	/** 优惠券已获收益 */
	public static String couponProfit = "";

	// 登录锁定相关，登出时清空
	public static int lockSecondsLeft = 0;
	/**
	 * The login-attempt fields, including the error counts and the lock flag, are stored as
	 * strings rather than numbers, while lockSecondsLeft is an int.
	 */
	public static String loginCellphone = "";
	public static String loginPassword = "";
	public static String lockedFlag = "";
	public static String passwordErrorCount = "";
	public static String cellphoneErrorCount = "";
	public static String loginErrorCount = "";
	public static String smsLimitTime = "";
}
