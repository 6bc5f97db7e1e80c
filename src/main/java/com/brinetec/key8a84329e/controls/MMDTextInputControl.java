/*
 * Measures an EditText from an attached text-input configuration: the width comes from the
 * configured width (a percent of the screen width, or dp), is resolved against the parent's spec
 * and then forced exact. Multiline inputs get their configured height the same way, while
 * single-line inputs keep the height their text needs. Until setControl is called, EditText
 * measures as usual. A touch-down registers the view with UIManager.
 */
package com.brinetec.key8a84329e.controls;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.UIManager;
import com.brinetec.key8a84329e.model.Utils;

public class MMDTextInputControl extends EditText implements UIManager.UIManagableView {

	protected Configuration.FreeLayoutState.TextInputControl control = null;
	
	protected boolean focused = false;
	
	public MMDTextInputControl(Context context) {
		super(context);
	}
 
	public MMDTextInputControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setControl(Configuration.FreeLayoutState.TextInputControl inControl) {
		control = inControl;
	}
	
	/**
	 * Onmeasure with CT aimed weight resize
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	if (control == null)
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	else {
    		// Compute width first
    		int computedWidth = 0;
    		if (control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
    			// Percent example: width 50 on a 1080 px wide screen gives 540, which resolveSize
    			// then caps under AT_MOST or replaces under EXACTLY.
    			computedWidth = resolveSize(((control.width * Utils.getScreenWidth((Activity)getContext())) / 100), widthMeasureSpec);                		
    		} else
    			computedWidth = resolveSize(Utils.convertDpToPx(getContext(), control.width), widthMeasureSpec);
    		int forcedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(computedWidth, MeasureSpec.EXACTLY);
    		// Compute (only if forced) height 
            int forcedHeightMeasureSpec;
    		if (control.multiline) {
    			int computedHeight;
    			if (control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
    				computedHeight = resolveSize(((control.height * Utils.getScreenHeight((Activity)getContext())) / 100), heightMeasureSpec);                		
    			} else
    				computedHeight = resolveSize(Utils.convertDpToPx(getContext(), control.height), heightMeasureSpec);
	    		forcedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(computedHeight, MeasureSpec.EXACTLY);
    		} else {
    			// Take CT controlled width w/ no limit on height, get the required height 
	    		super.onMeasure(forcedWidthMeasureSpec, heightMeasureSpec);
	    		// Wrap-it
	    		int computedHeight;
	    		// A zero size, as UNSPECIFIED specs usually carry, is read as no limit, so the
	    		// measured height is kept unclamped.
	    		if (MeasureSpec.getSize(heightMeasureSpec) > 0) {
	    			computedHeight = Math.min(getMeasuredHeight(), MeasureSpec.getSize(heightMeasureSpec));
	    		} else
	    			computedHeight = getMeasuredHeight();
	    		forcedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(computedHeight, MeasureSpec.EXACTLY);
    		}
    		// This pass sets the final measured size from the two forced exact specs.
    		super.onMeasure(forcedWidthMeasureSpec, forcedHeightMeasureSpec);
    	}
    	
	}
	
	/**
	 * Handle to be notified about possible touch interactions
	 */
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		// Only ACTION_DOWN registers the view; every event still reaches EditText, so editing and
		// focus keep working.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			UIManager.addTouchEventView(this);
		}
		return super.onTouchEvent(event);

	}

	// UIManagableView
	
	@Override
	public void finalizeAfterGrabLost() {
		// Nothing to do
	}

}
