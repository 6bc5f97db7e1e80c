package com.brinetec.key8a84329e.model;

import android.app.Activity;
import android.content.Intent;

import com.brinetec.key8a84329e.R;

/** Screen transitions: a new screen slides in from the right, a left one slides back */
public class AnimationMng {
	/** Runs on the splash timer thread too, so it touches no view */
	public static void beforeLaunchingScreen(Activity caller, Intent intent, Action action) {
		// This only marks the intent. The new screen applies the slide in activityStarting.
		intent.putExtra("slidein", true);
	}

	public static void activityStarting(Activity act) {
		// A screen started without the mark opens with the default transition.
		if (act.getIntent().getBooleanExtra("slidein", false))
			act.overridePendingTransition(R.anim.slideinright, R.anim.slideoutleft);
	}

	public static void activityExited(Activity act) {
		// Always the backward slide, whatever way the screen was opened.
		act.overridePendingTransition(R.anim.slideinleft, R.anim.slideoutright);
	}
}
