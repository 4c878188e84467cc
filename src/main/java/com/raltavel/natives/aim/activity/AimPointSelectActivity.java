/*
 * Lets the user enter a number of points to redeem and converts it into a deduction amount by
 * dividing by assetPolicy. doEvent reads three intent extras: assetPolicy, pointAmount (the
 * maximum deduction shown in the description) and assetCode (the available points, used as the
 * input's upper bound). Each valid keystroke refreshes the amount preview. Confirm returns the
 * points and the amount to the caller as strings, then finishes.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.SystemUtils;
import com.raltavel.natives.aim.widget.ClearEditText;

public class AimPointSelectActivity extends BaseActivity {

	private BaseActivity activity;
	private ClearEditText pointInput;
	private TextView deductionAmountView;
	private String currentInput;
	private TextView pointAmountView;
	private TextView descView;
	
	private double assetPolicy;
	private double maxDeduAmount;
	private double availableAmount;
	
	@Override
	public void initLayout() {
		activity = this;
		setContentView(R.layout.aim_activity_point_select);
	}

	@Override
	public void initViews() {
		findViewById(R.id.btn_point_back).setOnClickListener(this);
		findViewById(R.id.btn_deduction_confirm).setOnClickListener(this);
		pointInput = (ClearEditText)findViewById(R.id.cet_point);
		pointInput.addTextChangedListener(inputWatcher);
		int maxLength = 100;
		// Caps the input at 100 characters.
		pointInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength)});
		descView = (TextView)findViewById(R.id.tv_deduction_desc); 
		deductionAmountView = (TextView)findViewById(R.id.tv_deduction_ammount);
		pointAmountView = (TextView)findViewById(R.id.tv_point_ammount);
	}

	@Override
	public void doEvent() {
		// The policy is a double, so a decimal string such as "1.5" is read as it is.
		String strAssetPolicy = getIntent().getStringExtra("assetPolicy");
		if (!SystemUtils.isNullOrEmpty(strAssetPolicy)) {
			assetPolicy = Double.parseDouble(strAssetPolicy);
		}
		//注意pointAmount有可能为null
		String strPointAmount = getIntent().getStringExtra("pointAmount");
		if (!SystemUtils.isNullOrEmpty(strPointAmount)) {
			maxDeduAmount = Double
					.parseDouble(strPointAmount);
		} else {
			maxDeduAmount = Double
					.parseDouble("0.00");
		}
		descView.setText(getString(R.string.aim_deduction_desc, maxDeduAmount));
		
		String strAssetCode = getIntent().getStringExtra("assetCode");
		// A missing assetCode is read as "0", so availableAmount is 0 and any positive input is
		// rejected as too large.
		if (SystemUtils.isNullOrEmpty(strAssetCode)) {
			strAssetCode = "0";
		}
		availableAmount = Double.parseDouble(strAssetCode);

		// With no policy given, it is derived from available points over the maximum, e.g. 500 /
		// 5.00 = 100 points per unit.
		if (assetPolicy == 0) {
			assetPolicy = Double.parseDouble(strAssetCode) / maxDeduAmount;
		}
		AppLog.info("AbsSupportActivity", "AAA mAssetPolicy: " + assetPolicy);
		AppLog.info("AbsSupportActivity", "AAA mMaxDeduAmount: " + maxDeduAmount);
		pointAmountView.setText(getString(R.string.aim_point_amount, strAssetCode));

	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_point_back) {
			finish();
		} else if (id == R.id.btn_deduction_confirm) {
			confirmDeduction();
		}
	}
	
	private TextWatcher inputWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Reads the field's trimmed text rather than the s argument, so surrounding spaces are
			// ignored.
			currentInput = pointInput.getText().toString().trim();
			AppLog.info("AbsSupportActivity", "AAA mCurNums:" + currentInput);			
			if (!SystemUtils.isNullOrEmpty(currentInput)) {
				// Input above the available points only shows a toast; the preview keeps its last
				// value and the text stays as typed.
				if (Double.parseDouble(currentInput) > availableAmount) {
					showToast(R.string.aim_deduction_use_desc);
				} else {
					pointInput.setSelection(pointInput.getText().length());
					updateDeductionAmount();					
				}

			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private void updateDeductionAmount() {
		if (!SystemUtils.isNullOrEmpty(currentInput)) {
			// For example, 250 points with a policy of 100 gives 2.5.
			double deduAmount = Double.parseDouble(currentInput) / assetPolicy;
			deductionAmountView.setText(getString(R.string.aim_deduction_amount, deduAmount));
		}
	}
	
	private void confirmDeduction() {
		currentInput = pointInput.getText().toString().trim();
		AppLog.info("AbsSupportActivity","mCurNums: " + currentInput);
		AppLog.info("AbsSupportActivity", "AAA mMaxDeduAmount: " + maxDeduAmount);
		AppLog.info("AbsSupportActivity", "AAA mAssetPolicy: " + assetPolicy);
		
		// Checks run in order: empty input prompts for points, input above the available points
		// shows a toast, and anything else is converted and returned.
		if (SystemUtils.isNullOrEmpty(currentInput)) {
			showToast(R.string.aim_common_input_dedu_points);
		} else if (Double.parseDouble(currentInput) > availableAmount) {
			showToast(R.string.aim_deduction_use_desc);
		} else {
			double deduAmount = 0;
			if (!SystemUtils.isNullOrEmpty(currentInput)) {
				deduAmount = Double.parseDouble(currentInput) / assetPolicy;
			}
			AppLog.info("AbsSupportActivity", "deduAmount: " + deduAmount);
			Intent intent = new Intent();
			// Both values are returned as strings under "deduPoint" and "deduAmount", and the
			// activity finishes with RESULT_OK.
			intent.putExtra("deduPoint", String.valueOf(currentInput));
			intent.putExtra("deduAmount", String.valueOf(deduAmount));
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
