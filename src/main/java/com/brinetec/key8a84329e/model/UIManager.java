package com.brinetec.key8a84329e.model;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Views touched during the current gesture; when it ends they are told, so a view whose gesture
 * was taken over by another can reset itself.
 */
public class UIManager {
	public interface UIManagableView {
		void finalizeAfterGrabLost();
	}

	/**
	 * Static, so views from every screen share one list, used from the thread that delivers touch
	 * events.
	 */
	private static final List<UIManagableView> touchedViews = new ArrayList<UIManagableView>();

	public static void addTouchEventView(UIManagableView view) {
		touchedViews.add(view);
	}

	/**
	 * The super result is passed through unchanged. Listed views are told once when the gesture
	 * ends, then forgotten; a view added twice is told twice.
	 */
	public static boolean handlePrimaryTouchEvent(boolean superResult, MotionEvent event) {
		int action = event.getActionMasked();
		// Other actions, including a second finger lifting, leave the list as it is.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			for (UIManagableView view : touchedViews)
				view.finalizeAfterGrabLost();
			touchedViews.clear();
		}
		return superResult;
	}
}
