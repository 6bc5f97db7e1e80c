package com.brinetec.key8a84329e.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.brinetec.key8a84329e.controls.ct.ControlCT;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.ControlHelper;
import com.brinetec.key8a84329e.model.CustomizationHelper;
import com.brinetec.key8a84329e.model.UIManager;
import com.brinetec.key8a84329e.model.Utils;

public class MMDTextView extends TextView implements UIManager.UIManagableView {

	protected ControlCT ct = null;
	
	protected boolean canCustomize = true;

	/**
	 * The background color paint to be used for the background
	 */
	protected Paint bgColorPaint = null;

	/**
	 * The border color paint to be used for the border
	 */
	protected Paint borderColorPaint = null;

	public MMDTextView(Context context) {
		super(context);
	}

	public MMDTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setControl(ControlCT inCT) {
		ct = inCT;
	}

	public void setCustomizable(boolean inCanCustomize) {
		canCustomize = inCanCustomize;
	}
	
	public boolean getCustomizable() {
		return canCustomize;
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		// Customization is applied again whenever the view gets a non-empty size.
		if (w != 0 && h != 0) {
			// Size changed, round up the usual customization stuff
			CustomizationHelper.applyCustomization(this);
		}
	}

	/**
	 * Onmeasure with CT aimed weight resize
	 */
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
    	if (ct == null)
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	else {
    		int forcedWidthMeasureSpec;
    		int forcedHeightMeasureSpec;
    		// A configured width or height of 0 passes the parent's spec through unchanged, so the
    		// view wraps its text normally on that axis.
    		if (ct.control.width == 0) {
    			forcedWidthMeasureSpec = widthMeasureSpec;
    		} else {
    			int computedWidth = 0;
        		if (ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
        			// Percent values come from the screen size: 25 on a 1920 px tall screen gives
        			// 480 px, then clamped by the parent spec.
        			computedWidth = resolveSize(((ct.control.width * Utils.getScreenWidth((Activity)getContext())) / 100), widthMeasureSpec);                		
        		} else
        			computedWidth = resolveSize(Utils.convertDpToPx(getContext(), ct.control.width), widthMeasureSpec);
        		forcedWidthMeasureSpec = MeasureSpec.makeMeasureSpec(computedWidth, MeasureSpec.EXACTLY);
    		}    		
    		if (ct.control.height == 0) {
    			forcedHeightMeasureSpec = heightMeasureSpec;
    		} else {
    			int computedHeight = 0;
        		if (ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
        			computedHeight = resolveSize(((ct.control.height * Utils.getScreenHeight((Activity)getContext())) / 100), heightMeasureSpec);                		
        		} else
        			computedHeight = resolveSize(Utils.convertDpToPx(getContext(), ct.control.height), heightMeasureSpec);
        		forcedHeightMeasureSpec = MeasureSpec.makeMeasureSpec(computedHeight, MeasureSpec.EXACTLY);
    		}    		
    		super.onMeasure(forcedWidthMeasureSpec, forcedHeightMeasureSpec);
    	}
    	
	}
	
	/**
	 * Actual background rendering
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		// Half of 1 dp insets the border rect so its stroke is not cut at the edges.
		int addMeasureBorderWidth = Utils.convertDpToPx(getContext(), 1);


		if (bgColorPaint != null) {
			Rect rect = new Rect(0, 0, getWidth(), getHeight());
			canvas.drawRect(rect, bgColorPaint);
		}
		if (borderColorPaint != null) {
			Rect rect = new Rect(addMeasureBorderWidth/2, addMeasureBorderWidth/2, getWidth() - addMeasureBorderWidth/2, getHeight() - addMeasureBorderWidth/2);
			canvas.drawRect(rect, borderColorPaint);
		}
		// Background and border are drawn before the text so the text stays on top.
		super.onDraw(canvas);
	}      

	/**
	 * Prepare the background color by consequently handling the alpha level (transparency)
	 * @param color
	 * @param transparency
	 */
	public void setBackgroundColor(String color, int transparency) {
		// Parse the color
		if (transparency != 0) {
			bgColorPaint = ControlHelper.getBackgroundColorPaint(color, transparency);	
			setWillNotDraw(false);
		}
	}

	/**
	 * 
	 * @param color
	 * @param width
	 */
	public void setBorder(String color, int width) {
		// Parse the color
		if (width != 0) {
			borderColorPaint = ControlHelper.getBorderColorPaint(getContext(), color, width);
			setWillNotDraw(false);
		}
	}

	/**
	 * Handle to be notified about possible touch interactions
	 */
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			UIManager.addTouchEventView(this);
		}
		// The base handler still runs for its own effects, but its result is dropped.
		super.onTouchEvent(event);
		
		/* 
		 * Will ALWAYS return "false" to simulate the parent not "consuming" touch events and DO ALWAYS give
		 * a chance to the view prepared to detect drag gestures.
		 */
		return false;

	}
	
	// UIManagableView
	
	@Override
	public void finalizeAfterGrabLost() {
		// Nothing to do
	}
}
