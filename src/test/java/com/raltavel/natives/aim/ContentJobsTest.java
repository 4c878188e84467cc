/*
 * Drives the home, service, FAQ, web and about-us screens and checks what they show and which
 * screens their taps open. Most tests start activities through helpers inherited from AppTest and
 * wait for replies from the app's configured endpoints. Login state is held in static CommonData
 * fields that every test shares, so tests reset it before use. Two tests run their own local
 * HttpServer: one feeds the tabs replies that lack the expected data, and the other captures
 * multipart uploads.
 */
package com.raltavel.natives.aim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltavel.natives.aim.activity.*;
import com.raltavel.natives.aim.login.AimRegisterActivity;
import com.raltavel.natives.aim.util.ApiEndpoints;
import com.raltavel.natives.aim.util.CommonData;
import com.raltavel.natives.aim.util.PrefsStore;

import com.raltavel.natives.aim.util.HttpUploader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J32-J36: home, service tab, FAQ, web pages and about us, through the screens and the stand-in server. */
public class ContentJobsTest extends AppTest {

	/**
	 * Login state is static and outlives each test, so tests that depend on being logged out clear
	 * it first.
	 */
	private static void loggedOut() {
		CommonData.loginStatus = 0;
		CommonData.userId = 0;
		CommonData.accessToken = "";
	}

	/**
	 * Walks the whole view tree and clicks every TextView whose text matches, not only the first
	 * one found.
	 */
	private static void clickText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			v.performClick();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			clickText(((ViewGroup) v).getChildAt(i), text);
	}

	/**
	 * Fails unless the intent targets the web screen, then returns the page address passed in its
	 * "url" extra.
	 */
	private static String url(Intent web) {
		assertEquals(AimWebViewActivity.class.getName(), web.getComponent().getClassName());
		return web.getStringExtra("url");
	}

	/** J32: banners load and turn, a tap opens the banner's page; the bell's dot follows the last notice read; sliding opens sign-up. */
	@Test
	public void homeBannersBellAndSlideToRegister() throws Exception {
		loggedOut();
		AimMainActivity main = start(AimMainActivity.class);
		ViewPager banners = (ViewPager) main.findViewById(R.id.myviewPager);
		View dot = main.findViewById(R.id.iv_blt_red);
		// The red dot only shows once the latest notice is newer than the one stored as read, so
		// waiting for it proves the notice reply arrived.
		waitFor("banners and notice", () -> banners.getAdapter() != null && dot.getVisibility() == View.VISIBLE);
		assertEquals(2, banners.getAdapter().getCount());
		// The indicator holds one dot per banner.
		assertEquals(2, ((ViewGroup) main.findViewById(R.id.dotLayout)).getChildCount());
		waitFor("the banner to turn", () -> banners.getCurrentItem() == 1);
		((View) banners.getAdapter().instantiateItem(banners, 1)).performClick();
		assertTrue(url(shadowOf(main).getNextStartedActivity()).endsWith("/pages/bulletin/3001/android"));

		click(main, R.id.btn_msg_bell);
		// Tapping the bell opens the news page and hides the dot straight away.
		assertEquals(ApiEndpoints.articleNewsUrl(), url(shadowOf(main).getNextStartedActivity()));
		assertEquals(View.INVISIBLE, dot.getVisibility());
		// A fresh activity reads the stored notice id 1003 and keeps its dot hidden, which shows
		// the bell tap saved the notice as read.
		AimMainActivity again = start(AimMainActivity.class);
		waitFor("the notice", () -> "1003".equals(PrefsStore.getString("bulletinId", again))
				&& again.findViewById(R.id.iv_blt_red).getVisibility() == View.INVISIBLE);

		assertEquals(main.getString(R.string.aim_main_register), text(main, R.id.tv_main_desc));
		((SeekBar) main.findViewById(R.id.skb_main)).setProgress(100);
		started(main, AimRegisterActivity.class);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(0, ((SeekBar) main.findViewById(R.id.skb_main)).getProgress());

		// on the "me" tab the home page's view is gone, and its banners turn no more
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(3);
		int page = banners.getCurrentItem();
		long left = System.currentTimeMillis();
		// Waits 4500 ms, longer than one banner turn, and expects the page unchanged.
		waitFor("more than a turn's time", () -> System.currentTimeMillis() - left > 4500);
		assertEquals(page, banners.getCurrentItem());
	}

	/** J33: six tiles, badges for unread news and notices that clear when opened, and the call dialog. */
	@Test
	public void serviceTabTilesBadgesAndCall() throws Exception {
		loggedOut();
		AimMainActivity main = start(AimMainActivity.class);
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
		// Switching tabs posts work to the main looper; idling lets the service page build before
		// its grid is read.
		ShadowLooper.idleMainLooper();
		GridView grid = (GridView) main.findViewById(R.id.gv_service);
		assertEquals(6, grid.getAdapter().getCount());
		View[] tiles = new View[6];
		StringBuilder names = new StringBuilder();
		// Each tile is built with no view to reuse, so it is a fresh view for that position; every
		// name is followed by a space, including the last.
		for (int i = 0; i < 6; i++)
			names.append(((TextView) (tiles[i] = grid.getAdapter().getView(i, null, grid)).findViewById(R.id.tv_grid_name)).getText()).append(' ');
		assertEquals("安全保障 常见问题 资讯 公告 客服电话 关于我们 ", names.toString());
		waitFor("the badges", () -> tiles[2].findViewById(R.id.iv_grid_point).getVisibility() == View.VISIBLE
				&& tiles[3].findViewById(R.id.iv_grid_point).getVisibility() == View.VISIBLE);

		// The entries line up with tile positions; null marks the FAQ tile, which opens a screen,
		// and the call tile, which is tested below.
		String[] urls = {ApiEndpoints.insuranceUrl(), null, ApiEndpoints.articleInfoUrl(), ApiEndpoints.articleNewsUrl(), null, ApiEndpoints.aboutUsUrl()};
		for (int i : new int[] {0, 1, 2, 3, 5}) {
			grid.performItemClick(tiles[i], i, i);
			if (i == 1)
				started(main, AimQues1Activity.class);
			else
				assertEquals(urls[i], url(shadowOf(main).getNextStartedActivity()));
		}
		// Opening the news and notice tiles stores their latest ids as read.
		assertEquals("2002", PrefsStore.getString("newsId", main));
		assertEquals("1003", PrefsStore.getString("bulletinId", main));
		// Fresh views are needed here, because the earlier ones still reflect the state from
		// before the tiles were opened.
		View news = grid.getAdapter().getView(2, null, grid), notice = grid.getAdapter().getView(3, null, grid);
		waitFor("the badges to clear", () -> news.findViewById(R.id.iv_grid_point).getVisibility() == View.INVISIBLE
				&& notice.findViewById(R.id.iv_grid_point).getVisibility() == View.INVISIBLE);

		grid.performItemClick(tiles[4], 4, 4);
		Dialog call = ShadowDialog.getLatestDialog();
		assertTrue(texts(call.getWindow().getDecorView()).startsWith("客服电话\n"));
		// The call button places a direct call to the service number and closes the dialog.
		clickText(call.getWindow().getDecorView(), main.getString(R.string.aim_grid_call));
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:" + main.getString(R.string.aim_common_service_number), dial.getDataString());
		assertFalse(call.isShowing());
	}

	/** J32, J33: the tabs bear replies without their data (notices, banners, newbie product, balance) and a product without its numbers. */
	@Test
	public void tabsBearRepliesWithoutTheirData() throws Exception {
		loggedOut();
		// Logs in through the static fields only, so the tabs ask for account data with no real
		// session behind them.
		CommonData.loginStatus = 1;
		CommonData.userId = 1;
		// The real product list is fetched once, so the local server can reuse it with an extra
		// product added in front.
		String products = http("GET", ApiEndpoints.productsUrl(), null).getJSONArray("data").toString();
		// The server thread adds to this list while the test thread polls it, hence a
		// copy-on-write list.
		List<String> served = new java.util.concurrent.CopyOnWriteArrayList<>();
		HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		peer.createContext("/", ex -> {
			String path = ex.getRequestURI().toString();
			// For /products, a product holding only an id and a name is spliced in after the
			// array's opening bracket, which substring(1) drops from the real list; every other
			// path gets an account-style object with none of the fields the tabs look for.
			byte[] b = ("{\"error\":0,\"data\":" + (path.equals("/products") ? "[{\"prodCodeId\":\"P0\",\"prodName\":\"新品\"}," + products.substring(1)
					: "{\"lockExpire\":0,\"cards\":[],\"asset\":{},\"totalAsset\":\"9.00\"}") + "}").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
			// A path is recorded only after its reply has been sent.
			served.add(path);
		});
		peer.start();
		// All three base addresses point at the local server, so every request from the tabs
		// reaches it.
		ApiEndpoints.accountBaseUrl = ApiEndpoints.productBaseUrl = ApiEndpoints.mobileBaseUrl = "http://127.0.0.1:" + peer.getAddress().getPort();
		try {
			AimMainActivity main = start(AimMainActivity.class);
			ListView invest = (ListView) main.findViewById(R.id.lv_invest_list);
			ViewPager banners = (ViewPager) main.findViewById(R.id.myviewPager);
			// The home tab still shows the real first product title, and the invest list counts
			// four products including the added one.
			waitFor("home and invest tabs", () -> text(main, R.id.tv_project_title).equals("稳盈30天")
					&& main.findViewById(R.id.iv_blt_red).getVisibility() == View.INVISIBLE && invest.getAdapter().getCount() == 4);
			// The tap on the coupon icon may start nothing, as the check for a started activity
			// below confirms.
			click(main, R.id.iv_main_coupon);
			((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
			ShadowLooper.idleMainLooper();
			GridView grid = (GridView) main.findViewById(R.id.gv_service);
			View news = grid.getAdapter().getView(2, null, grid), notice = grid.getAdapter().getView(3, null, grid);
			((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(3);
			// Waits until each expected request has been served, including at least two newbie
			// requests and the bulletin request for types 1 and 2.
			waitFor("every reply", () -> served.contains("/account") && served.contains("/utils/bulletin?type=3")
					&& served.stream().filter(path -> path.contains("newbie")).count() >= 2 && served.toString().contains("type=1,2"));
			// Replies are handled after they arrive, so the test allows another 300 ms before
			// asserting that nothing changed.
			long end = System.currentTimeMillis() + 300;
			waitFor("their handling", () -> System.currentTimeMillis() > end);
			// No banners are loaded, and neither badge shows.
			assertNull(banners.getAdapter());
			assertNull(shadowOf(main).getNextStartedActivity());
			assertEquals(View.INVISIBLE, news.findViewById(R.id.iv_grid_point).getVisibility());
			assertEquals(View.INVISIBLE, notice.findViewById(R.id.iv_grid_point).getVisibility());
		} finally {
			// The server is stopped and login is cleared even when an assertion fails.
			peer.stop(0);
			loggedOut();
		}
	}

	/** J34: both FAQ screens list the same 28 questions, and each opens its own answer. */
	@Test
	public void faqCategoriesQuestionsAndAnswers() {
		AimQues1Activity categories = start(AimQues1Activity.class);
		ListView list = (ListView) categories.findViewById(R.id.lv_ques1);
		assertEquals(7, list.getAdapter().getCount());
		StringBuilder byCategory = new StringBuilder();
		for (int c = 0; c < 7; c++) {
			list.performItemClick(null, c, c);
			// Each category tap is checked to start the question screen, and that screen is then
			// launched with the started intent.
			AimQues2Activity questions = start(AimQues2Activity.class, started(categories, AimQues2Activity.class));
			ExpandableListView qa = (ExpandableListView) questions.findViewById(R.id.elv_ques);
			for (int g = 0; g < qa.getExpandableListAdapter().getGroupCount(); g++) {
				// Only the first child of each group is read, which is taken to be the question's
				// answer.
				View answer = qa.getExpandableListAdapter().getChildView(g, 0, true, null, qa);
				byCategory.append(texts(qa.getExpandableListAdapter().getGroupView(g, true, null, qa))).append(texts(answer));
			}
		}
		QuestionsActivity flat = start(QuestionsActivity.class);
		ListView all = (ListView) flat.findViewById(R.id.lv_questions);
		assertEquals(28, all.getAdapter().getCount());
		StringBuilder byIndex = new StringBuilder();
		for (int i = 0; i < 28; i++) {
			all.performItemClick(null, i, i);
			AimAnsrActivity answer = start(AimAnsrActivity.class, started(flat, AimAnsrActivity.class));
			byIndex.append(text(answer, R.id.tv_ansr_title)).append('\n').append(text(answer, R.id.ast_ansr_desc)).append('\n');
		}
		// Equal strings mean both screens list the same 28 questions with the same answers in the
		// same order.
		assertEquals(byCategory.toString(), byIndex.toString());
	}

	/** J35: the web screen loads the agreement, insurance, news and about-us pages with its bridge, whose back call closes it. */
	@Test
	public void webPagesLoadAndTheirBackCallCloses() throws Exception {
		for (String page : new String[] {ApiEndpoints.registerAgreeUrl(), ApiEndpoints.insuranceUrl(), ApiEndpoints.articleNewsUrl(), ApiEndpoints.aboutUsUrl()}) {
			AimWebViewActivity web = start(AimWebViewActivity.class, new Intent().putExtra("url", page));
			WebView view = (WebView) web.findViewById(R.id.wv_webview);
			assertEquals(page, shadowOf(view).getLastLoadedUrl());
			assertTrue(view.getSettings().getJavaScriptEnabled());
			// The page bridge is registered under the name "android" and reached by reflection,
			// since the test does not name its class.
			Object bridge = shadowOf(view).getJavascriptInterface("android");
			// The news and article-list pages close through prev, the others through onBack;
			// either call must finish the screen with RESULT_OK.
			Method back = bridge.getClass().getMethod(page.contains("News") || page.contains("articleList") ? "prev" : "onBack");
			back.invoke(bridge);
			assertTrue(web.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		}
	}

	/** J36: about us opens the company page, shareholders, parent company, media and contact. */
	@Test
	public void aboutUsAndItsPages() {
		AimAboutUsActivity about = start(AimAboutUsActivity.class);
		click(about, R.id.btn_introduce);
		assertEquals(ApiEndpoints.aboutUsUrl(), url(shadowOf(about).getNextStartedActivity()));
		int[] buttons = {R.id.btn_shareholder, R.id.btn_mother_introduce, R.id.btn_contact};
		Class<?>[] pages = {AimShareHolderActivity.class, AimMotherActivity.class, AimContactActivity.class};
		for (int i = 0; i < 3; i++) {
			click(about, buttons[i]);
			Activity page = start(pages[i].asSubclass(Activity.class), started(about, pages[i]));
			// Each page must show the label of the button that opened it.
			assertTrue(texts(page.getWindow().getDecorView()).contains(text(about, buttons[i])));
		}
		click(about, R.id.btn_media);
		AimFullScreenActivity media = start(AimFullScreenActivity.class, started(about, AimFullScreenActivity.class));
		assertEquals(about.getString(R.string.aim_common_media), text(media, R.id.tv_aboutus_title));
		for (int id : new int[] {R.id.iv_media_0, R.id.iv_media_1, R.id.iv_media_2}) {
			click(media, id);
			// Each media image opens the web screen with some page address.
			assertNotNull(url(shadowOf(media).getNextStartedActivity()));
		}
		click(about, R.id.btn_us_back);
		assertTrue(about.isFinishing());
	}

	/** J44: the uploader posts a picture or a file as one multipart part with the session header and returns the reply. */
	@Test
	public void uploaderPostsMultipartWithSession() throws Exception {
		List<String> got = new ArrayList<>();
		HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		peer.createContext("/", ex -> {
			// The body is read as ISO-8859-1, so every byte maps to one character and the binary
			// JPEG data cannot break the pattern match.
			got.add(ex.getRequestHeaders().getFirst("sessionId") + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
			// The path /bad answers 500; any other path answers 200 with a two-line body.
			byte[] b = (ex.getRequestURI().getPath().equals("/bad") ? "no" : "ok\nsaved").getBytes();
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/bad") ? 500 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		peer.start();
		String url = "http://127.0.0.1:" + peer.getAddress().getPort();
		File audio = File.createTempFile("voice", ".mp3");
		Files.write(audio.toPath(), "RIFFDATA".getBytes());
		try {
			// The two reply lines come back joined without their line break, as "oksaved".
			assertEquals("oksaved", HttpUploader.uploadImage(url + "/img", "a.jpg", Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 10, 10, "S1"));
			assertEquals("oksaved", HttpUploader.uploadAudio(url + "/audio", audio.getPath(), "S2"));
			// A non-200 reply makes the uploader return null.
			assertEquals(null, HttpUploader.uploadAudio(url + "/bad", audio.getPath(), "S3"));
		} finally {
			peer.stop(0);
		}
		// The (?s) flag lets .+ match the JPEG bytes across any line breaks; the part uses the
		// field name pic and ends with the closing boundary.
		assertTrue(got.get(0).matches("(?s)S1 ------AndroidFormBoundary564656259aefd\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"a.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n.+\r\n------AndroidFormBoundary564656259aefd--\r\n"));
		// The audio part takes its filename from the full file path and carries the file bytes
		// unchanged.
		assertTrue(got.get(1).endsWith("name=\"audio\"; filename=\"" + audio.getPath() + "\"\r\nContent-Type: audio/mp3\r\n\r\nRIFFDATA\r\n------AndroidFormBoundary564656259aefd--\r\n"));
	}
}
