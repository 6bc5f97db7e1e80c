package com.brinetec.key8a84329e.controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.brinetec.key8a84329e.controls.ct.ControlCT;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.ControlHelper;
import com.brinetec.key8a84329e.model.CustomizationHelper;
import com.brinetec.key8a84329e.model.GlobalState;
import com.brinetec.key8a84329e.model.Utils;

/**
 * Make Me Droid specific description of a linear layout.
 * Linear layouts can be filled with a background image and/or 
 * a background color.
 */
public class MMDLinearLayout extends LinearLayout {
	protected ControlCT ct = null;
	protected boolean drawBottomBorder = false;
	protected boolean drawTopBorder = false;
	protected String topBorderColor = null;
	protected String bottomBorderColor = null;
	protected Paint topBorderPaint = null;
	protected Paint bottomBorderPaint = null;
	/**
	 * An empty string means no image. It must not become null, because prepareBackgroundImage
	 * calls equals on it.
	 */
	protected String bgimg = "";
	protected String bgpicture = "";	// By default, no background picture.
	protected Bitmap bgImgBitmap = null;
	protected Paint bgColorPaint = null;
	protected Paint borderColorPaint = null;

	public MMDLinearLayout(Context context) {
		super(context);
	}
	
	public MMDLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Sets the control whose size settings drive the measurement of this layout.
	 * 
	 * @param ct Control for this linear layout.
	 */
	public void setControl(ControlCT ct){
		this.ct = ct;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		// A zero size is skipped, because scaling the bitmap needs nonzero dimensions.
		// Customization is reapplied after each real resize.
		if(w != 0 && h != 0){
			prepareBackgroundImage();
			CustomizationHelper.applyCustomization(this);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Without a control, the layout measures like a plain LinearLayout.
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
					// Percent is taken against the screen, e.g. 25 on a 1280 px tall screen gives
					// 320 px. The context must be an Activity.
					ms_width = ct.control.width
							* Utils.getScreenWidth((Activity) getContext())
							/ 100;
				} else {
					ms_width = Utils.convertDpToPx(getContext(),
							ct.control.width);
				}
				// resolveSize respects the parent's limit, and the result is then made EXACTLY.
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
	
	/**
	 * super is not called, so the selected state of this layout never changes.
	 */
	@Override
	public void setSelected(boolean select){
		// Selection state is ignored.
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int oneDpPixel = Utils.convertDpToPx(getContext(), 1);
		
		// Drawing order is color, then image, then frame, then children, with the top and bottom
		// lines drawn after super.onDraw.
		if (bgColorPaint != null) {
			canvas.drawRect(new Rect(0, 0, getWidth() - 1, getHeight() - 1), bgColorPaint);
		}
		
		if (bgImgBitmap != null) {
			canvas.drawBitmap(bgImgBitmap, 0, 0, null);
		}
		
		if (borderColorPaint != null) {
			// The frame is inset by half a dp on each side so the stroke stays inside the bounds.
			canvas.drawRect(new Rect(oneDpPixel / 2, oneDpPixel / 2, getWidth() - oneDpPixel / 2, getHeight() - oneDpPixel / 2 ), borderColorPaint);
		}
		
		super.onDraw(canvas);
		
		if (drawBottomBorder) {
			// The bottom line sits half a dp above the edge so the 1 dp stroke is not clipped.
			canvas.drawLine(0, getHeight() - oneDpPixel / 2, getWidth(), getHeight() - oneDpPixel / 2, bottomBorderPaint);
		}
		if (drawTopBorder) {
			canvas.drawLine(0, oneDpPixel / 2, getWidth(), oneDpPixel / 2, topBorderPaint);
		}
	}
	
	/**
	 * Sets the source path of a background image.
	 * 
	 * This path is resolved with the Utils.getConfigFileFullPath method and
	 * loaded with the GlobalState.getImageCache().loadImageFromPath method.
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
	 * Prepares the background image that will be drawn inside this linear layout. 
	 */
	protected void prepareBackgroundImage(){
		// Any previous scaled bitmap is recycled before a new one is made, so only one is held at
		// a time.
		if(bgImgBitmap != null){
			bgImgBitmap.recycle();
			bgImgBitmap = null;
		}
		
		// Before layout the width is 0, so loading waits until onSizeChanged calls this again.
		if(!bgimg.equals("") && getWidth() != 0 && getHeight() != 0){
			GlobalState gs = Utils.getApplication(getContext());
			String bgimgpath = Utils.getConfigFileFullPath(getContext(), bgimg);
			Bitmap unscaledBitmap = gs.getImageCache().loadImageFromPath(bgimgpath);
			
			if(unscaledBitmap == null){
				bgImgBitmap = null;
				Log.e("BrineTec", "Unable to prepare background image for control");
			}else{
				// Scale the image to the layout size.
				bgImgBitmap = Bitmap.createScaledBitmap(unscaledBitmap, getWidth(), getHeight(), false);
				// The image cache keeps the unscaled bitmap for its other users, and scaling to the
				// same size gives that very bitmap back: this view keeps a copy of its own to recycle.
				if (bgImgBitmap == unscaledBitmap) bgImgBitmap = unscaledBitmap.copy(unscaledBitmap.getConfig(), false);
			}
		}
	}
	
	/**
	 * Sets the background color for this linear layout control.
	 * The background image, if any, is drawn over this color.
	 * 
	 * @param colorAsHexString The hex string representing the color that will be used for filling this linear layout.
	 * @param transparency Transparency of the color; 0 leaves the background unchanged.
	 */
	public void setBackgroundColor(String colorAsHexString, int transparency){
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
		if(sizeInDp != 0){
			this.borderColorPaint = ControlHelper.getBorderColorPaint(getContext(), hexColor, sizeInDp);
			setWillNotDraw(false);
		}
	}
	
	/**
	 * Sets whether to draw or not the top border.
	 * NOTE this border is something specific from linear layouts, 
	 * not from regular layouts.
	 * 
	 * @param draw True to draw the top border, false otherwise.
	 * @param borderColorHexString In case the border must be drawn, which color to paint it.
	 */
	public void setDrawTopBorder(boolean draw, String borderColorHexString){
		this.drawTopBorder = draw;
		this.topBorderColor = borderColorHexString;
		// When draw is false, the old paint is left in place but not used by onDraw.
		if(drawTopBorder){
			setWillNotDraw(false);
			this.topBorderPaint = new Paint();
			try{
				// A color string that cannot be parsed falls back to black.
				topBorderPaint.setColor(Color.parseColor(topBorderColor));
			}catch(IllegalArgumentException e){
				topBorderPaint.setColor(Color.BLACK); //Default value
			}
			// The line is always 1 dp wide, whatever the frame size.
			topBorderPaint.setStrokeWidth(Utils.convertDpToPx(getContext(), 1));
			topBorderPaint.setDither(false);
			topBorderPaint.setStyle(Paint.Style.STROKE);
		}
	}
	
	/**
	 * Sets whether to draw or not the bottom border.
	 * NOTE this border is something specific from linear layouts, 
	 * not from regular layouts.
	 * 
	 * @param draw True to draw the bottom border, false otherwise.
	 * @param borderColorHexString In case the border must be drawn, which color to paint it.
	 */
	public void setDrawBottomBorder(boolean draw, String borderColorHexString){
		this.drawBottomBorder = draw;
		this.bottomBorderColor = borderColorHexString;
		if(drawBottomBorder){
			setWillNotDraw(false);
			this.bottomBorderPaint = new Paint();
			try{
				// A color string that cannot be parsed falls back to black.
				bottomBorderPaint.setColor(Color.parseColor(bottomBorderColor));
			}catch(IllegalArgumentException e){
				bottomBorderPaint.setColor(Color.BLACK); //Default value
			}
			bottomBorderPaint.setStrokeWidth(Utils.convertDpToPx(getContext(), 1));
			bottomBorderPaint.setDither(false);
			bottomBorderPaint.setStyle(Paint.Style.STROKE);
		}
	}
	
	/**
	 * Sets the background picture for this linear layout.
	 *
	 * @param path Path to the file to be used as background image for this layout.
	 */
	public void setBackgroundPicture(String path){
		bgpicture = path;
	}
	
	/**
	 * Returns the background picture for this linear layout.
	 * 
	 * @return Path to the file to be used as background image for this layout.
	 */
	public String getBackgroundPicture(){
		return bgpicture;
	}
}
