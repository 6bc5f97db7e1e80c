/*
 * Walks the app one screen at a time in a single test: each screen is idled, recorded by show, and
 * replaced by the activity it started, until a screen starts nothing within the wait. The ad-side
 * server addresses are set before the app starts, and AppServerStandIn on port 8642 lives for the
 * whole walk.
 */
package com.brinetec.key8a84329e;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinetec.appserver.AppServerStandIn;
import com.obrovia.adserver.AdServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user does, on Robolectric, with storage mounted and the stand-in servers on
 * 127.0.0.1; prints each screen reached and saves a picture of it under target/. Run with
 * mvn test -Dtest=AppLauncher (it is left out of the tests).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	static {
		// A static initializer runs when the class loads, before the test builds any activity, so
		// the app sees these properties from its first read; all four addresses name the one
		// AdServerStandIn.
		try {
			AdServerStandIn ads = new AdServerStandIn(0, new File("src/test/resources/ads.xml"));
			System.setProperty("smartad.adsserver", "http://127.0.0.1:" + ads.getPort());
			System.setProperty("smartad.statsserver", "http://127.0.0.1:" + ads.getPort());
			System.setProperty("smartad.favserver", "http://127.0.0.1:" + ads.getPort());
			System.setProperty("smartad.imageserver", "http://127.0.0.1:" + ads.getPort());
		} catch (Exception e) {
			// Rethrowing stops the class from loading, so the walk never runs with the server
			// addresses unset.
			throw new RuntimeException(e);
		}
	}

	@Test
	public void start() throws Exception {
		AppServerStandIn server = new AppServerStandIn(8642, new File("stubs/appserver"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity screen = Robolectric.buildActivity(MyeAppMainActivity.class).setup().get();
		// Each pass handles one screen; the inner loop polls up to 60 times at 100 ms, so a screen
		// that starts nothing for about 6 seconds ends the walk.
		for (int n = 1; screen != null; n++) {
			// Real sleeps give background threads time to finish, and idling the main looper then
			// runs what they posted, before the screen is captured.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			show(screen, n);
			Intent next = null;
			for (int i = 0; i < 60 && next == null; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(screen).getNextStartedActivity();
			}
			// The next activity is built from the started intent itself, so its extras, such as
			// stateid, reach it.
			screen = next == null ? null : (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		server.stop();
	}

	private static void show(Activity screen, int n) throws Exception {
		View root = screen.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("Screen " + n + ": " + screen.getClass().getSimpleName() + " state=" + screen.getIntent().getStringExtra("stateid") + " texts=[" + texts + "]");
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen-" + n + "-" + screen.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved " + png);
	}

	/**
	 * Depth-first; an invisible or gone view hides its whole subtree, and non-empty texts are
	 * joined with " | ", as in "Home | News".
	 */
	private static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(texts.length() == 0 ? "" : " | ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
