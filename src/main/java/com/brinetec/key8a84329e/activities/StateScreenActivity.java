/*
 * Base for the state screens. onCreate sets the subclass's layout, finds the state named by the
 * intent's stateid extra and reports it to the state machine. It then fills the header title and
 * dock, calls showState and sizes the header and footer. The state machine drives navigation from
 * here: back presses, results of child screens, and a cascade close when a child returns
 * RESULT_CLOSE_ALL or a restart broadcast arrives. Subclasses with a list can swap a detail view
 * in for it, and the next back press removes that detail before the state machine ever sees back.
 */
package com.brinetec.key8a84329e.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.controls.MMDDock;
import com.brinetec.key8a84329e.model.AnimationMng;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.CustomizationHelper;
import com.brinetec.key8a84329e.model.GlobalState;
import com.brinetec.key8a84329e.model.StateMachine;
import com.brinetec.key8a84329e.model.UIManager;
import com.brinetec.key8a84329e.model.Utils;

/**
 * A screen with a fixed layout showing the state named by the "stateid" extra, between the header
 * with its title and the bottom bar with the dock, as DisplayTextActivity does.
 */
public abstract class StateScreenActivity extends Activity {
	/**
	 * Set in onCreate before showState runs, so subclasses can rely on gs, config and currentState
	 * there.
	 */
	protected GlobalState gs;
	protected Configuration config;
	protected Configuration.State currentState;
	private Receiver broadcastReceiver;
	/** A detail shown in place of the screen's list */
	private View detail;

	/**
	 * Layout resource id read once by onCreate; the layout needs the stateheader, statetitle and
	 * bottombar views, plus list and maincontainer if showDetail is used.
	 */
	protected abstract int getLayout();

	/** Fills the layout with the state */
	protected abstract void showState(Bundle savedInstanceState);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayout());

		gs = Utils.getApplication(this);
		config = gs.getConfiguration();
		currentState = config.getStateFromId(this, getIntent().getStringExtra("stateid"));
		// Hands this screen and its state to the state machine before any view is filled.
		gs.getStateMachine().notifyNewState(this, currentState);

		((LinearLayout) findViewById(R.id.bottombar)).addView(new MMDDock(this, currentState),
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		((TextView) findViewById(R.id.statetitle)).setText(currentState.title);
		// Subclass content is filled after the title and dock, and before the header and footer
		// take their customized heights.
		showState(savedInstanceState);
		CustomizationHelper.setHeaderHeight(findViewById(R.id.stateheader), config.customization.topBar.height);
		CustomizationHelper.setFooterHeight(findViewById(R.id.bottombar), config.customization.bottomBar.height);

		broadcastReceiver = new Receiver();
		// Any broadcast with this action finishes the screen through the state machine; onDestroy
		// unregisters the receiver.
		registerReceiver(broadcastReceiver, new IntentFilter("com.brinetec.Restart"));
		AnimationMng.activityStarting(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AnimationMng.activityExited(this);
		// The state machine handles the result first; a child's RESULT_CLOSE_ALL then also
		// finishes this screen through the state machine, so the close carries on down the stack.
		gs.getStateMachine().handleActionResult(this, requestCode, resultCode, data);
		if (resultCode == StateMachine.RESULT_CLOSE_ALL) {
			Log.v("Make me Droid", "Cascade close: activity " + this);
			gs.getStateMachine().finishActivityForResult(this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Shows the view in place of the list; back leaves it for the list again */
	protected void showDetail(View view) {
		// The detail field keeps only the last view added, and that one view is what the back key
		// removes.
		findViewById(R.id.list).setVisibility(View.GONE);
		((ViewGroup) findViewById(R.id.maincontainer)).addView(view);
		detail = view;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Back with a detail open only closes that detail; the key is consumed and the state
		// machine is not told.
		if (keyCode == KeyEvent.KEYCODE_BACK && detail != null) {
			((ViewGroup) findViewById(R.id.maincontainer)).removeView(detail);
			detail = null;
			findViewById(R.id.list).setVisibility(View.VISIBLE);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Any other back press goes to the state machine instead of the default finish.
			gs.getStateMachine().backPressed(this, currentState);
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Normal dispatch runs first, and its result together with the event goes to UIManager,
		// whose answer is returned.
		return UIManager.handlePrimaryTouchEvent(super.dispatchTouchEvent(event), event);
	}

	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			gs.getStateMachine().finishActivityForResult(StateScreenActivity.this);
		}
	}
}
