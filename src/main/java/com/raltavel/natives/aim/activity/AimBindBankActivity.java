/*
 * Collects a card number, a bank and a reserved phone number, then binds the card once an SMS code
 * is confirmed. doEvent requests the bank list and the card BIN table. Typing a card number, or
 * the BIN table arriving, runs matchCardBin. Both BIN matching and list taps go through
 * selectBank, the one place where bankNo and the bank label change. The bind button runs
 * checkInput and opens OtpDialog, and the dialog's confirm callback posts the body built by
 * bindJson. On success, onBound saves the card and close ends the page; subclasses override these
 * hooks.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.adapter.BankListAdapter;
import com.raltavel.natives.aim.adapter.StringCallback;
import com.raltavel.natives.aim.entity.ShopOrderInfo;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.ui.OtpDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.BankUtil;
import com.raltavel.natives.aim.util.InputValidator;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.util.SystemUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 绑定银行卡（已实名用户）：银行从列表选择或按卡号（卡 BIN）识别，短信验证码由 OtpDialog 获取并校验。
 * 成功后保存 cardNo、bankNo 并返回 RESULT_OK；"goToBlance"为"true"时离开本页后回到余额页。
 * AimPayBindingActivity 在此基础上加入持卡人姓名和身份证号。
 */
public class AimBindBankActivity extends BaseActivity {

	private static final String TAG = "AimBindBankActivity";
	protected EditText cardNoEdit;
	protected EditText phoneEdit;
	private TextView bankNameView;
	private ImageView bankIconView;
	private ListView bankListView;
	private BankListAdapter bankAdapter;
	/** /payments/banks 的银行：title 银行代码，status 名称，remark 单日限额，createTime 单笔限额 */
	private ArrayList<ShopOrderInfo> banks = new ArrayList<ShopOrderInfo>();
	/** /payments/banks/cardbins：[{cardBin, bankNo}]，按卡号前缀识别银行 */
	private JSONArray cardBins;
	/** 选中的银行代码，空表示未选 */
	protected String bankNo = "";

	@Override
	public void initLayout() {
		setContentView(R.layout.aim_activity_bind_bank);
	}

	@Override
	public void initViews() {
		findViewById(R.id.btn_bind_bank_back).setOnClickListener(this);
		findViewById(R.id.rl_bind_bank_select).setOnClickListener(this);
		findViewById(R.id.btn_bind_bank).setOnClickListener(this);
		cardNoEdit = (EditText) findViewById(R.id.cet_bind_card_no);
		phoneEdit = (EditText) findViewById(R.id.cet_bind_cellphone);
		bankNameView = (TextView) findViewById(R.id.tv_bind_bank_name);
		bankIconView = (ImageView) findViewById(R.id.iv_bind_bank_icon);
		((TextView) findViewById(R.id.tv_bind_holder)).setText(PrefsStore.getString("userNamePsw", activity));

		bankListView = (ListView) findViewById(R.id.lv_bind_bank_list);
		// The adapter reports the bank code of the tapped row. Choosing a bank hides the list
		// again; the select row toggles it open in onClick.
		bankAdapter = new BankListAdapter(activity, new StringCallback() {
			@Override
			public void onResult(String code) {
				selectBank(code);
				bankListView.setVisibility(View.GONE);
			}
		});
		bankListView.setAdapter(bankAdapter);

		// 输入到 6 位以上时按卡 BIN 识别银行
		cardNoEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit. Shortening the number below six characters leaves the
				// previously matched bank selected, because matchCardBin returns early without
				// resetting bankNo.
				matchCardBin(s.toString().trim());
			}
		});
	}

	@Override
	public void doEvent() {
		// With no network, neither list is requested. banks stays empty, cardBins stays null, and
		// typed card numbers are never matched for the life of the page.
		if (ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
			return;
		}
		loadBanks();
		loadCardBins();
	}

	private void loadBanks() {
		ApiClient.getInstance(activity).get(ApiEndpoints.banksUrl(), new ApiClient.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject result) {
				JSONArray data = result.optJSONArray("data");
				if (result.optInt("error") != 0 || data == null) {
					showToast(result.optString("message"));
					return;
				}
				// Cleared before refilling so a reload does not duplicate rows. selectBank
				// searches this same list for names.
				banks.clear();
				for (int i = 0; i < data.length(); i++) {
					JSONObject item = data.optJSONObject(i);
					ShopOrderInfo bank = new ShopOrderInfo();
					bank.setTitle(item.optString("bankNo"));
					bank.setStatus(item.optString("bankName"));
					// BankListAdapter 把 "0.00" 显示为不限，其余按数字解析
					bank.setRemark(item.optString("dayUpperLimitOut", "0.00"));
					bank.setCreateTime(item.optString("oneUpperLimitOut", "0.00"));
					banks.add(bank);
				}
				bankAdapter.setBanks(banks);
			}

			@Override
			public void onFailure(String error) {
				showRequestError(activity, error);
			}
		});
	}

	private void loadCardBins() {
		ApiClient.getInstance(activity).get(ApiEndpoints.bankCardBinsUrl(), new ApiClient.ResponseCallback() {
			@Override
			public void onSuccess(JSONObject result) {
				if (result.optInt("error") == 0) {
					cardBins = result.optJSONArray("data");
					// Re-matches whatever was typed before the table arrived, since the text
					// watcher returned early while cardBins was null.
					matchCardBin(cardNoEdit.getText().toString().trim());
				}
			}
		});
	}

	/** 取卡号匹配的最长卡 BIN 对应的银行 */
	private void matchCardBin(String cardNo) {
		// Fewer than six characters are not enough to pick a bank, and without the BIN table
		// nothing can match.
		if (cardBins == null || cardNo.length() < 6) {
			return;
		}
		String matched = null;
		int matchedLength = 0;
		for (int i = 0; i < cardBins.length(); i++) {
			JSONObject bin = cardBins.optJSONObject(i);
			String prefix = bin.optString("cardBin");
			// The longest matching prefix wins whatever its position in the array. With BINs 622
			// and 622588, the card 6225881234 first matches 622 (length 3) and then 622588 (length
			// 6), so the second bankNo is kept.
			if (prefix.length() > matchedLength && cardNo.startsWith(prefix)) {
				matched = bin.optString("bankNo");
				matchedLength = prefix.length();
			}
		}
		// A match equal to the current bankNo is skipped, so the label and icon are not set again
		// on every keystroke. A bank chosen from the list is replaced only when the BIN points to
		// a different bank.
		if (matched != null && !matched.equals(bankNo)) {
			AppLog.info(TAG, "AAA card bin bank: " + matched);
			selectBank(matched);
		}
	}

	private void selectBank(String code) {
		bankNo = code;
		// BankUtil supplies a name for codes that are not in the loaded list. The loop replaces it
		// with the server name, and if a code appears twice the last entry wins.
		String name = BankUtil.getBankName(code, activity);
		for (ShopOrderInfo bank : banks) {
			if (bank.getTitle().equals(code)) {
				name = bank.getStatus();
			}
		}
		bankNameView.setText(name);
		BankUtil.setBankIcon(code, bankIconView);
	}

	/** 校验卡号、银行、预留手机号；子类先校验持卡人信息 */
	protected boolean checkInput() {
		String cardNo = cardNoEdit.getText().toString().trim();
		String phone = phoneEdit.getText().toString().trim();
		// Only the length of the card number is checked here: 16 to 19 characters inclusive, after
		// trimming.
		if (cardNo.length() < 16 || cardNo.length() > 19) {
			showToast(R.string.aim_bind_card_no_correct);
		} else if (SystemUtils.isNullOrEmpty(bankNo)) {
			showToast(R.string.aim_bind_select_bank);
		} else if (SystemUtils.isNullOrEmpty(phone)) {
			showToast(R.string.aim_common_input_cell_num);
		} else if (!InputValidator.isValidMobile(phone)) {
			showToast(R.string.aim_common_need_correct_num);
		} else {
			return true;
		}
		return false;
	}

	/** 绑卡请求体；merchantId 不被服务端使用 */
	protected JSONObject bindJson(String cardNo, String phone, String otp) {
		return ApiEndpoints.bindCardJson("", ApiEndpoints.generateRequestId(), cardNo, bankNo, phone, otp);
	}

	private void bindCard(String otp) {
		final String cardNo = cardNoEdit.getText().toString().trim();
		// The card number is captured as final so onBound saves exactly what was sent, even if the
		// field changes while the request runs.
		String body = bindJson(cardNo, phoneEdit.getText().toString().trim(), otp).toString();
		ApiClient.getInstance(activity).setShowLoading(true).post(ApiEndpoints.accountCardsUrl(), body,
				new ApiClient.ResponseCallback() {
					@Override
					public void onSuccess(JSONObject result) {
						AppLog.info(TAG, "AAA bind card result: " + result);
						if (result.optInt("error") == 0) {
							onBound(cardNo);
						} else {
							showToast(result.optString("message"));
						}
					}

					@Override
					public void onFailure(String error) {
						showRequestError(activity, error);
					}
				});
	}

	/** 绑卡成功：保存卡号与银行代码（我的账户、支付、邀请页从这里读回） */
	protected void onBound(String cardNo) {
		PrefsStore.putString("cardNo", cardNo, activity);
		PrefsStore.putString("bankNo", bankNo, activity);
		showToast(R.string.aim_bind_card_ok);
		close(boundResult());
	}

	/** 绑卡成功时随 RESULT_OK 返回的数据 */
	protected Intent boundResult() {
		return null;
	}

	/** 离开本页；从余额页来的（goToBlance）回到余额页，余额页打开本页时已关闭自己 */
	protected void close(Intent data) {
		// Every exit comes through here, including back presses. The balance page is reopened when
		// the extra is the string true. RESULT_OK is set either way, with data only when
		// boundResult supplies it.
		if ("true".equals(getIntent().getStringExtra("goToBlance"))) {
			Intent intent = new Intent();
			intent.setClass(activity, aimAccountBalance.class);
			startActivity(intent);
		}
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		close(null);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_bind_bank_back) {
			close(null);
		} else if (id == R.id.rl_bind_bank_select) {
			bankListView.setVisibility(bankListView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (id == R.id.btn_bind_bank && checkInput()) {
			if (ApiClient.getNetworkType(activity) == 0) {
				new NetErrorDialog(activity).showThenDismiss();
				return;
			}
			// 对话框内点击发送获取验证码，输入一致后回调
			new OtpDialog(activity, R.style.myDialog, phoneEdit.getText().toString().trim(),
					new OtpDialog.OtpConfirmListener() {
						@Override
						public void onConfirm(String otp) {
							bindCard(otp);
						}
					}).show();
		}
	}
}
