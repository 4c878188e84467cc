/*
 * Asks for the account password again before the user may set a new gesture. verifyPassword checks
 * the input locally and fetches the salt for the stored phone number. verifyGestureLogin hashes
 * the password with that salt and posts a normal password sign-in. On success
 * handlePasswordLoginResult stores the new token and phone values and opens SetGestureLockActivity
 * marked as coming from "modifyGesture". Whatever that screen returns, this one then closes.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.InputValidator;
import com.raltavel.natives.aim.util.PasswordWrapper;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.widget.ClearEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyGestureActivity extends BaseActivity {
	private static final String TAG="ModifyGestureActivity";
	private BaseActivity activity;
	/**
	 * isOn is false while the field masks its text and true while the password is shown.
	 */
	private boolean isOn = false;
	private ClearEditText passwordEdit;
	private ImageButton showPasswordButton;
	
	@Override
	public void initLayout() {
		setContentView(R.layout.aim_activity_modify_gesture);
		activity=this;
	}
	
	@Override
	public void initViews() {
		this.findViewById(R.id.btn_verify_login_psw_back).setOnClickListener(this);
		this.findViewById(R.id.btn_verify_login).setOnClickListener(this);
		passwordEdit = (ClearEditText) findViewById(R.id.cet_verify_login);
		showPasswordButton=(ImageButton) findViewById(R.id.ibtn_verify_eye);
		showPasswordButton.setOnClickListener(this);
	}

	@Override
	public void doEvent() {
		
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.ibtn_verify_eye:
			if (!isOn) { // 可见口令
				passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				isOn = true;
				showPasswordButton.setBackgroundResource(R.drawable.aim_pass_open);
			} else {
				// Switching back to the password variation masks the text again, and the eye icon
				// follows the isOn state.
				passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				isOn = false;
				showPasswordButton.setBackgroundResource(R.drawable.aim_pass_close);
			}
			break;
		case R.id.btn_verify_login:
			verifyPassword();
			break;
		case R.id.btn_verify_login_psw_back:
			// The back button reports RESULT_OK to the caller even though no new gesture was set.
			setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}
	public void verifyPassword(){
		// Both values are final because the anonymous callbacks below capture them.
		final String cellphone = PrefsStore.getString("cellphone", activity);
		// The input is trimmed, so a password of only spaces counts as empty and gets the
		// empty-input toast rather than the format one.
		final String password=passwordEdit.getText().toString().trim();
		if (TextUtils.isEmpty(password)) {
			showToast(R.string.aim_common_input_psw);
			return;
		}
		if (!InputValidator.isValidPassword(password)) {
			showToast(R.string.aim_common_trade_psw_correct);
			return;
		}
		if (ApiClient.getNetworkType(activity)==0){
			new NetErrorDialog(activity).showThenDismiss();
		}else{
			showLoading();
			String signinSaltUrl = ApiEndpoints.signinSaltUrl(cellphone);
			ApiClient.getInstance(activity).get(signinSaltUrl, 
					new ApiClient.ResponseCallback() {
						
						@Override
						public void onSuccess(JSONObject json) {
							AppLog.info(TAG, "AAA result: "+json);
							JSONObject datas=json.optJSONObject("data");
							int err = json.optInt("error");
							// A nonzero error ends the chain here with a generic toast, hiding the
							// loading indicator that verifyGestureLogin would otherwise hide.
							if (err!=0){
								hideLoading();
								showToast(R.string.aim_common_login_error);
	            				}else{
	            					String salt = datas.optString("salt");
	            					verifyGestureLogin(salt,cellphone,password);
	            				}
						}
						
						@Override
						public void onFailure(String str) {
							AppLog.info(TAG, "AAA pswwrapper result: "+str);
							hideLoading();
							// Every failure shows the same generic login error, whatever text the
							// server sent back.
							showToast(R.string.aim_common_login_error);
							try {
								JSONObject json = new JSONObject(str);
							} catch (JSONException e) {
							}
						}
					});
		}
	}
	public void verifyGestureLogin(String salt,String cellphone, String password){
		String server_psw = PasswordWrapper.hashPasswordPlain(password, salt);
		if (ApiClient.getNetworkType(activity)==0){
			hideLoading();
			new NetErrorDialog(activity).showThenDismiss();
		}else{
			String url =ApiEndpoints.signinUrl();
			// The stored phone number is parsed as a long, so it must contain only digits or
			// parseLong throws NumberFormatException.
			JSONObject json =ApiEndpoints.signinJson(Long.parseLong(cellphone), server_psw);
			ApiClient.getInstance(activity).post(url, json.toString(), new ApiClient.ResponseCallback() {
				
				@Override
				public void onSuccess(JSONObject json) {
					hideLoading();
					handlePasswordLoginResult(json);
				}
				
				@Override
				public void onFailure(String str) {
					hideLoading();
					// Unlike the salt request, a failure here shows the raw failure text as the
					// toast.
					showToast(str);
				}
			});
		}
	}
	public void handlePasswordLoginResult(JSONObject json){
		
		int errorcode=json.optInt("error");
		if (errorcode==0){
			// Only the token and phone values are refreshed here, while userId and loginStatus in
			// CommonData are left as they were.
			CommonData.isGesture = 1;
			
			JSONObject data=json.optJSONObject("data");
			CommonData.accessToken=data.optString("accessToken");
			String cellphone=data.optString("userName");
			String cellphonePsw=data.optString("cellphone");
			AppLog.info(TAG, "AAA  cellphone: = "+cellphone);
			AppLog.info(TAG, "AAA cellphonePsw: = "+cellphonePsw);
			PrefsStore.putString("cellphone", cellphone, activity);
			PrefsStore.putString("cellphonePsw", cellphonePsw, activity);
			String gesture=data.optString("gesture");
			AppLog.info(TAG, "AAA verify login success and hasGesture: "+gesture);
			Intent intent = new Intent();
			intent.putExtra("from", "modifyGesture");
			intent.setClass(activity, SetGestureLockActivity.class);
			// CLEAR_TOP removes any screens above an existing SetGestureLockActivity in the task
			// before it is shown.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent,REQUEST_CODE_SET_GESTURE);
		}else{
			showToast(json.optString("message"));
		}
	
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppLog.info(TAG, "AAA requestCode: "+requestCode+" ; resultCode: "+resultCode+" ;data: "+data);
		// Any result code for this request, including a cancel, closes the screen, so the user
		// returns past the password check.
		if (requestCode==REQUEST_CODE_SET_GESTURE){
			finish();
		}
	}
	
}
