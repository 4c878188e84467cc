/*
 * Shows the page whose address comes from the "url" intent extra, in a WebView with JavaScript
 * enabled. initViews configures the WebView, and doEvent then loads the URL, so settings and
 * handlers are in place before the first request. The page can close the screen through the object
 * exposed under the name "android". JavaScript alert and confirm calls are shown as
 * CustomAlertDialogs, and a page whose certificate fails validation is not loaded.
 */
package com.raltavel.natives.aim.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.ui.CustomAlertDialog;
import com.raltavel.natives.aim.util.AppLog;

/**
 * @Description: 网页界面
 */
public class AimWebViewActivity extends BaseActivity {

	/**
	 * Kept so the JavaScript bridge can finish this activity.
	 */
	private BaseActivity mActivity;
	private WebView webView;

	@Override
	public void initLayout() {
		setContentView(R.layout.aim_activity_webview);
		mActivity = this;
	}

	@Override
	public void initViews() {
		webView = (WebView)findViewById(R.id.wv_webview);
		initWebView();
	}

	@Override
	public void doEvent() {
		// The target address is supplied only by the caller's intent.
		String url = getIntent().getStringExtra("url");
		AppLog.info("AbsSupportActivity","AAA URL: " + url);
		webView.loadUrl(url);
	}

	@JavascriptInterface
	private void initWebView(){
		AppLog.info("AbsSupportActivity","AAA init web View");

		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Wide viewport together with overview mode scales the page to fit the screen width, and
		// zoom is disabled.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSupportZoom(false);
		webView.setBackgroundColor(getResources().getColor(R.color.content_background));
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setJavaScriptEnabled(true);
		// The page reaches JavaScriptObject as the global "android", for example android.onBack().
		webView.addJavascriptInterface(new JavaScriptObject(),"android");

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
										   SslError error) {
				// Do not load pages whose certificate failed validation
				handler.cancel();
			}

		});

		webView.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				AppLog.info("TAG","TITLE="+title);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				AppLog.debug("AbsSupportActivity","newProgress = " + newProgress);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,final JsResult result) {

				// result.confirm() is called right after the dialog is shown, so the script
				// continues without waiting; the OK button only closes the dialog.
				CustomAlertDialog.Builder dialog = new CustomAlertDialog.Builder(view.getContext());
				dialog.setTitle(R.string.aim_const_tip_tip)
						.setMessage(message)
						.setPositiveButton(R.string.aim_common_button_ok, null);

				Dialog d = dialog.create();
				d.setCancelable(false);
				d.show();

				result.confirm();
				return true;
			}

			@Override
			public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
				return super.onJsBeforeUnload(view, url, message, result);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

				// The JavaScript confirm resolves only when a button is pressed: OK confirms and
				// Cancel cancels. The cancel listener also cancels the result if the dialog is
				// cancelled.
				CustomAlertDialog.Builder dialog = new CustomAlertDialog.Builder(view.getContext());
				dialog.setTitle(R.string.aim_const_tip_tip)
						.setMessage(message)
						.setPositiveButton(R.string.aim_common_button_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})
						.setNegativeButton(R.string.aim_common_button_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						});

				Dialog d = dialog.create();
				d.setCancelable(false);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});
				d.show();
				return true;
			}

		});
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * WebView calls these methods from a background thread, not the UI thread. Each of them
	 * returns RESULT_OK and closes the screen.
	 */
	public class JavaScriptObject {

		@JavascriptInterface
		public void onBack() {
			AppLog.info("AbsSupportActivity","AAA js call android onBack");
			setResult(RESULT_OK);
			mActivity.finish();
		}

		@JavascriptInterface
		public void prev() {
			AppLog.info("AbsSupportActivity","AAA dlc js call android prev");
			setResult(RESULT_OK);
			mActivity.finish();
		}

		@Override
		@JavascriptInterface
		public String toString() {
			return "apk";
		}
	}

}
