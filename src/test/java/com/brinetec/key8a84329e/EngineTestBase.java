package com.brinetec.key8a84329e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.brinetec.appserver.AppServerStandIn;
import com.brinetec.key8a84329e.model.GlobalState;
import com.brinetec.key8a84329e.model.Utils;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

/** The sample app with its server stand-in on the port its configuration names. */
public abstract class EngineTestBase {
	/**
	 * Started once when the class loads and shared by every test, so its per-test records are
	 * reset in setUpDevice instead of restarting it.
	 */
	protected static final AppServerStandIn server = startServer();
	protected GlobalState gs;

	private static AppServerStandIn startServer() {
		try {
			// Serves the files under stubs/appserver; "member" with "secret" is the only account a
			// login can pass with.
			AppServerStandIn s = new AppServerStandIn(8642, new File("stubs/appserver"));
			s.users.put("member", "secret");
			return s;
		} catch (Exception e) {
			// Called from a static initializer, which cannot throw checked exceptions, so a failed
			// start is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	@Before
	public void setUpDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media source reports a 1000 ms duration with no preparation delay, so players
		// prepare as soon as the looper runs.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		gs = Utils.getApplication(RuntimeEnvironment.getApplication());
		server.forms.clear();
		server.emails.clear();
		server.messages.clear();
		server.blocked = false;
		// Matching the app's own version means no update is offered unless a test raises it.
		server.configurationVersion = gs.getConfiguration().version;
	}

	/** Runs the main looper while background tasks go on, until the condition holds */
	protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// At most 100 rounds of 50 ms, about five seconds, before the final assertion fails.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Browses the action from the screen and builds the screen it starts */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from) {
		// Consumes the started intent, so a second call sees the one after it.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", next);
		try {
			// setup() takes the screen through create, start and resume.
			return (T) Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the screen of the state from a screen, as a tap on a state: action does */
	protected <T extends Activity> T open(Activity from, String stateId) {
		gs.getStateMachine().browse(from, "state:" + stateId, null, null, null);
		return follow(from);
	}

	/** The init screen, started the way the splash screen starts it */
	protected <T extends Activity> T home() throws InterruptedException {
		Activity splash = Robolectric.buildActivity(Activity.class).create().get();
		gs.getStateMachine().start(splash);
		return follow(splash);
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static String dialogMessage() {
		return shadowOf(latestDialog()).getMessage().toString();
	}

	protected static void answer(int button) {
		latestDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void tap(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view showing the text, under root */
	protected static View withText(View root, String text) {
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		// This lookup matches views containing the text, ignoring case, so the exact comparison
		// below keeps only the view showing just that text.
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found)
			if (((android.widget.TextView) view).getText().toString().equals(text))
				return view;
		throw new AssertionError("no view shows " + text);
	}

	static final int OK = DialogInterface.BUTTON_POSITIVE;
}
