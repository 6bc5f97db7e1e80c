/*
 * An image view whose measured size comes from its attached control's width and height, given in
 * dp or as a percent of the screen, and which can paint a background fill, a border rectangle and
 * an outline around the shown picture. The setters build the paints and turn drawing on. onDraw
 * then paints the fill, the border, the image and finally the outline, in that order. Detaching
 * drops the drawables, and attaching again asks the control to restart when no picture is left. A
 * touch-down registers the view with UIManager.
 */
package com.brinetec.key8a84329e.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.brinetec.key8a84329e.controls.ct.ControlCT;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.ControlHelper;
import com.brinetec.key8a84329e.model.UIManager;
import com.brinetec.key8a84329e.model.Utils;

/**
 * Make Me Droid specific description of an image view.
 * It offers the possibility of drawing fading edges.
 */
public class MMDImageView extends ImageView implements UIManager.UIManagableView {
	/**
	 * Stroke width, in pixels and not dp, of the outline drawn around the picture.
	 */
	static final int fadingEdgeSize = 3;
	/**
	 * Control whose size settings drive onMeasure; while it is null, measurement is left entirely
	 * to ImageView.
	 */
	protected ControlCT ct = null;
	
	protected Bitmap fadingEdgesBitmap = null;
	/**
	 * Set to true only by setDrawFadingEdges; nothing here clears it.
	 */
	protected boolean drawFadingEdges = false;
	protected Paint fadingEdgesPaint = null;
	protected Paint bgColorPaint = null;
	protected Paint borderColorPaint = null;

	public MMDImageView(Context context) {
		super(context);
		init();
	}
	
	public MMDImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Both constructors call this, so the outline paint always exists before onDraw can use it.
	 */
	private void init(){
		this.fadingEdgesPaint = new Paint();
		this.fadingEdgesPaint.setColor(Color.parseColor("#55FFFFFF"));
		this.fadingEdgesPaint.setStrokeWidth(fadingEdgeSize);
		this.fadingEdgesPaint.setStyle(Paint.Style.STROKE);
	}
	
	public void setControl(ControlCT ct){
		this.ct = ct;
	}
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (ct == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {

			int msw = 0;
			int msh = 0;

			// A zero size keeps the measure spec given by the parent.
			if (ct.control.width == 0) {
				msw = widthMeasureSpec;
			} else {
				int ms_width = 0;
				if (ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
					ms_width = ct.control.width
							* Utils.getScreenWidth((Activity) getContext())
							/ 100;
				} else {
					ms_width = Utils.convertDpToPx(getContext(),
							ct.control.width);
				}
				// resolveSize caps the wanted size at an AT_MOST limit or replaces it with an
				// EXACTLY size from the parent, and the result is then forced to EXACTLY. For
				// example, a width of 50 percent on a 1080 px screen gives 540 px, and integer
				// division truncates any fraction.
				msw = MeasureSpec.makeMeasureSpec(
						resolveSize(ms_width, widthMeasureSpec),
						MeasureSpec.EXACTLY);
			}

			if (ct.control.height == 0) {
				msh = heightMeasureSpec;
			} else {
				int ms_height = 0;
				if (ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
					ms_height = ct.control.height
							* Utils.getScreenHeight((Activity) getContext())
							/ 100;
				} else {
					ms_height = Utils.convertDpToPx(getContext(),
							ct.control.height);
				}
				msh = MeasureSpec.makeMeasureSpec(
						resolveSize(ms_height, heightMeasureSpec),
						MeasureSpec.EXACTLY);
			}

			// An OutOfMemoryError while measuring leaves the view at zero size instead of ending
			// the app.
			try {
				super.onMeasure(msw, msh);
			} catch (java.lang.OutOfMemoryError outofmemory) {
				outofmemory.printStackTrace();
				setMeasuredDimension(0, 0);
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Release the drawables so the bitmaps can be garbage collected.
		setImageDrawable(null);
		setBackgroundDrawable(null);
		System.gc();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A view attached again after a detach has its picture set again by its control.
		if (getDrawable() == null && ct != null)
			ct.onStart();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int paddingLeft = this.getPaddingLeft();
		int paddingTop = this.getPaddingTop();
		int paddingRight = this.getPaddingRight();
		int paddingBottom = this.getPaddingBottom();
		int paddingW = this.getPaddingLeft() + this.getPaddingRight();
		int paddingH = this.getPaddingTop() + this.getPaddingBottom();

		int oneDpPixel = Utils.convertDpToPx(getContext(), 1);

		if (bgColorPaint != null) {
			// The fill ignores padding and is drawn before super.onDraw, so the image lands on top
			// of it.
			canvas.drawRect(new Rect(0, 0, getWidth() - 1, getHeight() - 1), bgColorPaint);
		}
		
		if (borderColorPaint != null) {
			// The rectangle is inset by half a dp, so a 3 px dp gives an inset of 1 px.
			canvas.drawRect(new Rect(oneDpPixel / 2, oneDpPixel / 2, getWidth() - 1 - oneDpPixel / 2, getHeight() - 1 - oneDpPixel / 2), borderColorPaint);
		}
		
		super.onDraw(canvas);

		// Draw fading edges
		if (drawFadingEdges && this.getDrawable() != null) {
			float picW = this.getDrawable().getIntrinsicWidth();
			float picH = this.getDrawable().getIntrinsicHeight();
			ScaleType scaletype = this.getScaleType();
			// The content area with padding removed, at origin 0,0; padding is added back when the
			// outline rectangle is placed.
			Rect realFadingEdgesRect = new Rect(0, 0, this.getWidth() - paddingW, this.getHeight() - paddingH);
			if (picW > 0 && picH > 0) {
				if (scaletype == ScaleType.CENTER_INSIDE || scaletype == ScaleType.FIT_CENTER) {
					float resultingPicWidth = 0; 
					float resultingPicHeight = 0;
					// The image might be scaled down given the containing rectangle.
					if (picW <= realFadingEdgesRect.width() && picH <= realFadingEdgesRect.height() && scaletype == ScaleType.CENTER_INSIDE) {
						resultingPicWidth = picW;
						resultingPicHeight = picH;
					} else {
						// The larger ratio decides which side is fixed. A 400x100 picture in a
						// 200x100 area gives ratios 2 and 1, so the width is fixed at 200, the
						// height becomes 50 and posY becomes 25.
						if (picW / realFadingEdgesRect.width() > picH / realFadingEdgesRect.height()) {
							// Painter width is fixed.
							resultingPicWidth = realFadingEdgesRect.width();
							resultingPicHeight = picH * resultingPicWidth / picW;
						} else {
							// Painter height is fixed.
							resultingPicHeight = realFadingEdgesRect.height();
							resultingPicWidth = picW * resultingPicHeight / picH; 
						}
					}
					float resultingPosX = (realFadingEdgesRect.width() - resultingPicWidth) / 2;
					float resultingPosY = (realFadingEdgesRect.height() - resultingPicHeight) / 2;
					Rect targetFadingEdgesRect = new Rect((int)(paddingLeft + resultingPosX), (int)(paddingTop + resultingPosY), (int)(paddingLeft + resultingPosX + resultingPicWidth), (int)(paddingTop + resultingPosY + resultingPicHeight));
					canvas.drawRect(targetFadingEdgesRect, fadingEdgesPaint);
				} else if (scaletype == ScaleType.FIT_XY) {
					// Center crop is not supported.
					Rect targetFadingEdgesRect = new Rect(paddingLeft, paddingTop, getWidth() - paddingRight, getHeight() - paddingBottom);
					canvas.drawRect(targetFadingEdgesRect, fadingEdgesPaint);
				}
			}
		}
	}
	
	public void setBackgroundColor(String hexColor, int transparency){
		// A transparency of 0 keeps any earlier paint, and setWillNotDraw(false) makes sure onDraw
		// runs.
		if(transparency != 0){
			this.bgColorPaint = ControlHelper.getBackgroundColorPaint(hexColor, transparency);
			setWillNotDraw(false);
		}
	}
	
	public void setBorder(String hexColor, int sizeInDp){
		if(sizeInDp != 0){
			this.borderColorPaint = ControlHelper.getBorderColorPaint(getContext(), hexColor, sizeInDp);
			setWillNotDraw(false);
		}
	}
	
	public void setDrawFadingEdges(){
		drawFadingEdges = true;
		setWillNotDraw(false);
	}
	
	@Override
	public void finalizeAfterGrabLost() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			// Register this view for touch tracking.
			UIManager.addTouchEventView(this);
		}
		super.onTouchEvent(event);
		// Returning false, even for ACTION_DOWN, means the view does not receive the rest of the
		// gesture; each new touch-down registers it again.
		return false;
	}

}
