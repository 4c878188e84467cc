/*
 * Sets a gesture in two passes: the user draws a pattern and then draws it again to confirm. The
 * first accepted drawing is handed back to GestureLockView with setKey and sets isComplete. The
 * next accepted drawing goes through requestSalt, submitGesture and handleSetResult, where it is
 * hashed with a server salt and saved with a PUT. The "from" extra decides whether a saved gesture
 * returns a result to the caller or opens the main screen. Tapping redraw clears the preview grid,
 * the expected key and isComplete so setup starts over.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.adapter.PointGridAdapter;
import com.raltavel.natives.aim.ui.GestureLockView;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.PasswordWrapper;
import com.raltavel.natives.aim.util.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

public class SetGestureLockActivity extends BaseActivity {
	private BaseActivity activity;
	private GridView gridView;
	private TextView textView,redrawText;
	private GestureLockView gestureLockView;
	private PointGridAdapter adapter;
	private TranslateAnimation shakeAnimation;
	// true once the first drawing is done and the confirmation is expected
	private boolean isComplete=false;
	/**
	 * limitNum is handed to the view and also splits failures: a rejected drawing with at least
	 * this many points is a mismatch, while a shorter one is too short.
	 */
	private int limitNum=5;
	private String from="";
	@Override
	public void initLayout() {
		setContentView(R.layout.aim_activity_set_gesturelock);
		activity=this;
	}

	@Override
	public void initViews() {
		bindViews();
		bindGestureListener();
	}

	@Override
	public void doEvent() {
		// from is null when the extra is absent, and equalsIgnoreCase with null is false, so that
		// case opens the main screen after saving.
		from = getIntent().getStringExtra("from");
	}

	private void bindViews(){
		gridView=(GridView) findViewById(R.id.gv_lock);
		adapter=new PointGridAdapter(this);
		gridView.setAdapter(adapter);
		textView=(TextView) findViewById(R.id.gv_textview);
		textView.setText(R.string.aim_common_draw_getsure);
		textView.setVisibility(View.VISIBLE);
		textView.setTextColor(getResources().getColor(R.color.white));
		gestureLockView=(GestureLockView) findViewById(R.id.glv_setgesture);
		gestureLockView.setLimitNum(limitNum);
		redrawText=(TextView) findViewById(R.id.tv_redraw);
		redrawText.setOnClickListener(this);
	}
	private void bindGestureListener() {
		shakeAnimation=new TranslateAnimation(-20,20,0, 0);
		shakeAnimation.setDuration(50);
		shakeAnimation.setRepeatCount(2);
        shakeAnimation.setRepeatMode(Animation.REVERSE);
		gestureLockView.setOnGestureFinishListener(new GestureLockView.OnGestureFinishListener() {
				@Override
				public void onGestureFinish(boolean success, String key) {
						if (success){
							// The preview grid shows the last accepted drawing in both passes.
							adapter.setDigits(key);
							if (!isComplete){
								textView.setText(R.string.aim_common_draw_getsure_again);
								gestureLockView.setKey(key);
								isComplete=true;
							}else{
								textView.setTextColor(getResources().getColor(R.color.white));
								textView.setText(R.string.aim_common_draw_getsure_ok);
								requestSalt(key);
							}
						}else{
							// Example with limitNum 5: a rejected drawing of 4 points shows the
							// length hint, while one of 6 points shows the mismatch text and the
							// redraw link.
							if (key.length()>=limitNum){
								textView.setText(R.string.aim_common_draw_wrong);
								redrawText.setVisibility(View.VISIBLE);
							}else{
								textView.setText(getString(R.string.aim_common_draw_limit, limitNum));
							}
							textView.startAnimation(shakeAnimation);
							textView.setTextColor(getResources().getColor(R.color.red));
						}
				}
		});
	}
	@Override
	public void onClick(View v) {
		int id =v.getId();
		switch (id) {
		case R.id.tv_redraw:
			textView.setText(R.string.aim_common_draw_getsure);
			redrawText.setVisibility(View.INVISIBLE);
			adapter.setDigits("");
			// Clearing the expected key together with isComplete makes the next drawing count as a
			// first pass again.
			gestureLockView.setKey("");
			isComplete=false;
			break;
		default:
			break;
		}
	}
	
	public void requestSalt(final String gesture){
		// Offline, the confirmed drawing is dropped, but isComplete stays true, so the next
		// accepted drawing retries the request.
		if (ApiClient.getNetworkType(this)==0){
			new NetErrorDialog(this).showThenDismiss();
		}else{
			String cellphone = PrefsStore.getString("cellphone", activity);
			AppLog.info("AbsSupportActivity", "CELLPHONE: " + cellphone);
			String signinSaltUrl = ApiEndpoints.signinSaltUrl(cellphone);
			ApiClient.getInstance(this).setFlag(true).get(signinSaltUrl, 
					new ApiClient.ResponseCallback() {
						
						@Override
						public void onSuccess(JSONObject json) {
							AppLog.info("AbsSupportActivity", "AAA result: "+json);
							int err = json.optInt("error");
							if (err!=0){
								showToast(R.string.aim_common_login_error);
								// The prompt asks for the drawing again while isComplete stays
								// true, so a matching redraw sends a new request.
								textView.setText(R.string.aim_common_draw_getsure_again);
	            				}else{
	            					JSONObject datas=json.optJSONObject("data");
	            					String salt = datas.optString("salt");
	            					submitGesture(salt, gesture);
	            				}
						}
						
						@Override
						public void onFailure(String str) {
							AppLog.info("AbsSupportActivity", "AAA pswwrapper result: "+str);
							showRequestError(activity, str);
							textView.setText(R.string.aim_common_draw_getsure_again);
							try {
								JSONObject json = new JSONObject(str);
							} catch (JSONException e) {
							}
						}
					});
		}
	}
	
	public void submitGesture(String salt,String gesture){
		// Only the salted hash of the gesture key is sent to the server.
		String server_gesture = PasswordWrapper.hashPasswordPlain(gesture, salt);
		if (ApiClient.getNetworkType(activity)==0){
			new NetErrorDialog(activity).showThenDismiss();
		}else{
			String url = ApiEndpoints.gesturePasswordUrl();
			JSONObject json =ApiEndpoints.gestureJson(server_gesture);
			ApiClient.getInstance(activity).put(url, json.toString(), new ApiClient.ResponseCallback() {
				
				@Override
				public void onSuccess(JSONObject json) {
					handleSetResult(json);
				}
				
				@Override
				public void onFailure(String str) {
					showRequestError(activity, str);
					textView.setText(R.string.aim_common_draw_getsure_again);
					try {
						JSONObject json = new JSONObject(str);
					} catch (JSONException e) {
					}
				}
			});
		}
	}
	private void handleSetResult(JSONObject json) {
		int errorCode = json.optInt("error");
		if (errorCode==0){
			// When opened from ModifyGestureActivity, the result goes back to that screen, which
			// closes on receiving it.
			if ("modifyGesture".equalsIgnoreCase(from)){
				showToast(R.string.aim_common_draw_getsure_again_ok);
				setResult(RESULT_OK);
			}else{
				// For any other "from", including none, the main screen is opened before this one
				// closes.
				startActivity(new Intent(SetGestureLockActivity.this,AimMainActivity.class));
			}
			finish();
		}else{
			showToast(json.optString("message"));
			textView.setText(R.string.aim_common_draw_getsure_again);
		}
	}
}
