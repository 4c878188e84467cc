/*
 * Base for the app's screens. onCreate stores the instance in activity and then calls initLayout,
 * initViews and doEvent in that order, so a subclass sets its content view before it looks up
 * views. onStop and onResume share the static CommonData.isForeground flag to notice when the
 * whole app returns from the background, and then start the gesture-lock check screen. The loaders
 * fetch account or user data through ApiClient and copy response fields into CommonData and
 * PrefsStore. The download helpers build a target path, fetch a file with xUtils and open it as a
 * PDF, while touch dispatch drops presses that SystemUtils reports as fast double clicks.
 */
package com.raltavel.natives.aim.activity;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.image.ImageHelper;
import com.raltavel.natives.aim.login.AimLoginActivity;
import com.raltavel.natives.aim.login.AimSplashActivity;
import com.raltavel.natives.aim.ui.NetErrorDialog;
import com.raltavel.natives.aim.util.ApiClient;
import com.raltavel.natives.aim.util.ApiClient.ResponseCallback;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.AppLog;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.PrefsStore;
import com.raltavel.natives.aim.util.SystemUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback.Cancelable;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * activity继承这些类即可使用工具类方法，如显示dialog，launch新的activity等， 如果想自己重新修改关于view的东西的，如setContentView，需要自己重新写dailog .
 */
public abstract class BaseActivity extends SupportActivity implements View.OnClickListener {
	/**
	 * Context handed to PrefsStore, dialogs and intents, including from inside anonymous
	 * callbacks; it is set in onCreate before the init hooks run, and subclasses may set it again
	 * in initLayout.
	 */
	protected BaseActivity activity;
	public static final String TAG = "AbsSupportActivity";
	
	/**
	 * Appended to the getDownloadDir path by getDownloadedFilePath only; nothing here creates this
	 * subfolder.
	 */
	private static final String DOWNLOAD_DIR = "/aim/dowloads";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be assigned before the hooks below, since they and any callbacks they register read
		// activity.
		activity = this;

		initLayout();
		initViews();
		doEvent();
	}

	public abstract void initLayout();

	public abstract void initViews();

	public abstract void doEvent();

	@Override
	protected void onStop() {
		super.onStop();
		
		// Stopping one activity while another of this app takes over leaves the process in the
		// foreground, so the flag is cleared only when no process of this package has foreground
		// importance.
		if (!isAppForeground()) {
			CommonData.isForeground = false;
			AppLog.info(TAG, "APP IS ON BACKGROUND,cellphone: " + PrefsStore.getString("cellphone", activity));
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		// A false flag means the app has just come back from the background or is starting. The
		// lock screens and the splash screen are excluded so the check screen is not started on
		// top of itself, and only a stored non-empty cellphone triggers the check.
		if (!CommonData.isForeground) {
			AppLog.info(TAG, "APP IS ON FOREGROUND");
			CommonData.isForeground = true;
			
			if (!(activity instanceof CheckoutGestureLockActivity) && !(activity instanceof SetGestureLockActivity) && !(activity instanceof AimSplashActivity)) {
				String cellphone = PrefsStore.getString("cellphone", activity);
				
				Intent intent = new Intent();
				
				if (!"".equalsIgnoreCase(cellphone)) {
					intent.setClass(activity, CheckoutGestureLockActivity.class);
					startActivity(intent);
				}
			}
		}
	}

	// 判断App是否在前台
	public boolean isAppForeground() {	
		// Scans the running processes for one whose name equals the package and whose importance
		// is IMPORTANCE_FOREGROUND; a null list counts as background.
		ActivityManager mActivityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcess = mActivityManager.getRunningAppProcesses();
		if (appProcess == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : appProcess) {
			if (process.processName.equals(packageName)
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Error code 0 opens the main screen and closes this one; any other code only shows the
	 * server's message.
	 */
	public void handleLoginResult(JSONObject result) {
		if (result.optInt("error") == 0) {
			Intent intent = new Intent();
			intent.setClass(activity, AimMainActivity.class);
			startActivity(intent);
			finish();
		} else {
			showToast(result.optString("message"));
		}
	}
	
	/**
	 * 获取个人资金
	 */
	protected void loadMyFinance() {
		// Network type 0 shows the offline dialog instead of sending. A userId of 0 skips the
		// request silently, and on success the whole response goes to saveAccountInfo.
		if (ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
		} else {		
			if (CommonData.userId == 0) {
				return;
			}
			
			String url = ApiEndpoints.accountUrl();
			
			ApiClient.getInstance(activity)
			.setShowLoading(true)
			.get(url, new ResponseCallback() {
			
				@Override
				public void onSuccess(JSONObject result) {	
					AppLog.info(TAG, "AAA get my finance result: " + result);
					saveAccountInfo(result);
				}
				
				@Override
				public void onFailure(String text) {
					showRequestError(activity, text);
				}
			});
		}
	}
	
	protected void saveAccountInfo(JSONObject result) {
		// Nothing is stored unless error is 0. The data and asset objects must be present, since
		// optJSONObject gives null for a missing key; without a balance, available keeps its value.
		if (result.optInt("error") == 0) {
			JSONObject data = result.optJSONObject("data");
			
			PrefsStore.putInt("lockExpire", data.optInt("lockExpire"), activity);
			
			CommonData.totalAsset = data.optString("totalAsset");
			JSONObject asset = data.optJSONObject("asset");		
			JSONObject balance = data.optJSONObject("balance");
			if (balance != null) {
				CommonData.available = balance.optString("available");
			}

			CommonData.expectProfit = asset.optString("expectProfit");

			CommonData.totalProfit = asset.optString("totalProfit");
		
			CommonData.totalCapital = asset.optString("totalCapital");
		
			//优惠券相关
			CommonData.totalCoupon = asset.optString("totalCoupon");		//优惠券总额
			CommonData.couponExpect = asset.optString("couponExpect");		//优惠券预期收益
			CommonData.couponProfit = asset.optString("couponProfit");		//优惠券已获收益
			
			String authed = data.optString("authed");
			
			String name = data.optString("name");
			String idNo = data.optString("idNo");

			// The comparison ignores case, so "TRUE" also keeps the name and ID number; any other
			// value clears both stored strings.
			if ("true".equalsIgnoreCase(authed)) {
				AppLog.info(TAG, "authed,name " + name);
				PrefsStore.putString("userNamePsw", name, activity);
				PrefsStore.putString("idNo", idNo, activity);
			} else {
				PrefsStore.putString("userNamePsw", "", activity);
				PrefsStore.putString("idNo", "", activity);
			}

			PrefsStore.putString("authed", authed, activity);
			
			JSONArray cards = data.optJSONArray("cards");
			
			// Only the first card is stored; an absent or empty array clears the stored card and
			// bank numbers.
			if (cards != null && cards.length() > 0) {
				JSONObject card = cards.optJSONObject(0);
				
				PrefsStore.putString("cardNo", card.optString("cardNo"), activity);
				PrefsStore.putString("bankNo", card.optString("bankNo"), activity);
			} else {
				PrefsStore.putString("cardNo", "", activity);
				PrefsStore.putString("bankNo", "", activity);
			}
			
			// Runs after the CommonData fields are updated, so the stored copies match the values
			// just read.
			PrefsStore.putString("totalAsset", CommonData.totalAsset, activity);
			
			PrefsStore.putString("available", CommonData.available, activity);
			
			CommonData.freeTimes = data.optInt("freeTimes");
		}
	}
	
	protected void loadUserInfo() {
		// Same guards as loadMyFinance. Only an error code of 0 sets the email and then calls
		// onUserInfoLoaded, so the hook never runs after a failed request.
		if (ApiClient.getNetworkType(activity) == 0) {
			new NetErrorDialog(activity).showThenDismiss();
		} else {	
			if (CommonData.userId == 0) {
				return;
			}
			
			String url = ApiEndpoints.userAccountUrl();
			
			ApiClient.getInstance(activity)
			.setShowLoading(true)
			.get(url, new ResponseCallback() {
			
				@Override
				public void onSuccess(JSONObject result) {	
					AppLog.info(TAG, "AAA get user Info result: " + result);
					
					if (result.optInt("error") == 0) {
						JSONObject data = result.optJSONObject("data");						
						CommonData.email = data.optString("email");
						
						onUserInfoLoaded();
					}
				}
				
				@Override
				public void onFailure(String text) {
					showRequestError(activity, text);
				}
			});
		}
	}
	
	/**
	 * Empty hook for subclasses, called after CommonData.email has been set.
	 */
	protected void onUserInfoLoaded() {
		
	}
	
	protected void loadImage(final ImageView view, String url) {
		// Every callback is empty, so the outcome of the image load is not acted on here.
		ImageHelper.display(view, url, new CommonCallback<Drawable>() {
			@Override
			public void onSuccess(Drawable result) {
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
			}

			@Override
			public void onCancelled(CancelledException cex) {
			}

			@Override
			public void onFinished() {
			}
		});
	}
	
	protected void logout() {
		// Stored user data is cleared first; NEW_TASK with CLEAR_TASK then removes every activity
		// in the task, so Back cannot return to a logged-in screen.
		PrefsStore.clearUserData(activity);
		
		Intent intent = new Intent();
		intent.setClass(activity, AimLoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
	
	protected File getDownloadDir() {
		File file = null;
		 
		// The app's external files directory is used when storage is mounted and it is available;
		// otherwise the internal files directory is used. The chosen directory is created if it is
		// missing.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			file = getExternalFilesDir(null);
			AppLog.info(TAG, "AAA 000 downloadFile: " + (file == null ? null : file.getAbsolutePath()));
			
			if (file == null) {
				String downloadPath = getFilesDir().getAbsolutePath();
				file = new File(downloadPath);
				
				AppLog.info(TAG, "AAA 111 downloadPath: " + downloadPath);
			}			
		} else {
			String downloadPath = getFilesDir().getAbsolutePath();	
			AppLog.info(TAG, "AAA 222 downloadPath: " + downloadPath);
			file = new File(downloadPath);
		}
		
		if (!file.exists()) {
			file.mkdirs();
		}
		
		return file;
	}
	 
	protected void downloadFile(String url, String savePath) {
		// On success the file is handed to any app that views PDFs, and a toast is shown if none
		// exists; a download error also shows a toast.
		httpDownload(url, savePath, new EmptyCallback<File>() {
			@Override
			public void onSuccess(File result) {
				super.onSuccess(result);				
				AppLog.info(TAG, "AAA file result path: " + result.getAbsoluteFile());
				
				// 用外部应用打开下载的pdf
				Uri path = Uri.fromFile(result);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {					
					showToast(R.string.aim_common_bid);
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				super.onError(ex, isOnCallback);
				showToast(R.string.aim_lay_net_error);
			}
		});
	}
	
	protected String getDownloadedFilePath(String fileUrl) {
		// Takes the text after the last slash, so "docs/report.pdf" gives "report.pdf"; with no
		// slash, lastIndexOf returns -1 and the whole string is kept.
		String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);

		File dir = getDownloadDir();
		// The result is the download directory plus DOWNLOAD_DIR plus the file name, e.g. "<files
		// dir>/aim/dowloads/report.pdf".
		File file = new File(dir.getAbsolutePath() + DOWNLOAD_DIR, fileName);

		AppLog.info(TAG, "AAA download completed filename:" + file.getAbsoluteFile().toString());
		
		return file.getAbsoluteFile().toString();
	}
	
	protected <T> Cancelable httpDownload(String url, String saveFilePath, CommonCallback<T> callback) {
		RequestParams params = new RequestParams(url);
		// Auto resume lets xUtils continue a partial file at the same path rather than start over;
		// the returned Cancelable can stop the request.
		params.setAutoResume(true);
		params.setSaveFilePath(saveFilePath);
		return x.http().get(params, callback);
	}
	

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN is checked; returning true consumes it, so the whole gesture of a rapid
		// second tap never reaches the views.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && SystemUtils.isFastDoubleClick()) {
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}
	
	
	/**
	 * No-op CommonCallback, so callers override only the methods they need, as downloadFile does.
	 */
	protected class EmptyCallback<ResultType> implements CommonCallback<ResultType> {
		@Override
		public void onSuccess(ResultType result) {
		}

		@Override
		public void onError(Throwable ex, boolean isOnCallback) {
		}

		@Override
		public void onCancelled(CancelledException cex) {
		}

		@Override
		public void onFinished() {
		}
	}
}
