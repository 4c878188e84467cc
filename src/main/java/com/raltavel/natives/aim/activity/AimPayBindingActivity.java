/*
 * Adds holder name and ID number to the card binding page when no name is stored. needHolder is
 * decided once in initViews. When it is set, checkInput validates the holder fields first,
 * bindJson sends them, and onBound stores them. boundResult always adds status 0 to the result of
 * a successful bind.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.InputValidator;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.util.SystemUtils;

import org.json.JSONObject;

/**
 * 支付页（请求 546）和邀请页（请求 547，"invite"=true）的绑卡：未实名时一并提交持卡人姓名和身份证号。
 * 绑定成功返回 RESULT_OK 和 int "status"=0；保存 cardNo、bankNo，实名时还有 userNamePsw、idNo、authed。
 */
public class AimPayBindingActivity extends AimBindBankActivity {

	/** 没有实名姓名（与邀请页的判断相同）时需要持卡人信息 */
	private boolean needHolder;
	private EditText holderNameEdit;
	private EditText idNoEdit;
	private String holderName;
	private String idNo;

	@Override
	public void initViews() {
		super.initViews();
		holderNameEdit = (EditText) findViewById(R.id.cet_bind_holder_name);
		idNoEdit = (EditText) findViewById(R.id.cet_bind_id_no);
		// Read only once, so the mode does not change for the rest of this page's life.
		needHolder = SystemUtils.isNullOrEmpty(PrefsStore.getString("userNamePsw", activity));
		if (needHolder) {
			findViewById(R.id.ll_bind_holder_input).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_bind_holder).setVisibility(View.GONE);
			((TextView) findViewById(R.id.tv_bind_bank_title)).setText(R.string.aim_pay_binding_title);
		}
	}

	@Override
	protected boolean checkInput() {
		if (needHolder) {
			// The trimmed values are kept in fields here. bindJson and onBound use these copies
			// rather than reading the inputs again.
			holderName = holderNameEdit.getText().toString().trim();
			idNo = idNoEdit.getText().toString().trim();
			if (SystemUtils.isNullOrEmpty(holderName)) {
				showToast(R.string.aim_common_name_not_empty);
				return false;
			} else if (!InputValidator.isValidName(holderName)) {
				showToast(R.string.aim_common_name_not_correct);
				return false;
			} else if (SystemUtils.isNullOrEmpty(idNo)) {
				showToast(R.string.aim_common_num_not_empty);
				return false;
			} else if (!InputValidator.isValidIdNumber(idNo)) {
				showToast(R.string.aim_common_id_not_correct);
				return false;
			}
		}
		return super.checkInput();
	}

	@Override
	protected JSONObject bindJson(String cardNo, String phone, String otp) {
		if (!needHolder) {
			return super.bindJson(cardNo, phone, otp);
		}
		return ApiEndpoints.bindCardWithHolderJson(holderName, idNo, cardNo, bankNo, phone, otp);
	}

	@Override
	protected void onBound(String cardNo) {
		if (needHolder) {
			// Stored before super.onBound, which saves the card and finishes the page.
			PrefsStore.putString("userNamePsw", holderName, activity);
			PrefsStore.putString("idNo", idNo, activity);
			PrefsStore.putString("authed", "true", activity);
		}
		super.onBound(cardNo);
	}

	@Override
	protected Intent boundResult() {
		Intent data = new Intent();
		// Only a successful bind carries this data. Back presses go through close(null) and return
		// no status.
		data.putExtra("status", 0);
		return data;
	}
}
