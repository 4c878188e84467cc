/*
 * Shows a web page in a WebView, taking its URL from the "securityUrl" argument. onCreateView
 * inflates the layout once and keeps rootView across calls, then configures the WebView through
 * initWebView and loads the URL on every call. initWebView turns on JavaScript and a wide viewport
 * with overview mode and no zoom. It keeps link navigation inside the WebView and gives page
 * scripts an object named "android". It also replaces the page's JavaScript alert and confirm
 * boxes with CustomAlertDialog windows.
 */
package com.raltavel.natives.aim.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltavel.natives.aim.R;
import com.raltavel.natives.aim.ui.CustomAlertDialog;
import com.raltavel.natives.aim.util.AppLog;

public class ProductSecurityFragment extends BaseFragment {

	private static String TAG = "ProductSecurityFragment";

	private View rootView;

	private WebView webView;

	// Inflates the view once and loads the security page passed in the arguments.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.info(TAG, "onCreateView");
		// The inflated view is reused when the view is recreated, but the WebView is set up again
		// and the URL reloaded each time.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.aim_fragment_security, null);
		}
		webView = (WebView) rootView.findViewById(R.id.wv_webview);
		initWebView();
		
		Bundle mbundle = getArguments();
		// Arguments must be set, or getArguments() returns null and this line throws.
		String securityUrl = (String) mbundle.get("securityUrl");
		AppLog.info(TAG, "AAA securityUrl: " + securityUrl);
		webView.loadUrl(securityUrl);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppLog.info(TAG, "onActivityCreated");
	}
	
	private void initWebView(){
		AppLog.info(TAG, "AAA initBannerView");

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);//滚动条
		WebSettings wSet = webView.getSettings();
		wSet.setJavaScriptEnabled(true);
		wSet.setUseWideViewPort(true);
		wSet.setLoadWithOverviewMode(true);
		wSet.setSupportZoom(false);
		webView.setBackgroundColor(getResources().getColor(R.color.content_background));//设置webview背景色
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		//注册一个js接口
		webView.addJavascriptInterface(new SecurityJsInterface(), "android");
		
		// Loading the link in the same view and returning true keeps all navigation inside this
		// WebView.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);

				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient()  {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				AppLog.info("TAG","TITLE=" + title);
			}

			// 进度
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				AppLog.debug(TAG, "newProgress = " + newProgress);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(view.getContext());
				builder.setTitle(R.string.aim_const_tip_tip).setMessage(message)
						.setPositiveButton(R.string.aim_common_button_ok, null);
				Dialog dg = builder.create();
				dg.setCancelable(false);
				dg.show();

				result.confirm();

				return true;
			}

			@Override
			public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
				return super.onJsBeforeUnload(view, url, message, result);
			}

			// The script blocks until OK confirms or Cancel cancels the JsResult. The dialog
			// cannot be cancelled, so the user must press one of the two buttons.
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(view.getContext());
				builder.setTitle(R.string.aim_const_tip_tip).setMessage(message)
						.setPositiveButton(R.string.aim_common_button_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						}).setNegativeButton(R.string.aim_common_button_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						});
				Dialog dg = builder.create();
				dg.setCancelable(false);
				dg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});

				dg.show();

				return true;
			}
		});
	}
	//需要注册的类，方法需要加注解。
	public class SecurityJsInterface {
		/**
		 * Page scripts can call android.invoke(), and the call does nothing.
		 */
		@JavascriptInterface
		public void invoke() {
		}
	}
}
