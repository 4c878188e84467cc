/*
 * Sends HTTP requests through one lazily created Volley queue and routes each outcome to an
 * overridable ResponseCallback. A caller takes a fresh instance, chains option setters, then calls
 * get, post or put. enqueue reads the options at that moment, picks the loading and error hosts,
 * and shows loading. It then queues a StringRequest whose two listeners hide loading and classify
 * the reply. Success bodies are sorted by whether they parse as a JSON object, while
 * deliverFailure separates a missing reply from an HTTP error body.
 */
package com.raltavel.natives.aim.util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.raltavel.natives.aim.activity.BaseActivity;
import com.raltavel.natives.aim.activity.SupportActivity;

/**
 * 网络请求：GET，以及带 JSON 文本请求体的 POST/PUT，经 Volley 队列发出（StringRequest）。
 * <p>
 * 每次 getInstance 返回一个新对象，选项只对其后的那一个请求有效；队列整个进程只建一次。
 * 回调都在主线程：2xx 的 JSON 对象（含 error != 0 的业务错误）交给 onSuccess(JSONObject)，
 * 其它 2xx 文本交给 onStringSuccess(String)；失败的 HTTP 状态把响应体交给 onFailure(String)，
 * 是 JSON 时再交给 onFailure(JSONObject)；没有应答时 onFailure(String) 收到一句非 JSON 的提示，
 * 再调 onNetworkError()。CommonData.accessToken 非空时随每个请求发出：Authorization: Bearer &lt;token&gt;。
 * </p>
 */
public class ApiClient {

	/** 请求体的类型：JSON 文本，UTF-8 */
	private static final String CONTENT_TYPE = "application/json; charset=utf-8";

	/** 没有应答（或错误内容不是 JSON）时的提示 */
	private static final String NET_ERROR = "网络异常，请稍后重试";

	/** 整个进程共用的请求队列 */
	private static RequestQueue queue;

	/**
	 * Any Context can send requests. The queue is built from the application context, so it does
	 * not keep the first caller's activity. Loading and default error display need an activity of
	 * the matching type.
	 */
	private final Context context;

	/** 请求期间显示宿主 activity 的加载框 */
	private boolean showLoading;

	/** 调用方自己处理失败：不显示默认的错误提示 */
	private boolean customHandled;

	private ApiClient(Context context) {
		this.context = context;
	}

	public static ApiClient getInstance(Context context) {
		return new ApiClient(context);
	}

	/**
	 * 0 表示没有网络，1 为 wifi，2 为其它连接。
	 */
	public static int getNetworkType(Context context) {
		// A null active network and one that is not yet connected both count as no network.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Every connection type other than wifi, such as mobile, maps to 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	/**
	 * 请求期间显示加载框（context 是 SupportActivity 时用它的 showLoading()/hideLoading()），结束后隐藏。
	 */
	public ApiClient setShowLoading(boolean showLoading) {
		this.showLoading = showLoading;
		return this;
	}

	/**
	 * 调用方在回调里自己处理失败，onFailure(String) 的默认实现不再显示错误提示。
	 */
	public ApiClient setCustomHandled(boolean customHandled) {
		this.customHandled = customHandled;
		return this;
	}

	/**
	 * 纯文本应答交给 onStringSuccess(String)。每个请求都是这样处理的，所以这个选项不改变什么。
	 */
	public ApiClient setRawResponse(Boolean rawResponse) {
		return this;
	}

	/**
	 * 调用方（忘记密码后的重置）不依赖它做任何事：接受并忽略。
	 */
	public ApiClient setForceRequest(Boolean forceRequest) {
		return this;
	}

	/**
	 * 调用方（设置手势前取盐）不依赖它做任何事：接受并忽略。
	 */
	public ApiClient setFlag(boolean flag) {
		return this;
	}

	public void get(String url, ResponseCallback callback) {
		enqueue(Request.Method.GET, url, null, callback);
	}

	public void post(String url, String body, ResponseCallback callback) {
		enqueue(Request.Method.POST, url, body, callback);
	}

	public void put(String url, String body, ResponseCallback callback) {
		enqueue(Request.Method.PUT, url, body, callback);
	}

	private void enqueue(int method, String url, final String body, final ResponseCallback callback) {
		// Both hosts are fixed when the request is queued, so options changed later do not affect
		// it. Because host is stored on the callback, reusing one callback for requests with
		// different options keeps only the later host.
		final SupportActivity loadingHost = (showLoading && context instanceof SupportActivity) ? (SupportActivity) context : null;
		callback.host = (!customHandled && context instanceof BaseActivity) ? (BaseActivity) context : null;

		StringRequest request = new StringRequest(method, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Loading is hidden before any callback runs, on both the success and error paths,
				// so each showLoading below is matched once.
				if (loadingHost != null) {
					loadingHost.hideLoading();
				}
				JSONObject json;
				// Any 2xx body that is not a JSON object goes to onStringSuccess. That includes a
				// JSON array and an empty body.
				try {
					json = new JSONObject(response);
				} catch (JSONException e) {
					callback.onStringSuccess(response);
					return;
				}
				callback.onSuccess(json);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (loadingHost != null) {
					loadingHost.hideLoading();
				}
				deliverFailure(error, callback);
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				// Headers are built on each call rather than when the request is created, so the
				// Authorization header reflects CommonData.accessToken at the moment Volley asks
				// for it.
				Map<String, String> headers = new HashMap<String, String>();
				String token = CommonData.accessToken;
				if (token != null && token.length() > 0) {
					headers.put("Authorization", "Bearer " + token);
				}
				return headers;
			}

			@Override
			public String getBodyContentType() {
				return CONTENT_TYPE;
			}

			@Override
			public byte[] getBody() {
				// A null body, as passed by get(), sends no request body.
				if (body == null) {
					return null;
				}
				try {
					return body.getBytes("utf-8");
				} catch (UnsupportedEncodingException e) {
					return null;
				}
			}
		};

		// Loading is shown just before queuing, so no response can arrive before the indicator
		// appears.
		if (loadingHost != null) {
			loadingHost.showLoading();
		}
		// Locking on the class ensures two first requests arriving at once cannot each build a
		// queue.
		synchronized (ApiClient.class) {
			if (queue == null) {
				queue = Volley.newRequestQueue(context.getApplicationContext());
			}
		}
		queue.add(request);
	}

	private static void deliverFailure(VolleyError error, ResponseCallback callback) {
		// A missing networkResponse means no reply reached the app, for example on a timeout or
		// with no connection. The fixed message goes to onFailure(String) first, so its default
		// toast shows, and onNetworkError follows.
		if (error.networkResponse == null) {
			callback.onFailure(NET_ERROR);
			callback.onNetworkError();
			return;
		}
		String text;
		try {
			// The body is decoded with the charset from the response headers, falling back to
			// UTF-8 when none is given.
			text = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			text = new String(error.networkResponse.data);
		}
		// onFailure(String) always gets the raw body first, and onFailure(JSONObject) follows only
		// if the body parses. A callback overriding both is told about the same failure twice.
		callback.onFailure(text);
		JSONObject json;
		try {
			json = new JSONObject(text);
		} catch (JSONException e) {
			return;
		}
		callback.onFailure(json);
	}

	/**
	 * 请求结果的回调，按需覆盖；都在主线程调用。
	 */
	public static class ResponseCallback {

		/** 显示默认错误提示的 activity；setCustomHandled(true) 或 context 不是 BaseActivity 时为 null */
		BaseActivity host;

		/** 2xx 的 JSON 应答 {error, message, data}，业务错误也在这里 */
		public void onSuccess(JSONObject response) {
		}

		/** 2xx 的非 JSON 应答 */
		public void onStringSuccess(String response) {
		}

		/** 失败的 HTTP 状态的响应体，或没有应答时的一句提示；默认显示错误提示 */
		public void onFailure(String error) {
			if (host != null) {
				showRequestError(host, error);
			}
		}

		/** 失败的 HTTP 状态且响应体是 JSON；返回其中的 error */
		public int onFailure(JSONObject error) {
			// optInt returns 0 when error is missing or not numeric.
			return error.optInt("error");
		}

		/** 没有应答（连不上、超时）；返回 -1 */
		public int onNetworkError() {
			return -1;
		}

		/**
		 * 显示请求的错误：JSON 时显示其中的 message，否则显示网络异常提示。
		 */
		public void showRequestError(BaseActivity activity, String error) {
			try {
				// optString yields an empty string when the JSON body has no message field.
				activity.showToast(new JSONObject(error).optString("message"));
			} catch (JSONException e) {
				activity.showToast(NET_ERROR);
			}
		}
	}
}
