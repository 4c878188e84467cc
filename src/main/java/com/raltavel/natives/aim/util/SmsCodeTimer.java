/*
 * Counts down the SMS resend wait on a button and releases the caller's sending flag when the wait
 * ends.
 */
package com.raltavel.natives.aim.util;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.raltavel.natives.aim.R;

/**
 * 验证码重发倒计时：计时中按钮显示“N秒后重新发送”，结束后恢复“发送验证码”，
 * 并把 SendState.sending 置回 false（调用方据此拦住重复发送）。
 */
public class SmsCodeTimer extends CountDownTimer {

	private final TextView button;
	private SendState state;

	public SmsCodeTimer(long millisInFuture, long countDownInterval, TextView button) {
		super(millisInFuture, countDownInterval);
		this.button = button;
	}

	public void setState(SendState state) {
		this.state = state;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Seconds are truncated, e.g. 59,900 ms left shows 59.
		button.setText(button.getContext().getString(R.string.send_verify_code_again, (int) (millisUntilFinished / 1000)));
	}

	@Override
	public void onFinish() {
		button.setText(R.string.send_verify_code);
		// Without setState the flag is never cleared; SendState is an inner class, so an instance
		// is made with timer.new SendState().
		if (state != null) {
			state.sending = false;
		}
	}

	/** 发送状态：true 表示已发送、倒计时未完 */
	public class SendState {
		public boolean sending;
	}
}
