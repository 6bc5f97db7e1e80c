package com.brinetec.key8a84329e.model;

import android.view.View;
import android.view.ViewGroup;

import com.brinetec.key8a84329e.R;

/** Applies the configuration's customization (bar heights) to the screens' views */
public class CustomizationHelper {
	public static void setHeaderHeight(View header, int heightDp) {
		setHeight(header, heightDp);
	}

	public static void setFooterHeight(View footer, int heightDp) {
		setHeight(footer, heightDp);
	}

	private static void setHeight(View view, int heightDp) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null)
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		int height = Utils.convertDpToPx(view.getContext(), heightDp);
		// Params are set again only on a change, so an unchanged height causes no new layout pass.
		if (lp.height != height) {
			lp.height = height;
			view.setLayoutParams(lp);
		}
	}

	/** Header and bottom bar keep the configured heights whatever their layout says */
	public static void applyCustomization(View view) {
		// Only the header and the bottom bar are resized; any other view is left as it is.
		Configuration.Customization customization = Utils.getApplication(view.getContext()).getConfiguration().customization;
		if (view.getId() == R.id.stateheader)
			setHeaderHeight(view, customization.topBar.height);
		else if (view.getId() == R.id.bottombar)
			setFooterHeight(view, customization.bottomBar.height);
	}

	public static void onStart(View root) {
		// The customization holds no picture to reload.
	}

	public static void onStop(View root) {
		// The customization holds no picture to release.
	}
}
