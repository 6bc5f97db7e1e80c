/*
 * Frame layout that hands its sizing, background image preparation and background drawing to an
 * MMDDecoration built on itself.
 */
package com.brinetec.key8a84329e.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brinetec.key8a84329e.controls.ct.ControlCT;

/**
 * Make Me Droid FrameLayout: sized by its control, with a background colour, image and border.
 */
public class MMDFrameLayout extends FrameLayout {
	/**
	 * Bound to this view; setControl later supplies the control whose width and height drive
	 * measureSpec.
	 */
	protected final MMDDecoration decoration = new MMDDecoration(this);

	public MMDFrameLayout(Context context) {
		super(context);
	}

	public MMDFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setControl(ControlCT ct) {
		decoration.ct = ct;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The image is scaled to the exact view size, so it is prepared only once both sides are
		// non-zero.
		if (w != 0 && h != 0)
			decoration.prepareBackgroundImage();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each spec becomes an exact size when the control sets one: 50 percent of a 1080 px
		// screen width gives 540, limited by resolveSize to what the parent allows. A size of 0
		// keeps the parent's spec.
		super.onMeasure(decoration.measureSpec(widthMeasureSpec, true), decoration.measureSpec(heightMeasureSpec, false));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// onDraw runs only after a decoration setter has called setWillNotDraw(false), and the
		// decoration is drawn before the content so it sits underneath.
		decoration.draw(canvas);
		super.onDraw(canvas);
	}

	public void setBackgroundImage(String fileName) {
		decoration.setBackgroundImage(fileName);
	}

	public void setBackgroundColor(String colorAsHexString, int transparency) {
		decoration.setBackgroundColor(colorAsHexString, transparency);
	}

	public void setBorder(String hexColor, int sizeInDp) {
		decoration.setBorder(hexColor, sizeInDp);
	}
}
