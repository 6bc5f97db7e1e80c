/*
 * Screen helpers for activities: setting the content view, with or without a slide menu taken from
 * the current state's configuration, and reaching that menu's holder again by its view id. It also
 * converts dp padding and margins to pixels. setupContentViewWithSlideMenu gives the holder the id
 * slideHolder, which is how it is found later, so hideSlideHolder does nothing on screens built
 * without a menu.
 */
package com.brinetec.key8a84329e.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.agimind.widget.SlideHolder;
import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.controls.ct.ControlCT;

public class UIHelper {
	/**
	 * Sets the screen's content: the main view alone, or within a slide holder when the state has a
	 * slide menu.
	 * @return the slide menu control, or null
	 */
	public static ControlCT setupContentViewWithSlideMenu(Activity act, View mainView, Bundle savedInstanceState) {
		Configuration config = Utils.getApplication(act).getConfiguration();
		// The state is looked up from the "stateid" extra of the intent that started the activity.
		Configuration.State state = config.getStateFromId(act, act.getIntent().getStringExtra("stateid"));
		Configuration.FreeLayoutState.SlideMenuControl menu = (state instanceof Configuration.ControlState) ? ((Configuration.ControlState) state).slideMenu : null;
		if (menu == null) {
			act.setContentView(mainView);
			return null;
		}
		// The menu control is laid out first with no parent. Its view then goes into the holder
		// before the main view, so the menu is the holder's first child.
		ControlCT menuCT = menu.makeCT(act);
		menuCT.initLayout(null, savedInstanceState);
		SlideHolder slideHolder = new SlideHolder(act);
		slideHolder.setId(R.id.slideHolder);
		slideHolder.addView(menuCT.getView());
		slideHolder.addView(mainView);
		act.setContentView(slideHolder);
		return menuCT;
	}

	public static SlideHolder getActivitySlideHolder(Activity act) {
		return (SlideHolder) act.findViewById(R.id.slideHolder);
	}

	public static void hideSlideHolder(Activity act) {
		SlideHolder slideHolder = getActivitySlideHolder(act);
		if (slideHolder != null && slideHolder.isOpened())
			slideHolder.close();
	}

	public static StateMachine.ControlCapableState getControlCapableStateFromContext(Context context) {
		// Null when the context does not implement ControlCapableState.
		return (context instanceof StateMachine.ControlCapableState) ? (StateMachine.ControlCapableState) context : null;
	}

	public static void setPaddingDp(View view, int left, int top, int right, int bottom) {
		Context c = view.getContext();
		view.setPadding(Utils.convertDpToPx(c, left), Utils.convertDpToPx(c, top), Utils.convertDpToPx(c, right), Utils.convertDpToPx(c, bottom));
	}

	public static void setMarginsDp(ViewGroup.MarginLayoutParams lp, View view, int left, int top, int right, int bottom) {
		Context c = view.getContext();
		lp.setMargins(Utils.convertDpToPx(c, left), Utils.convertDpToPx(c, top), Utils.convertDpToPx(c, right), Utils.convertDpToPx(c, bottom));
	}
}
