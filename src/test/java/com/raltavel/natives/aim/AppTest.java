/*
 * Base class of the Robolectric job tests: before each test it starts a StubServer and points the
 * app at it, and after each test it stops it, and any extra server that serve made. Tests drive
 * screens with start, type and click and read them with text, texts and toast. waitFor keeps
 * running the main looper because replies arrive on other threads. http calls the same endpoints
 * directly with the app's access token, so tests can set up or check server state; signUp, signIn
 * and newUser chain these into a ready user.
 */
package com.raltavel.natives.aim;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltavel.natives.aim.login.AimLoginActivity;
import com.raltavel.natives.aim.server.StubServer;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.PasswordWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Base of the job tests: the stand-in server on 127.0.0.1, the app pointed at it, and waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected StubServer server;

	@Before
	public void startServer() {
		server = StubServer.start();
		server.pointAppAt();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected HttpServer peer;

	/** Answers every request whose path contains a key with its reply (key, reply, key, reply...). */
	protected void serve(String... pathsAndReplies) throws Exception {
		// Port 0 lets the system choose a free port, read back below to build the base URL.
		peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		peer.createContext("/", ex -> {
			// A path matching no key gets this error reply.
			String reply = "{\"error\":1,\"message\":\"?\"}";
			// Every key is tried, so when several keys occur in the path the last pair wins; the
			// reply text is placed raw as the JSON data value.
			for (int i = 0; i < pathsAndReplies.length; i += 2)
				if (ex.getRequestURI().getPath().contains(pathsAndReplies[i]))
					reply = "{\"error\":0,\"message\":\"\",\"data\":" + pathsAndReplies[i + 1] + "}";
			byte[] b = reply.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			// The length is the UTF-8 byte count, not the character count, as the replies may hold
			// non-ASCII text.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		peer.start();
		String base = "http://127.0.0.1:" + peer.getAddress().getPort();
		// All three of the app's base URLs are pointed at this server, replacing what pointAppAt
		// set, and the user id is reset to 0.
		ApiEndpoints.accountBaseUrl = ApiEndpoints.mainBaseUrl = ApiEndpoints.productBaseUrl = base;
		CommonData.userId = 0;
	}

	@After
	public void stopPeer() {
		if (peer != null)
			peer.stop(0);
	}

	/** Runs the main looper until the condition holds (replies arrive on other threads). */
	protected void waitFor(String what, BooleanSupplier condition) {
		// Fifteen-second deadline; the condition is checked after each pass, so one already true
		// returns after a single pass.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs the work posted to the main thread, such as reply callbacks, before each check.
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// A short sleep gives the network threads time between passes.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent());
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		// The intent gets the target class so the activity is started with a component naming
		// itself; extras the caller set stay.
		intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The screen the activity started last, asserted to be of the given type. */
	protected Intent started(Activity from, Class<?> type) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so a second call sees
		// the next one, or null.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
		if (!type.getName().equals(next.getComponent().getClassName())) {
			fail("started " + next.getComponent().getClassName() + ", not " + type.getName());
		}
		return next;
	}

	/** Registers a user on the server as the sign-up screen does (captcha, code, sign-up). */
	protected void signUp(String phone, String password) throws Exception {
		JSONObject captcha = http("GET", ApiEndpoints.captchaUrl(), null).getJSONObject("data");
		String token = captcha.getString("token");
		// Reads from the server the answer to the captcha issued for this token, as a user would
		// read it off the image.
		String code = server.captchaCode(token);
		http("POST", ApiEndpoints.captchaValidateUrl(), new JSONObject().put("token", token).put("value", code));
		String otp = http("GET", ApiEndpoints.quickSignupOtpUrl(phone, token), null).getJSONObject("data").getString("otp");
		// The password is sent hashed with PasswordWrapper.hash, as the sign-up screen sends it.
		JSONObject reply = http("POST", ApiEndpoints.quickSignupUrl(), ApiEndpoints.quickSignupJson(phone, PasswordWrapper.hash(password), otp, 1, code, token));
		if (reply.getInt("error") != 0) {
			fail("sign-up refused: " + reply);
		}
	}

	/** Signs in through the login screen; returns that screen. */
	protected AimLoginActivity signIn(String phone, String password) {
		AimLoginActivity login = start(AimLoginActivity.class);
		type(login, R.id.cet_cellphone, phone);
		type(login, R.id.cet_pwd, password);
		click(login, R.id.user_login_btn);
		// Done only when the static login state is 1 and the login screen is finishing.
		waitFor("sign-in", () -> CommonData.loginStatus == 1 && login.isFinishing());
		return login;
	}

	/** A new user, signed up and signed in. */
	protected AimLoginActivity newUser(String phone, String password) throws Exception {
		signUp(phone, password);
		return signIn(phone, password);
	}

	protected static JSONObject http(String method, String url, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		// The bearer header goes only when a non-empty token is held, so calls made after sign-in
		// act as that user.
		if (CommonData.accessToken != null && !CommonData.accessToken.isEmpty()) {
			c.setRequestProperty("Authorization", "Bearer " + CommonData.accessToken);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		// From status 400 up the body is in the error stream, since getInputStream would throw
		// there.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		// The body must be JSON; any other reply throws here.
		return new JSONObject(bytes.toString(StandardCharsets.UTF_8));
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(toast()));
	}

	protected void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// A missing view fails with its resource name instead of a null pointer.
		assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
		view.performClick();
		// Runs what the click posted to the main thread before the caller checks the screen.
		ShadowLooper.idleMainLooper();
	}

	protected String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Every text that the view tree shows, one per line. */
	protected static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// A view that is not VISIBLE is skipped with all its children, so texts inside hidden
		// layouts never appear.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts add no line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are visited in order, depth first, so lines follow the layout's order.
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
