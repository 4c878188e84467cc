/*
 * Shows the signed-in user's account page: phone number, identity verification name, bound bank
 * card and email state, plus rows that open the screens which change them. Each click passes
 * through onClick, which refreshes the lock indicator and sends a logged-out user to
 * AimLoginActivity. Otherwise it checks the stored lockExpire value and PrefsStore keys before
 * starting a sub-screen with startActivityForResult. onActivityResult then repaints only the rows
 * tied to the returned request code. The onUserInfoLoaded and saveAccountInfo overrides let
 * BaseActivity act first, then repaint rows from PrefsStore and CommonData.
 */
package com.raltavel.natives.aim.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.login.AimLoginActivity;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.BankUtil;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.util.SystemUtils;

import org.json.JSONObject;

public class AimMyAccountActivity extends BaseActivity {

	/**
	 * Holds this same instance, set in initLayout, and is passed wherever a Context or
	 * BaseActivity is needed, including inside anonymous listeners.
	 */
	private BaseActivity activity;

	private TextView phoneNumText;

	private TextView phoneNumModifyText;

	private RelativeLayout idVerifyLayout;

	private TextView idVerifyNameText;

	private RelativeLayout bindBankLayout;

	/**
	 * Shown as the prompt to bind a card when no card is stored, and hidden while the icon, bank
	 * name and tail number describe a bound card.
	 */
	private TextView bindBankDescText;

	private TextView bindEmailDescText;

	private ImageView bankIconView;

	private TextView tailNumText;

	private TextView bankNameText;

	@Override
	public void initLayout() {
		activity = this;
		setContentView(R.layout.aim_activity_myaccount);
	}

	@Override
	public void initViews() {
		bindViews();
	}

	/**
	 * Looks up each row and registers this activity as its click handler. It needs the content
	 * view set in initLayout, or findViewById returns null. Only idVerifyLayout and bindBankLayout
	 * keep their layout in a field; the other rows are looked up once just to attach the listener.
	 */
	private void bindViews() {
		phoneNumText = (TextView) findViewById(R.id.tv_phone_num);
		phoneNumModifyText = (TextView) findViewById(R.id.tv_phone_num_modify);
		idVerifyLayout = (RelativeLayout) findViewById(R.id.rl_id_verify);
		idVerifyLayout.setOnClickListener(this);
		idVerifyNameText = (TextView) findViewById(R.id.tv_id_verify_name);
		bindBankLayout = (RelativeLayout) findViewById(R.id.rl_bind_bank);
		bindBankLayout.setOnClickListener(this);
		bankIconView = (ImageView) findViewById(R.id.iv_bindbank_icon);
		bindBankDescText = (TextView) findViewById(R.id.tv_bindbank_desc);
		tailNumText = (TextView) findViewById(R.id.tv_drawer_tailnum);
		bankNameText = (TextView) findViewById(R.id.tv_drawer_bankname);
		bindEmailDescText = (TextView) findViewById(R.id.tv_bind_email_desc);
		findViewById(R.id.rl_account).setOnClickListener(this);
		findViewById(R.id.rl_loginPass).setOnClickListener(this);
		findViewById(R.id.rl_gesture).setOnClickListener(this);
		findViewById(R.id.rl_TPass).setOnClickListener(this);
		findViewById(R.id.rl_bind_phone).setOnClickListener(this);
		findViewById(R.id.rl_bind_email).setOnClickListener(this);
		findViewById(R.id.btn_logout).setOnClickListener(this);
		findViewById(R.id.btn_myaccount_back).setOnClickListener(this);
	}

	@Override
	public void doEvent() {
		// The rows are painted in the onUserInfoLoaded and saveAccountInfo overrides, not here.
		loadUserInfo();
		loadMyFinance();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// Read on every click so the lock icon and each row's guard see the current value. 0 means
		// unlocked; any other value blocks every row except logout and back.
		int lockExpire = PrefsStore.getInt("lockExpire", activity);
		if (lockExpire == 0) {
			findViewById(R.id.lock).setVisibility(View.GONE);
		} else {
			findViewById(R.id.lock).setVisibility(View.VISIBLE);
		}
		// A logged-out user (loginStatus 0) is sent to the login screen whatever was clicked, even
		// the back and logout buttons.
		if (CommonData.loginStatus == 0) {
			Intent intent = new Intent();
			intent.setClass(activity, AimLoginActivity.class);
			activity.startActivity(intent);
		} else if (id == R.id.rl_id_verify) {
			// The ID and bank rows show aim_common_lock_not_operatiaon when locked, while the
			// other rows show aim_common_account_lock.
			if (lockExpire != 0) {
				activity.showToast(R.string.aim_common_lock_not_operatiaon);
			} else {
				// A non-empty stored userNamePsw is taken to mean verification is done, so the
				// verify screen is not opened a second time.
				if (!PrefsStore.getString("userNamePsw", activity)
						.equalsIgnoreCase("")) {
					showToast(R.string.aim_idverify_already);
				} else {
					Intent intent = new Intent();
					intent.setClass(this, AimIDVerifyActivity.class);
					startActivityForResult(intent, REQUEST_CODE_ID_VERIFY);
				}
			}

		} else if (id == R.id.rl_bind_bank) {
			if (lockExpire != 0) {
				activity.showToast(R.string.aim_common_lock_not_operatiaon);
			} else {
				// Binding a card is gated in order: unlocked, then verified (userNamePsw
				// non-empty), then no bankNo already stored. AimBindBankActivity opens only when
				// all three pass.
				if (PrefsStore.getString("userNamePsw", activity)
						.equalsIgnoreCase("")) {
					showToast(R.string.aim_idverify_first);
				} else {
					if (!PrefsStore.getString("bankNo", activity)
							.equalsIgnoreCase("")) {
						showToast(R.string.aim_bindbank_already);
					} else {
						Intent intent = new Intent();
						intent.setClass(this, AimBindBankActivity.class);
						startActivityForResult(intent, REQUEST_CODE_BIND_BANK);
					}
				}
			}

		} else if (id == R.id.rl_account) {
			if (lockExpire != 0) {
				showToast(R.string.aim_common_account_lock);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, AimAccountInfoActivity.class);
				startActivityForResult(intent, REQUEST_CODE_ACCOUNT_INFO);
			}
		} else if (id == R.id.rl_loginPass) {
			if (lockExpire != 0) {
				showToast(R.string.aim_common_account_lock);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, aimAccountResetPass.class);
				startActivityForResult(intent, REQUEST_CODE_RESET_LOGIN_PASSWORD);
			}
		} else if (id == R.id.rl_gesture) {
			if (lockExpire != 0) {
				showToast(R.string.aim_common_account_lock);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, ModifyGestureActivity.class);
				startActivityForResult(intent, REQUEST_CODE_MODIFY_GESTURE);
			}
		} else if (id == R.id.rl_TPass) {
			if (lockExpire != 0) {
				showToast(R.string.aim_common_account_lock);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, aimResetTradeMain.class);
				startActivityForResult(intent, REQUEST_CODE_RESET_TRADE_PASSWORD);
			}
		} else if (id == R.id.rl_bind_phone) {
			if (lockExpire != 0) {
				showToast(R.string.aim_common_account_lock);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, AimResetPhoneActivity.class);
				startActivityForResult(intent, REQUEST_CODE_BIND_PHONE);
			}
		} else if (id == R.id.rl_bind_email) {
			if (lockExpire != 0) {
				showToast(R.string.aim_common_account_lock);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, AimBindEmailActivity.class);
				startActivityForResult(intent, REQUEST_CODE_BIND_EMAIL);
			}
		} else if (id == R.id.btn_logout) {
			// Logout runs only from the dialog's positive button; the negative listener is empty,
			// so cancel just closes the dialog.
			new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage(R.string.aim_common_logout_prompt)
					.setPositiveButton(R.string.aim_common_button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									logout();
								}
							})
					.setNegativeButton(R.string.aim_common_button_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		} else if (id == R.id.btn_myaccount_back) {
			// Reports RESULT_OK to the screen that started this one before closing.
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onUserInfoLoaded() {
		super.onUserInfoLoaded();
		// The email row offers binding when CommonData.email is null or empty, and modifying once
		// an address exists.
		if (SystemUtils.isNullOrEmpty(CommonData.email)) {
			bindEmailDescText.setText(R.string.aim_common_bind_email);
		} else {
			bindEmailDescText.setText(R.string.aim_common_modify_email);
		}

	}

	@Override
	protected void saveAccountInfo(JSONObject object) {
		super.saveAccountInfo(object);
		String authed = PrefsStore.getString("authed", activity);
		String userName = PrefsStore.getString("userNamePsw", activity);
		// Verification here follows the authed flag, compared case-insensitively with "true"; any
		// other value, including empty, shows the uncompleted text.
		if ("true".equalsIgnoreCase(authed)) {
			AppLog.info(TAG, "AAA authed,USERNAME_PSW: " + userName);
			idVerifyNameText.setText(userName);
		} else {
			idVerifyNameText.setText(R.string.aim_common_id_verify_uncompleted);
		}

		String cardNo = PrefsStore.getString("cardNo", activity);
		String bankNo = PrefsStore.getString("bankNo", activity);
		// A non-empty cardNo switches the bank row from the prompt to the card view. The icon and
		// name come from bankNo through BankUtil, while the tail number is cut from cardNo.
		if (!SystemUtils.isNullOrEmpty(cardNo)) {
			bindBankDescText.setVisibility(View.INVISIBLE);
			bankIconView.setVisibility(View.VISIBLE);
			BankUtil.setBankIcon(bankNo, bankIconView);
			bankNameText.setText(BankUtil.getBankName(bankNo, activity));
			// Takes the last four characters, e.g. a cardNo of "12345678" yields "5678", which
			// aim_drawer_tailnum then formats.
			String tailNum = cardNo.substring(cardNo.length() - 4);
			tailNumText.setText(getString(R.string.aim_drawer_tailnum, tailNum));
		} else {
			bindBankDescText.setVisibility(View.VISIBLE);
			bankIconView.setVisibility(View.INVISIBLE);
		}
		// Phone fields are emptied when logged out; otherwise both show the stored cellphonePsw.
		if (CommonData.loginStatus == 0) {
			phoneNumText.setText("");
			phoneNumModifyText.setText("");
		} else {
			phoneNumText.setText(PrefsStore.getString("cellphonePsw",
					activity));
			phoneNumModifyText.setText(PrefsStore.getString("cellphonePsw",
					activity));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.info(TAG, "AAA requestCode: " + requestCode);
		AppLog.info(TAG, "AAA resultCode: " + resultCode);
		AppLog.info(TAG, "AAA data: " + data);
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as the user backing out, leaves every row
		// unchanged.
		if (resultCode == RESULT_OK) {

			// Returning from account info may have changed both verification and card, so both
			// rows are repainted. Unlike saveAccountInfo, verification here is judged by a
			// non-empty userNamePsw rather than by the authed flag.
			if (requestCode == REQUEST_CODE_ACCOUNT_INFO) {
				String verifyName = PrefsStore.getString("userNamePsw",
						activity);
				AppLog.info(TAG, "AAA verifyName: " + verifyName);
				if (!"".equalsIgnoreCase(verifyName)) {
					idVerifyNameText.setText(verifyName);
				} else {
					idVerifyNameText
							.setText(R.string.aim_common_id_verify_uncompleted);
				}
				String bankNo = PrefsStore.getString("bankNo", activity);
				if (!"".equalsIgnoreCase(bankNo)) {
					BankUtil.setBankIcon(bankNo, bankIconView);

					bindBankDescText.setVisibility(View.INVISIBLE);
					bankIconView.setVisibility(View.VISIBLE);
					BankUtil.setBankIcon(bankNo, bankIconView);
					bankNameText.setText(BankUtil.getBankName(bankNo, activity));
					// The tail text comes from BankUtil.getCardTailText here, not from cutting
					// cardNo as saveAccountInfo does.
					tailNumText.setText(BankUtil.getCardTailText(activity));
				} else {
					bankIconView.setVisibility(View.INVISIBLE);
					bindBankDescText.setVisibility(View.VISIBLE);
				}
			} else if (requestCode == REQUEST_CODE_ID_VERIFY) {
				String verifyName = PrefsStore.getString("userNamePsw",
						activity);
				AppLog.info(TAG, "AAA verifyName: " + verifyName);
				if (!"".equalsIgnoreCase(verifyName)) {
					idVerifyNameText.setText(verifyName);
				} else {
					idVerifyNameText
							.setText(R.string.aim_common_id_verify_uncompleted);
				}

			} else if (requestCode == REQUEST_CODE_BIND_BANK) {
				String bankNo = PrefsStore.getString("bankNo", activity);
				if (!"".equalsIgnoreCase(bankNo)) {
					BankUtil.setBankIcon(bankNo, bankIconView);

					bindBankDescText.setVisibility(View.INVISIBLE);
					bankIconView.setVisibility(View.VISIBLE);
					BankUtil.setBankIcon(bankNo, bankIconView);
					bankNameText.setText(BankUtil.getBankName(bankNo, activity));
					tailNumText.setText(BankUtil.getCardTailText(activity));
				} else {
					bankIconView.setVisibility(View.INVISIBLE);
					bindBankDescText.setVisibility(View.VISIBLE);
				}
			} else if (requestCode == REQUEST_CODE_BIND_PHONE) {
				AppLog.info(TAG, "AAA BINDPHONE callback,cellphone: "
						+ PrefsStore.getString("cellphonePsw", activity));
				phoneNumText.setText(PrefsStore.getString("cellphonePsw",
						activity));
				phoneNumModifyText.setText(PrefsStore.getString("cellphonePsw",
						activity));
			}
			// A successful bind-email result switches the row to the modify wording without
			// rereading CommonData.email.
			if (requestCode == REQUEST_CODE_BIND_EMAIL) {
				bindEmailDescText.setText(R.string.aim_common_modify_email);
			}
		}
	}
}
