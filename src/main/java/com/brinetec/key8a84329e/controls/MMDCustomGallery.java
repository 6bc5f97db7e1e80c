/*
 * Frame layout that shows one adapter view at a time and rebuilds it through getView whenever the
 * position changes. Horizontal flings, moveNext, movePrevious and the timed auto scroll all go
 * through moveTo. moveTo wraps at the ends when the gallery is circular and otherwise stops there.
 * Touch events go to a gesture detector both when intercepted from children and when handled here.
 */
package com.brinetec.key8a84329e.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;

/**
 * Shows one item of its adapter at a time; arrows, swipes or the automatic scroll move to the
 * next or previous one.
 */
public class MMDCustomGallery extends MMDFrameLayout {
	private Adapter adapter;
	private int position = 0;
	private View itemView;
	private boolean circular = false;
	private int autoScrollPeriod = 0;
	private final GestureDetector swipes;
	/**
	 * Re-posts itself after each step with the current period; setAutoScroll removes any pending
	 * run before changing the period.
	 */
	private final Runnable autoScroll = new Runnable() {
		public void run() {
			// the automatic scroll starts again from the first item
			if (adapter != null && adapter.getCount() > 0)
				moveTo((position + 1) % adapter.getCount());
			postDelayed(this, autoScrollPeriod);
		}
	};

	public MMDCustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		swipes = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Mostly vertical flings are left to others. A leftward fling (negative x
				// velocity) shows the next item, and a rightward one the previous.
				if (Math.abs(velocityX) <= Math.abs(velocityY))
					return false;
				if (velocityX < 0)
					moveNext();
				else
					movePrevious();
				return true;
			}
		});
	}

	public void setIsGalleryCircular(boolean circular) {
		this.circular = circular;
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		position = 0;
		showItem();
	}

	/** Shows the items again after the adapter's count changed */
	public void notifyChangeInAdapter() {
		// Clamps to the new range: with count 3 and position 5 it becomes 2. With count 0 it
		// becomes 0, and showItem then shows nothing.
		position = Math.max(0, Math.min(position, adapter.getCount() - 1));
		showItem();
	}


	public void moveNext() {
		moveTo(position + 1);
	}

	public void movePrevious() {
		moveTo(position - 1);
	}

	private void moveTo(int newPosition) {
		int count = adapter == null ? 0 : adapter.getCount();
		if (count == 0)
			return;
		// Adding count first keeps the result non-negative: with count 4, moving back from 0 gives
		// (-1 + 4) % 4 = 3.
		if (circular)
			newPosition = (newPosition + count) % count;
		// Without wrapping, a move past either end or onto the current item does nothing.
		if (newPosition < 0 || newPosition >= count || newPosition == position)
			return;
		position = newPosition;
		showItem();
	}

	private void showItem() {
		if (itemView != null)
			removeView(itemView);
		// Each show asks the adapter for a fresh view, with no view to recycle, and inserts it at
		// index 0, below any other children.
		itemView = adapter != null && position < adapter.getCount() ? adapter.getView(position, null, this) : null;
		if (itemView != null)
			addView(itemView, 0);
	}

	/** Moves to the next item every periodMs; 0 stops it */
	public void setAutoScroll(int periodMs) {
		removeCallbacks(autoScroll);
		autoScrollPeriod = periodMs;
		// Zero or a negative value only cancels, and the first move comes one full period after
		// the call.
		if (periodMs > 0)
			postDelayed(autoScroll, periodMs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return swipes.onTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Claiming ACTION_DOWN makes the rest of the gesture arrive here, so the detector can see
		// a fling.
		return swipes.onTouchEvent(event) || event.getAction() == MotionEvent.ACTION_DOWN;
	}
}
