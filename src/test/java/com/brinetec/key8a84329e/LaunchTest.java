/*
 * Drives the launch sequence under Robolectric: the first splash, the second splash, and the
 * screen they hand over to, checking what each shows and which screen each starts. Robolectric
 * only records started intents, so each following screen is built by hand from the intent the
 * previous one started, with nextStarted waiting out the splash timers. Other cases check that
 * destroyed splashes start nothing, that missing storage ends in a dialog that finishes the app,
 * and that a saved blocked flag leads to a screen whose button exits.
 */
package com.brinetec.key8a84329e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinetec.key8a84329e.activities.BlockedApplicationActivity;
import com.brinetec.key8a84329e.activities.FreeLayoutActivity;
import com.brinetec.key8a84329e.model.GlobalState;
import com.brinetec.key8a84329e.model.RemoteInfo;
import com.brinetec.key8a84329e.model.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * It does not extend EngineTestBase, so none of the server setup or reset runs here, and the
 * application state is taken straight from RuntimeEnvironment.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Before
	public void mountStorage() {
		// Every test starts with storage mounted; a test that needs it missing overrides this
		// after it has run.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Any media source reports a 1000 ms duration and no preparation delay, so the splash can
		// create its audio player without a real file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Waits for the splash timer to start the next screen */
	static Intent nextStarted(Activity a) throws InterruptedException {
		// At most 50 rounds with 100 ms sleeps, so about five seconds of real time before the test
		// fails.
		for (int i = 0; i < 50; i++) {
			// Runs whatever is queued on the main looper first, so a start posted by the splash is
			// recorded before it is checked.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(100);
		}
		// fail always throws; the return exists only to satisfy the compiler.
		fail("no screen started by " + a);
		return null;
	}

	@Test
	public void launchShowsBothSplashesThenTheInitScreen() throws Exception {
		// setup drives the activity through create, start and resume.
		MyeAppMainActivity main = Robolectric.buildActivity(MyeAppMainActivity.class).setup().get();
		ImageView picture = main.findViewById(R.id.welcomepicture);
		assertEquals(ImageView.ScaleType.FIT_XY, picture.getScaleType());
		assertNotNull(picture.getDrawable());
		// The background colour is compared as one ARGB int, opaque alpha included.
		assertEquals(0xFF203040, ((ColorDrawable) main.findViewById(R.id.welcomebg).getBackground()).getColor());
		// Reads a private static field by reflection; non-null means the splash created the audio
		// player.
		assertNotNull(getStatic(com.brinetec.key8a84329e.model.AudioMng.class, "player"));

		Intent second = nextStarted(main);
		assertEquals(MyeAppMainActivitySecondSplash.class.getName(), second.getComponent().getClassName());
		// The first splash finishes itself once it has started the second.
		assertTrue(main.isFinishing());
		// Built from the started intent so it gets the same extras.
		MyeAppMainActivitySecondSplash splash = Robolectric.buildActivity(MyeAppMainActivitySecondSplash.class, second).setup().get();
		assertEquals("Welcome to the sample app", ((TextView) splash.findViewById(R.id.welcometext)).getText().toString());

		Intent init = nextStarted(splash);
		assertEquals(FreeLayoutActivity.class.getName(), init.getComponent().getClassName());
		// The init screen learns its state from the "stateid" extra.
		assertEquals("home", init.getStringExtra("stateid"));
		FreeLayoutActivity home = Robolectric.buildActivity(FreeLayoutActivity.class, init).setup().get();
		// A parent means the main control's view was placed in the layout.
		assertNotNull(home.getMainControl().getView().getParent());
	}

	@Test
	public void aSplashLeftBeforeItsDelayStartsNothing() throws Exception {
		// Controllers are kept rather than activities so the lifecycle can be driven to destroy.
		org.robolectric.android.controller.ActivityController<MyeAppMainActivity> main = Robolectric.buildActivity(MyeAppMainActivity.class).setup();
		org.robolectric.android.controller.ActivityController<MyeAppMainActivitySecondSplash> second = Robolectric.buildActivity(MyeAppMainActivitySecondSplash.class).setup();
		main.pause().stop().destroy();
		second.pause().stop().destroy();
		// Waits past the splash delays in real time, then lets the looper run anything they
		// posted; a destroyed splash must have posted no start.
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		assertNull(shadowOf(second.get()).getNextStartedActivity());
	}

	@Test
	public void withoutStorageTheDialogClosesTheApp() {
		// Overrides the mounted state set in mountStorage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MyeAppMainActivity main = Robolectric.buildActivity(MyeAppMainActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.mmc_not_found), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void aBlockedAppShowsOnlyTheBlockedScreenWhoseButtonExits() throws Exception {
		// The application is cast to GlobalState directly.
		GlobalState gs = (GlobalState) RuntimeEnvironment.getApplication();
		RemoteInfo info = new RemoteInfo();
		info.blocked = true;
		// Saved before the splash is built so the launch reads the blocked flag.
		info.save(gs);
		MyeAppMainActivity main = Robolectric.buildActivity(MyeAppMainActivity.class).setup().get();
		Intent second = nextStarted(main);
		MyeAppMainActivitySecondSplash splash = Robolectric.buildActivity(MyeAppMainActivitySecondSplash.class, second).setup().get();
		Intent blocked = nextStarted(splash);
		assertEquals(BlockedApplicationActivity.class.getName(), blocked.getComponent().getClassName());

		BlockedApplicationActivity screen = Robolectric.buildActivity(BlockedApplicationActivity.class, blocked).setup().get();
		// true means the back key was consumed, and the screen must still not be finishing.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.buttoncancel).performClick();
		assertTrue(screen.isFinishing());
		// Leaving through the button also marks the state machine as exited.
		assertTrue(Utils.getApplication(screen).getStateMachine().hasExited());
	}

	/**
	 * null is the receiver because the field is static; setAccessible allows reading a private
	 * field.
	 */
	static Object getStatic(Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}
}
