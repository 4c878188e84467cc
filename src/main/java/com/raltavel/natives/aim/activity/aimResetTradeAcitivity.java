/*
 * Resets the trading password in two steps, each shown as its own panel. Step 1 has the server
 * verify the identity number, bank card number and an SMS code. Step 2 takes the new password,
 * fetches the salt for the stored cellphone, hashes the password with it and sends the hash. The
 * step field and the visibility of the setp1 and step2 layouts always change together, and the
 * back button uses step to decide between leaving and returning to the first panel.
 * loadAccountInfo runs during view setup and fills the name and first bank card on the first
 * panel.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.BankUtil;
import com.raltavel.natives.aim.util.InputValidator;
import com.raltavel.natives.aim.util.PasswordWrapper;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.util.SmsCodeTimer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class aimResetTradeAcitivity extends BaseActivity implements View.OnClickListener ,View.OnTouchListener {

	private EditText passwordInput;
	private SmsCodeTimer otpTimer;
	private SmsCodeTimer.SendState otpListener;
	/**
	 * Tracks whether the password field currently shows plain text; the toggle button flips it.
	 */
	private boolean passwordVisible = false;
	/**
	 * 1 while the verification panel is shown and 2 while the new-password panel is shown; it
	 * becomes 2 only after the server accepts the verification.
	 */
	int step = 1; 
	ImageButton showPasswordButton = null;
	
	@Override
	public void initLayout() {
		activity = this;
		setContentView(R.layout.aim_reset_trading);
	}
	@Override
	public void initViews() {
		findViewById(R.id.btn_resetrading_back).setOnClickListener(this);
    	findViewById(R.id.btn_reset_confirm).setOnClickListener(this);
    	findViewById(R.id.btn_set_confirm).setOnClickListener(this);
    	findViewById(R.id.OTP).setOnClickListener(this);
    	((LinearLayout) findViewById(R.id.setp1)).setVisibility(View.VISIBLE);
    	((LinearLayout) findViewById(R.id.step2)).setVisibility(View.GONE);
    	loadAccountInfo();
		//隐藏密码
		passwordInput = (EditText) findViewById(R.id.cet_reset_pswc);
	    showPasswordButton = (ImageButton) findViewById(R.id.ibtn_show_pswc);
		showPasswordButton.setOnClickListener(this);
		TextView otpButton = (TextView) findViewById(R.id.OTP);
    	// The timer is bound to the OTP view and gets its SendState here; otpListener is kept so
    	// that onClick can read and set its sending flag.
    	otpTimer = new SmsCodeTimer(60000L, 1000L, otpButton);
    	otpListener = otpTimer.new SendState();
    	otpTimer.setState(otpListener);
	}
	@Override
	public void doEvent() {
		
	}
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	@Override  
	public void onConfigurationChanged(Configuration newConfig) {  
	    super.onConfigurationChanged(newConfig);  
	}  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btn_resetrading_back) {
			// At step 1 the screen closes with RESULT_OK; at step 2 it only swaps back to the
			// first panel and keeps whatever was typed.
			if(step == 1){
				setResult(RESULT_OK);
				finish();
			}else if(step == 2){
				((LinearLayout) findViewById(R.id.setp1)).setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.step2)).setVisibility(View.GONE);
				step = 1;
			}
		}else if (id == R.id.btn_reset_confirm) {
				verifyBankCard();  //身份证和银行卡校验
			}else if (id == R.id.btn_set_confirm) {
				submitNewPassword();
			}else if (id == R.id.OTP) {
				// The sending flag stops repeated taps from starting a second countdown and
				// request; this class sets it but never clears it.
				if (!otpListener.sending) {
					otpListener.sending = true;
					otpTimer.start();
					requestOtp(); 
				}
			}else if(id == R.id.ibtn_show_pswc){
				if (!passwordVisible) {
					// Switching the input type between the visible-password and password
					// variations changes how the text is drawn, and the button image is switched
					// to match.
					passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					passwordVisible = true;
					showPasswordButton.setBackgroundResource(R.drawable.aim_pass_open);
				} else {
					passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					passwordVisible = false;
					showPasswordButton.setBackgroundResource(R.drawable.aim_pass_close);
				}
			}
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	 /**
	  * The typed password is trimmed and checked for emptiness and then against the InputValidator
	  * rules; only after that is the salt requested. The hash is computed inside the success
	  * callback, so submitResetPassword always runs after the salt response and never receives the
	  * plain text.
	  */
	 private void submitNewPassword() {
		 String password = ((EditText) findViewById(R.id.cet_reset_pswc)).getText().toString().trim();
		 if (TextUtils.isEmpty(password)) {
			showToast("请输入新密码");
			}else if (!InputValidator.isValidPassword(password)) {
				showToast(R.string.aim_common_trade_psw_correct);
			}else {
				// The salt lookup is keyed by the cellphone value saved under that key in
				// PrefsStore.
				String url = ApiEndpoints.signinSaltUrl(PrefsStore.getString("cellphone",activity));
				ApiClient.getInstance(activity).get(url,new ApiClient.ResponseCallback(){
		             @Override
		                public void onSuccess(JSONObject result){
		                    AppLog.info("AbsSupportActivity", "AAA result: " + result);
		                    JSONObject saltObj = result.optJSONObject("data");//获取data信息
		                    int resultCode = result.optInt("error");//获取code
		                    // A nonzero error shows the login error text, and nothing is
		                    // submitted.
		                    if (resultCode !=0){
		                    	showToast(R.string.aim_common_login_error);
		                    }else {
		                   	   String salt = saltObj.optString("salt");
		                       AppLog.info("AbsSupportActivity","AAA result,SALT: " + salt); 
		                       // password is the trimmed value captured when the button was
		                       // pressed, not whatever the field holds when the response arrives.
		                       String hashpassword = PasswordWrapper.hashPasswordPlain(password,salt);   
		                       submitResetPassword(hashpassword);
		                }
		            }
		            @Override
		            public void onFailure(String errorResponse) {
		            	showRequestError(activity, errorResponse);
		                try {
		                    JSONObject error = new JSONObject(errorResponse);
		                   } catch (JSONException ee) {
		                }
		            }
		        });
		}
	}
	
	private void submitResetPassword(String password) {	//提交重置密码
		String url = ApiEndpoints.accountResetPasswordUrl();
		JSONObject bodyObject = ApiEndpoints.passwordJson(password);
		ApiClient.getInstance(this).setShowLoading(true).put(url,  bodyObject.toString(), new ApiClient.ResponseCallback() {
		@Override
		public void onSuccess(JSONObject result) {
			AppLog.info("AbsSupportActivity", "AAA handleResetPsw,result: " + result);
			try {
				 // Both success and failure show a toast and then pass the result to
				 // handleLoginResult. A missing error or message key throws JSONException, which
				 // skips everything after it, including handleLoginResult.
				 if (result.getInt("error") == 0) {
					 showToast("设置成功");
				  }else {
					showToast(result.getString("message"));
				  }
				  handleLoginResult(result);
				} catch (JSONException e) {
				}
		}					
		@Override
		public void onFailure(String errorResponse) {
			showRequestError(activity, errorResponse);
			// The raw error body is shown as a toast in addition to whatever showRequestError
			// displays.
			showToast(errorResponse);
			try {
				JSONObject error = new JSONObject(errorResponse);
			   } catch (JSONException ee) {
				}
			}
		});
	}
	
	//	获取验证码
	private void requestOtp() {	
		// Requests an SMS code for the reset; onClick has already started the countdown before
		// this call, so the countdown runs whatever the response is.
		String url = ApiEndpoints.accountResetOtpUrl();
		ApiClient.getInstance(activity).get(url, new ApiClient.ResponseCallback(){
		@Override
		public void onSuccess(JSONObject result){
			AppLog.info("AbsSupportActivity", "AAA RESULT: " + result);
			try {
				int resultCode = result.getInt("error");//获取code
                if (resultCode !=0){
                    showToast(result.getString("message"));
                }else {
                   	// getJSONObject throws when data is missing, so the success toast appears only
                   	// when error is 0 and data is an object.
                   	JSONObject otpObj = result.getJSONObject("data");//获取data信息
                   	if(otpObj != null){
                    	showToast(R.string.send_verify_code_success);
                    }
                 }
				} catch (JSONException e) {
				}
		} 
		@Override
		public void onFailure(String errorResponse) {
			showRequestError(activity, errorResponse);
			AppLog.info("AbsSupportActivity", "Error: " + errorResponse);
			try {
				JSONObject error = new JSONObject(errorResponse);
               } catch (JSONException ee) {
               }
           }
       });	
	}
	
	private void verifyBankCard() {
		//1.身份证校验
		EditText cardNo = (EditText) findViewById(R.id.cardNo);
		EditText idNo = (EditText) findViewById(R.id.idNo);
		EditText smsCode = (EditText) findViewById(R.id.smsCode);
		// The identity number must be 15 or 18 characters long before InputValidator checks its
		// content; for example, a 17-character entry stops here with the prompt and nothing is
		// sent.
		if(idNo.getText().toString().length() == 15 || idNo.getText().toString().length() == 18){
		}else{
			showToast("请输入15或18位正确的身份证号");
			return;
		}
		if(!InputValidator.isValidIdNumber(idNo.getText().toString())){
			showToast("请输入15或18位正确的身份证号");
			return;
		}
		//2.银行卡号校验 
		if(cardNo.getText().toString().length() < 16||cardNo.getText().toString().length() > 19){
			// Reached when the card number has fewer than 16 or more than 19 characters: 15 or 20
			// fail, 16 through 19 pass, and the card number's content is not checked.
			showToast("请输入16-19位数字正确的银行卡号");
			return;
		}
		//3.验证码校验
		if(smsCode.getText().toString().length() != 6){
			// Reached for any SMS code that is not exactly 6 characters; only its length is
			// checked.
			showToast("请输入6位数字的验证码");
			return;
		}
		String url = ApiEndpoints.resetPasswordValidateUrl();
		// The values are read as typed, without trimming, so leading or trailing spaces count
		// toward the lengths above and are also sent.
		JSONObject bodyObject = ApiEndpoints.resetPasswordValidateJson(cardNo.getText().toString(),idNo.getText().toString(),smsCode.getText().toString());
		ApiClient.getInstance(activity).post(url, bodyObject.toString(),new ApiClient.ResponseCallback(){
           @Override
           public void onSuccess(JSONObject result){ 
			   AppLog.info("AbsSupportActivity", "AAA RESULT: " + result);
				try {
					 int resultCode = result.getInt("error");//获取code
	                 if (resultCode !=0){
	                     showToast(result.getString("message"));
	                }else {
	                	// The panel switch and the change of step happen together, which keeps the
	                	// back button's branch in line with the visible panel.
	                	step = 2;
	                	((LinearLayout) findViewById(R.id.setp1)).setVisibility(View.GONE);
	                	((LinearLayout) findViewById(R.id.step2)).setVisibility(View.VISIBLE);
	                 }
				 } catch (JSONException e) {
				}
			}
			@Override
			public void onFailure(String errorResponse) {
				showRequestError(activity, errorResponse);
				AppLog.info("AbsSupportActivity", "Error: " + errorResponse);
				try {
					// Both branches show the same toast, so a failure reports the verification
					// error whether or not the body is JSON.
					JSONObject error = new JSONObject(errorResponse);  
					showToast("银行卡身份证校验失败");
				} catch (JSONException ee) {
					 showToast("银行卡身份证校验失败");
				   }
				}
		});
	}
	
	/**
	 * Fills the account name and the first bank card. getJSONObject and getString throw on a
	 * missing key, and the catch stops filling at that point, so views already set keep their
	 * values and later ones keep their layout defaults.
	 */
	private void loadAccountInfo() {
		String url = ApiEndpoints.accountUrl();
	 	ApiClient.getInstance(activity).get(url, new ApiClient.ResponseCallback(){
            @Override
            public void onSuccess(JSONObject result){
				AppLog.info("AbsSupportActivity", "AAA RESULT: " + result);
				try {
					JSONObject accountObj = result.getJSONObject("data");//获取data信息
					String name = accountObj.getString("name");
                    AppLog.info("AbsSupportActivity", "AAA name : " + name);
                    // lockExpire is saved to PrefsStore as a side effect of opening this screen.
                    PrefsStore.putInt("lockExpire",accountObj.getInt("lockExpire"),activity);
                    ((TextView)findViewById(R.id.name)).setText(name.trim());
                    JSONArray cards = accountObj.getJSONArray("cards");
                    if(cards.length()>0){
                       // The loop bound of 1 shows only the first card, even when the account has
                       // several.
                       for(int i=0;i<1;i++){
                           String nameBank = ((JSONObject) cards.get(i)).getString("bankName");
                           AppLog.info("AbsSupportActivity", "AAA nameBank : " + nameBank);
                           String cardNo = ((JSONObject) cards.get(i)).getString("cardNo");
                           String bankNo = ((JSONObject) cards.get(i)).getString("bankNo");
                           BankUtil.setBankIcon(bankNo, ((ImageView)findViewById(R.id.bank_icon)));
                           ((TextView)findViewById(R.id.bankName)).setText(nameBank.trim());
                           TextView cardTextView = (TextView)findViewById(R.id.cardNot);
                           // Only the last four characters are shown; a 16-digit number gives
                           // substring(12, 16). A number of 4 characters or fewer leaves the label
                           // unchanged.
                           if (cardNo.length() > 4){
                        	   cardTextView.setText("尾号"+cardNo.substring(cardNo.length()-4,cardNo.length()).trim());
                           }
                       } 
                    }
				  } catch (JSONException e) {
				}	
			}
           
			@Override
				public void onFailure(String errorResponse) {
				// A failed request leaves the name and card views at their layout defaults.
				showRequestError(activity, errorResponse);
				AppLog.info("AbsSupportActivity", "Error: " + errorResponse);
				try {
					JSONObject error = new JSONObject(errorResponse);
		           } catch (JSONException ee) {
		           }
			 }
		});
	}
}
