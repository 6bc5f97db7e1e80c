/*
 * Stand-in for the SlideHolder widget library (not served). Written from its callers: a frame whose
 * first child is the menu and second the content; open() shows the menu beside the content pushed
 * aside, close() hides it.
 */
package com.agimind.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlideHolder extends FrameLayout {
	private boolean opened = false;

	public SlideHolder(Context context) {
		super(context);
	}

	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (indexOfChild(child) == 0)
			child.setVisibility(GONE);
	}

	public boolean open() {
		if (opened || getChildCount() < 2)
			return false;
		View menu = getChildAt(0);
		menu.setVisibility(VISIBLE);
		getChildAt(1).setTranslationX(getWidth() * 3 / 4);
		menu.getLayoutParams().width = getWidth() * 3 / 4;
		menu.requestLayout();
		opened = true;
		return true;
	}

	public boolean close() {
		if (!opened)
			return false;
		getChildAt(0).setVisibility(GONE);
		getChildAt(1).setTranslationX(0);
		opened = false;
		return true;
	}

	public boolean isOpened() {
		return opened;
	}
}
