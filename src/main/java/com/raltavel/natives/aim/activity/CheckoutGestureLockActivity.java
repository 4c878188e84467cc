/*
 * Lock screen that checks a drawn gesture with the server before letting the user back in. A
 * finished drawing from GestureLockView goes to requestSalt, which fetches a salt for the stored
 * phone number. verifyGestureLogin then hashes the gesture key with that salt through
 * PasswordWrapper and posts it, and handleGestureLoginResult copies the returned token and user id
 * into CommonData and the phone values into PrefsStore. Failed drawings and server codes 700 or
 * 701 both count toward wrongTimes, and reaching maxWrongTimes logs the user out. The loading
 * indicator shown before the salt request is hidden on every way the request chain can end.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.login.AimLoginActivity;
import com.raltavel.natives.aim.ui.GestureLockView;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.PasswordWrapper;
import com.raltavel.natives.aim.util.PrefsStore;

import org.json.JSONObject;

public class CheckoutGestureLockActivity extends BaseActivity {
	private final static String TAG="CheckoutGestureLockActivity";
	private BaseActivity activity;
	private GestureLockView gestureLockView;
	private TextView cellphoneText,checkGestureText,forgetGestureText;
	/**
	 * wrongTimes counts failures for the life of this screen and is never reset in this class, so
	 * with maxWrongTimes at 5 the fifth failure of any kind forces a logout.
	 */
	private int wrongTimes=0,maxWrongTimes=5;
	private Animation shakeAnimation;
	/**
	 * salt is overwritten by each successful salt response, and the cellphone field is read once
	 * in doEvent and checked again after login to decide where to go next.
	 */
	private String salt="",cellphone="";
	@Override
	public void initLayout() {
		setContentView(R.layout.aim_activity_checkout_gesturelock);
		activity=this;
	}

	@Override
	public void initViews() {
		bindViews();
	}
	@Override
	public void doEvent() {
		// If no phone number is stored, the label keeps the text from its layout.
		cellphone = PrefsStore.getString("cellphone", activity);
		if (null!=cellphone && !"".equalsIgnoreCase(cellphone)){
			cellphoneText.setText(getString(R.string.aim_gesture_cellhpne, cellphone));
		}
	}
	public void bindViews(){
		gestureLockView=(GestureLockView) findViewById(R.id.glv_check);
		cellphoneText=(TextView) findViewById(R.id.tv_cellphone);
		checkGestureText=(TextView) findViewById(R.id.tv_check_gesture);
		forgetGestureText=(TextView) findViewById(R.id.tv_forget_gesture);
		forgetGestureText.setOnClickListener(this);
		// Shake effect: a horizontal slide between -20 and 20 pixels, 50 ms per pass, repeated
		// twice in reverse, so three passes of about 150 ms in all.
		shakeAnimation=new TranslateAnimation(-20,20,0, 0);
		shakeAnimation.setDuration(50);
		shakeAnimation.setRepeatCount(2);
        shakeAnimation.setRepeatMode(Animation.REVERSE);
        gestureLockView.setOnGestureFinishListener(new GestureLockView.OnGestureFinishListener() {
			
			@Override
			public void onGestureFinish(boolean success, String gestureKey) {
				// A drawing the view rejects counts as a wrong attempt with an empty message, so
				// the counted default text is shown.
				if (success){
					// The number is read again from PrefsStore here rather than taken from the
					// cellphone field.
					String cellphone = PrefsStore.getString("cellphone", activity);
					requestSalt(cellphone,gestureKey);
				}else{
					showWrongGesture("");
				}
			}
		});
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.tv_forget_gesture:
			showToast(R.string.aim_common_forget_relogin);
			// Forgetting the gesture has no recovery path on this screen: the user is logged out
			// and must sign in again.
			logout();
			break;
		default:
			break;
		}
	}
	public void requestSalt(String cellphone,final String gestureKey){
		// A network type of 0 is treated as offline, so the error dialog is shown and no request
		// or loading indicator is started.
		if (ApiClient.getNetworkType(activity)==0){
			new NetErrorDialog(activity).showThenDismiss();
		}else{
			showLoading();
			String signinSaltUrl = ApiEndpoints.signinSaltUrl(cellphone);
			ApiClient.getInstance(activity).get(signinSaltUrl, 
					new ApiClient.ResponseCallback() {
						
						@Override
						public void onSuccess(JSONObject json) {
							AppLog.info(TAG, "AAA check gesture add salt result: "+json);
							JSONObject datas=json.optJSONObject("data");
							int err = json.optInt("error");
							// A nonzero error ends the chain here, so the loading indicator must
							// be hidden now because verifyGestureLogin will not run.
							if (err!=0){
								hideLoading();
								showToast(R.string.aim_common_login_error);
	            				}else{
	            					salt = datas.optString("salt");
	            					verifyGestureLogin(salt,cellphone,gestureKey);
	            				}
						}
						
						@Override
						public void onFailure(String str) {
							AppLog.info(TAG, "AAA pswwrapper result: "+str);
							hideLoading();
							showRequestError(activity, str);
						}
					});
		}
	}
	
	public void verifyGestureLogin(String salt,String cellphone,String password){
		// Only the salted hash of the gesture key is sent, and it is computed before the second
		// network check.
		String server_psw = PasswordWrapper.hashPasswordPlain(password,salt);
		if (ApiClient.getNetworkType(activity)==0){
			// The loading indicator was started by requestSalt, so this early exit has to hide it.
			hideLoading();
			new NetErrorDialog(activity).showThenDismiss();
		}else{
			String url = ApiEndpoints.gestureSigninUrl();
			JSONObject json =ApiEndpoints.gestureSigninJson(cellphone, server_psw);
			ApiClient.getInstance(activity).post(url, json.toString(), new ApiClient.ResponseCallback() {
				
				@Override
				public void onSuccess(JSONObject json) {
					hideLoading();
					handleGestureLoginResult(json);
				}
				
				@Override
				public void onFailure(String str) {
					hideLoading();
					AppLog.info(TAG,"AAA check gesture error,str: "+str);
					showRequestError(activity, str);
				}
			});
		}
	}
	public void handleGestureLoginResult(JSONObject json){
		int errorcode=json.optInt("error");
		if (errorcode==0){
			// On error 0 the session state in CommonData is filled in before the stored phone
			// values are replaced with the server's.
			CommonData.isGesture = 1;
			JSONObject data=json.optJSONObject("data");
			CommonData.accessToken=data.optString("accessToken");
			CommonData.userId=data.optLong("userId");
			CommonData.loginStatus=1;
			String cellphone=data.optString("userName");
			String cellphonePsw=data.optString("cellphone");
			AppLog.info(TAG, "AAA  cellphone: = "+cellphone);
			AppLog.info(TAG, "AAA cellphonePsw: = "+cellphonePsw);
			PrefsStore.putString("cellphone", cellphone, activity);
			PrefsStore.putString("cellphonePsw", cellphonePsw, activity);
			String gesture=data.optString("gesture");
			AppLog.info(TAG, "AAA Gesture Login Success,hasGesture: "+gesture);
			showCorrectGesture();
			// The main screen is opened only if a phone number was stored when this screen opened,
			// for example "" skips it and the screen just closes.
			if (!"".equalsIgnoreCase(this.cellphone)){
				Intent intent=new Intent();
				intent.setClass(activity, AimMainActivity.class);
				startActivity(intent);
			}
			finish();
		}else if (errorcode==700 || errorcode==701 ) {
			showWrongGesture(json.optString("message"));
		}
	}
	public void showCorrectGesture(){
		checkGestureText.setTextColor(getResources().getColor(R.color.white));
		checkGestureText.setVisibility(View.VISIBLE);
		checkGestureText.setText(R.string.aim_common_draw_correct);
		checkGestureText.startAnimation(shakeAnimation);
		// Showing success also closes the screen, so the shake animation may not be seen.
		finish();
	}
	public void showWrongGesture(String message){
		wrongTimes++;
		checkGestureText.setTextColor(getResources().getColor(R.color.aim_common_half_red));
		checkGestureText.setVisibility(View.VISIBLE);
		// A server message replaces the counted text, for example after two failures the default
		// text is built with wrongTimes equal to 2.
		if (!"".equalsIgnoreCase(message)){
			checkGestureText.setText(message);
		}else{
			checkGestureText.setText(getString(R.string.aim_common_draw_wrong_times,wrongTimes));
		}
		checkGestureText.startAnimation(shakeAnimation);
		// Example: with maxWrongTimes 5, failures 1 to 4 only show text, and the fifth shows the
		// limit toast and logs out.
		if (wrongTimes>=maxWrongTimes ){
			showToast(getString(R.string.aim_common_draw_wrong_enough,maxWrongTimes));
			logout();
		}
	}
	private void handleResetResult(JSONObject json) {
		AppLog.info(TAG, "AAA handleresetGesture: "+json);
		int errorcode = json.optInt("error");
		if (errorcode==0){
			Intent intent=new Intent();
			intent.setClass(activity, AimLoginActivity.class);
			// Clearing the task opens login on a fresh back stack, so the back key cannot return
			// to the screens behind it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is swallowed on the lock screen
		if (keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
