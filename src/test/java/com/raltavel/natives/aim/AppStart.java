/*
 * Launches the splash screen under Robolectric, follows the screen it starts, renders that screen
 * into a 720 by 1280 bitmap saved as PNG, and prints the screen's class, title and visible texts.
 * Setting start.cellphone stores the guide as seen and that phone before launch, so the splash
 * takes the returning user's path.
 */
package com.raltavel.natives.aim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.raltavel.natives.aim.login.AimSplashActivity;
import com.raltavel.natives.aim.util.PrefsStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the manifest's launcher under Robolectric against the stand-in
 * server, follows it to the first screen the user sees, prints that screen's texts and saves a
 * PNG of it as start.png in the build folder (target/). With -Dstart.cellphone=NUMBER it starts as a returning user
 * whose cellphone is stored. The default test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		String cellphone = System.getProperty("start.cellphone", "");
		// The empty default means nothing is stored, which is a first-time start.
		if (!cellphone.isEmpty()) {
			PrefsStore.putBoolean("navigation", true, RuntimeEnvironment.getApplication());
			PrefsStore.putString("cellphone", cellphone, RuntimeEnvironment.getApplication());
		}
		Activity splash = Robolectric.buildActivity(AimSplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		// The next screen is built from the splash's own intent, so its extras reach it.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// The condition is always true, so this runs the main looper once and returns.
		waitFor("the first screen", () -> true);

		View root = screen.getWindow().getDecorView();
		// The decor view is measured and laid out by hand at an exact size so drawing fills the
		// bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The folder comes from the build.dir property and defaults to target; missing parent
		// folders are made first.
		File png = new File(System.getProperty("build.dir", "target"), "start.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
		System.out.print(texts(root));
		System.out.println("== screen saved as " + png.getAbsolutePath());
	}
}
