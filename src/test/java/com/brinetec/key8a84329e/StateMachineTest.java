/*
 * Drives the app's state machine under Robolectric. From the home screen it opens each kind of
 * state screen and follows call, site, mail and unknown state links. It also checks how Back, the
 * go-back control, Quit and restart close screens or end the app. Each test starts from home() and
 * opens screens from it by state id, so the assertions read the activities, dialogs and intents
 * recorded around the home activity.
 */
package com.brinetec.key8a84329e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.brinetec.key8a84329e.activities.ContactActivity;
import com.brinetec.key8a84329e.activities.DisplayTextActivity;
import com.brinetec.key8a84329e.activities.DynamicListActivity;
import com.brinetec.key8a84329e.activities.FreeLayoutActivity;
import com.brinetec.key8a84329e.activities.MediaStreamActivity;
import com.brinetec.key8a84329e.activities.PhonebookActivity;
import com.brinetec.key8a84329e.activities.RSSStreamActivity;
import com.brinetec.key8a84329e.activities.SelectItemActivity;
import com.brinetec.key8a84329e.activities.ShowHTMLActivity;
import com.brinetec.key8a84329e.activities.TableEntriesActivity;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest extends EngineTestBase {
	/**
	 * A single key-down event for Back, passed with KEYCODE_BACK to onKeyDown wherever a test
	 * presses Back.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	@Test
	public void stateActionsOpenTheScreenOfEachStateType() throws Exception {
		FreeLayoutActivity home = home();
		// Pairs of state id and the activity class that state's type must open; each id must also
		// come back as the stateid extra of the opened screen's intent.
		Object[][] screens = {
			{"about", DisplayTextActivity.class}, {"controls", FreeLayoutActivity.class}, {"products", DynamicListActivity.class},
			{"choices", SelectItemActivity.class}, {"webpage", ShowHTMLActivity.class}, {"hours", TableEntriesActivity.class},
			{"team", PhonebookActivity.class}, {"contact", ContactActivity.class}, {"news", RSSStreamActivity.class},
			{"radio", MediaStreamActivity.class}};
		for (Object[] screen : screens) {
			Activity opened = open(home, (String) screen[0]);
			assertEquals(screen[1], opened.getClass());
			assertEquals(screen[0], opened.getIntent().getStringExtra("stateid"));
		}
		// Checks that the title view is filled from the state's own title, beyond the right class
		// being opened.
		assertEquals("Opening hours", ((TextView) open(home, "hours").findViewById(R.id.statetitle)).getText().toString());

		// A call state first asks for confirmation, and only after OK does it start ACTION_CALL;
		// in the tel URI the plus sign is percent-encoded as %2B.
		gs.getStateMachine().browse(home, "state:callus", null, null, null);
		assertEquals(home.getString(R.string.doyouwanttomakecall, "+15550100"), dialogMessage());
		answer(OK);
		Intent call = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:%2B15550100", call.getData().toString());

		// Site and mail states start their intents with no dialog, so the next started activity
		// can be read straight away.
		gs.getStateMachine().browse(home, "state:site", null, null, null);
		assertEquals("http://127.0.0.1:8642/pages/info.html", shadowOf(home).getNextStartedActivity().getData().toString());
		gs.getStateMachine().browse(home, "state:mailus", null, null, null);
		assertEquals("mailto:owner@sample.test?subject=Hello&body=Sent from the sample app", shadowOf(home).getNextStartedActivity().getData().toString());

		// An unknown state id starts nothing, and browse returns without throwing.
		gs.getStateMachine().browse(home, "state:nowhere", null, null, null);
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void backOnTheInitScreenExitsOnlyOnASecondPressWithinThreeSeconds() throws Exception {
		// The first Back on the init screen only shows the press-again toast and keeps the
		// activity; the second finishes it, marks the state machine exited and sets result code 1.
		FreeLayoutActivity home = home();
		home.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertEquals(home.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(home.isFinishing());
		assertTrue(gs.getStateMachine().hasExited());
		assertEquals(1, shadowOf(home).getResultCode());
	}

	@Test
	public void backAndGobackLeaveOtherScreensAndExitappEndsTheApp() throws Exception {
		// Back on a non-init screen only finishes that screen, and the state machine keeps
		// running.
		FreeLayoutActivity home = home();
		Activity text = open(home, "about");
		text.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(text.isFinishing());
		assertFalse(gs.getStateMachine().hasExited());

		FreeLayoutActivity controls = open(home, "controls");
		// Tapping leftimg acts as go-back here: it finishes the controls screen but leaves the app
		// running.
		tap(controls.findViewById(R.id.leftimg));
		assertTrue(controls.isFinishing());
		assertFalse(gs.getStateMachine().hasExited());

		// Quit is found by its text in home's main control view, and unlike go-back it ends the
		// whole app.
		tap(withText(home.getMainControl().getView(), "Quit"));
		assertTrue(home.isFinishing());
		assertTrue(gs.getStateMachine().hasExited());
	}

	@Test
	public void restartClosesTheScreensAndLaunchesOnTheInitStateAgain() throws Exception {
		FreeLayoutActivity home = home();
		DisplayTextActivity about = open(home, "about");
		// Kept so the test can prove restart loads a new Configuration object rather than keeping
		// the old one.
		Configuration before = gs.getConfiguration();
		gs.getStateMachine().restart(home);
		// Idling the main looper runs any work restart left queued before the checks.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertTrue(about.isFinishing());
		Intent launch = shadowOf(home).getNextStartedActivity();
		// The relaunch targets MyeAppMainActivity, and the reloaded configuration still names home
		// as its init state.
		assertEquals(MyeAppMainActivity.class.getName(), launch.getComponent().getClassName());
		assertNotSame(before, Utils.getApplication(home).getConfiguration());
		assertEquals("home", Utils.getApplication(home).getConfiguration().init.state);
	}
}
