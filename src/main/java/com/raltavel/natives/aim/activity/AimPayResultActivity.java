/*
 * Shows a payment outcome from intent extras and reports it back. doEvent reads the extras once
 * and fills the title, the prompt and the detail rows. done turns the same success flag into the
 * result. The back key, the back button and the done button all end in done, so every exit returns
 * RESULT_OK.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.util.SystemUtils;

/**
 * 支付结果：AimPayActivity 传入 "payResult"（"success"/"error"）、"payResultPrompt"、"payTime"、
 * "payAmount"、"tradeNo"、"name"，可选 "orderIndex"。完成或返回时以 RESULT_OK 返回 int "status"：
 * 成功为 1（支付页随之关闭），失败为 0（支付页可再次支付）。
 */
public class AimPayResultActivity extends BaseActivity {

	private boolean success;

	@Override
	public void initLayout() {
		setContentView(R.layout.aim_activity_pay_result);
	}

	@Override
	public void initViews() {
		findViewById(R.id.btn_pay_result_back).setOnClickListener(this);
		findViewById(R.id.btn_pay_result_done).setOnClickListener(this);
	}

	@Override
	public void doEvent() {
		Intent intent = getIntent();
		// Any value other than exactly success, including a missing extra, is treated as failure.
		success = "success".equals(intent.getStringExtra("payResult"));
		TextView titleView = (TextView) findViewById(R.id.tv_pay_result_title);
		TextView promptView = (TextView) findViewById(R.id.tv_pay_result_prompt);
		if (success) {
			titleView.setText(R.string.aim_pay_result_success);
			promptView.setVisibility(View.GONE);
		} else {
			titleView.setText(R.string.aim_pay_result_error);
			titleView.setTextColor(getResources().getColor(R.color.red));
			promptView.setText(intent.getStringExtra("payResultPrompt"));
		}
		// 传输失败时只有 payResult 和 payResultPrompt，其余行隐藏
		showRow(R.id.ll_pay_result_name, R.id.tv_pay_result_name, intent.getStringExtra("name"));
		showRow(R.id.ll_pay_result_amount, R.id.tv_pay_result_amount, intent.getStringExtra("payAmount"));
		showRow(R.id.ll_pay_result_time, R.id.tv_pay_result_time, intent.getStringExtra("payTime"));
		showRow(R.id.ll_pay_result_trade_no, R.id.tv_pay_result_trade_no, intent.getStringExtra("tradeNo"));
	}

	private void showRow(int rowId, int textId, String value) {
		// A null or empty value hides the whole row.
		if (SystemUtils.isNullOrEmpty(value)) {
			findViewById(rowId).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(textId)).setText(value);
		}
	}

	private void done() {
		Intent data = new Intent();
		data.putExtra("status", success ? 1 : 0);
		// -1 marks an absent index, so the index is forwarded only when the caller supplied one; a
		// supplied -1 is dropped as well.
		int orderIndex = getIntent().getIntExtra("orderIndex", -1);
		if (orderIndex != -1) {
			data.putExtra("orderIndex", orderIndex);
		}
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		done();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_pay_result_back || id == R.id.btn_pay_result_done) {
			done();
		}
	}
}
