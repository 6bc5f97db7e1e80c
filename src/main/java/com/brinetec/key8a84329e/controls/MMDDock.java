package com.brinetec.key8a84329e.controls;

import android.content.Context;
import android.widget.LinearLayout;

import com.brinetec.key8a84329e.model.Configuration;

/** The bottom bar of a screen; the configuration gives it no item, so it stays empty */
public class MMDDock extends LinearLayout {
	public MMDDock(Context context, Configuration.State state) {
		super(context);
		// The state is not read; the bar only gets a horizontal orientation.
		setOrientation(HORIZONTAL);
	}
}
