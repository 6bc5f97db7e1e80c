package com.brinetec.key8a84329e.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.brinetec.key8a84329e.controls.ct.ControlCT;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.ControlHelper;
import com.brinetec.key8a84329e.model.CustomizationHelper;
import com.brinetec.key8a84329e.model.Utils;

/**
 * Make Me Droid specific description of a relative layout.
 * Relative layouts can be filled with a background image and/or 
 * a background color.
 */
public class MMDRelativeLayout extends RelativeLayout {

	protected ControlCT ct = null;
	protected Bitmap bgImgBitmap = null;
	protected String bgimg = "";
	protected String bgpicture = "";		// By default, no background picture.
	
	protected Paint bgColorPaint = null;
	protected Paint borderColorPaint = null;

	public MMDRelativeLayout(Context context) {
		super(context);
	}
	
	public MMDRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Sets the control whose size settings drive the measurement of this layout.
	 * 
	 * @param ct Control for this relative layout.
	 */
	public void setControl(ControlCT ct){
		this.ct = ct;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A zero size is skipped, because the scaled bitmap needs nonzero dimensions.
		// Customization is reapplied after each real resize.
		if(w != 0 && h != 0){
			prepareBackgroundImage();
			CustomizationHelper.applyCustomization(this);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Without a control, the layout measures like a plain RelativeLayout.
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
					// Percent is taken against the screen width, e.g. 50 on 720 px gives 360 px.
					// The context must be an Activity.
					ms_width = ct.control.width
							* Utils.getScreenWidth((Activity) getContext())
							/ 100;
				} else {
					ms_width = Utils.convertDpToPx(getContext(),
							ct.control.width);
				}
				// resolveSize keeps the value within the parent's limit, and the result is forced
				// to EXACTLY.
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

			super.onMeasure(msw, msh);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int oneDpPixel = Utils.convertDpToPx(getContext(), 1);
		// Ensure the background image is drawn over the background color
		// if both are set.
		if (bgColorPaint != null) {
			// Unlike the linear layout, the fill covers the full width and height.
			canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), bgColorPaint);
		}
		
		if (bgImgBitmap != null) {
			canvas.drawBitmap(bgImgBitmap, 0, 0, null);
		}
		if (borderColorPaint != null) {
			// The frame is inset by half a dp so the stroke stays inside the bounds.
			canvas.drawRect(new Rect(oneDpPixel / 2, oneDpPixel / 2, getWidth() - oneDpPixel / 2, getHeight() - oneDpPixel / 2 ), borderColorPaint);
		}
		
		super.onDraw(canvas);
	}
	
	/**
	 * Sets the source path of a background image.
	 * 
	 * This source path is used by the control to paint the background image
	 * using the Utils.getBitmapFromPath method.
	 * 
	 * @param fileName The source path of the background image to be set.
	 */
	public void setBackgroundImage(String fileName){
		if(fileName == null || fileName.equals(""))
		{
			this.bgimg = "";
			if(bgImgBitmap != null)
			{
				bgImgBitmap.recycle();
				bgImgBitmap = null;
	
				if(getBackground() != null)
				{
					getBackground().setCallback(null);
				}
			}
		}else{
			this.bgimg = fileName;
			prepareBackgroundImage();
			setWillNotDraw(false);
		}
	}

	/**
	 * Prepares the background image that will be drawn inside this layout. 
	 */
	protected void prepareBackgroundImage(){
		// The old scaled bitmap is recycled first, so at most one is held.
		if(bgImgBitmap != null){
			bgImgBitmap.recycle();
			bgImgBitmap = null;
		}
		
		// Loading waits for a nonzero size. onSizeChanged calls this again once layout gives one.
		if(!bgimg.equals("") && getWidth() != 0 && getHeight() != 0){
			// The image is loaded through Utils.getBitmapFromPath, which requires an Activity
			// context.
			Bitmap unscaledBitmap = Utils.getBitmapFromPath((Activity)this.getContext(), bgimg);
			
			if(unscaledBitmap == null){
				bgImgBitmap = null;
				Log.e("BrineTec", "Unable to prepare specific background image.");
			}else{
				// Scale the image to the layout size.
				bgImgBitmap = Bitmap.createScaledBitmap(unscaledBitmap, getWidth(), getHeight(), false);
				// Scaling to the same size gives the same bitmap back, which is then the one kept.
				if (bgImgBitmap != unscaledBitmap) unscaledBitmap.recycle();
			}
		}
	}
	
	/**
	 * Sets the background color for this relative layout control.
	 * The background image, if any, is drawn over this color.
	 * 
	 * @param colorAsHexString The hex string representing the color that will be used for filling this relative layout.
	 * @param transparency Transparency of the color; 0 leaves the background unchanged.
	 */
	public void setBackgroundColor(String colorAsHexString, int transparency){
		// A transparency of 0 is ignored and keeps any earlier paint.
		if(transparency != 0){
			this.bgColorPaint = ControlHelper.getBackgroundColorPaint(colorAsHexString, transparency);
			setWillNotDraw(false);
		}
	}

	/**
	 * Sets the border color to be used (actually is the color of a line surrounding
	 * the control).
	 * 
	 * Sets to 0 layout border if you do not want to draw a border.
	 * 
	 * @param hexColor color of the border.
	 * @param sizeInDp border size in Dp.
	 */
	public void setBorder(String hexColor, int sizeInDp){
		// A size of 0 is ignored and keeps any earlier border paint.
		if(sizeInDp != 0){
			this.borderColorPaint = ControlHelper.getBorderColorPaint(getContext(), hexColor, sizeInDp);
			setWillNotDraw(false);
		}
	}
	
	/**
	 * Sets the background picture for this relative layout.
	 *
	 * @param path Path to the file to be used as background image for this layout.
	 */
	public void setBackgroundPicture(String path){
		bgpicture = path;
	}
	
	/**
	 * Returns the background picture for this relative layout.
	 * 
	 * @return Path to the file to be used as background image for this layout.
	 */
	public String getBackgroundPicture(){
		return bgpicture;
	}
}
