package com.brinetec.key8a84329e.controls;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.brinetec.key8a84329e.controls.ct.ControlCT;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.ControlHelper;
import com.brinetec.key8a84329e.model.Utils;

/**
 * What the MMD views built on Android containers share with MMDLinearLayout: the size of their
 * control, a background colour, image and border drawn behind the content.
 */
public class MMDDecoration {
	private final View view;
	/**
	 * Set by the views' setControl; null leaves measuring to the parent.
	 */
	ControlCT ct = null;
	private String bgimg = "";
	private Bitmap bgImgBitmap = null;
	private Paint bgColorPaint = null;
	private Paint borderColorPaint = null;

	public MMDDecoration(View view) {
		this.view = view;
	}

	/** @return the measure spec of the control's width or height, or the parent's when it is not set */
	public int measureSpec(int spec, boolean width) {
		int size = ct == null ? 0 : (width ? ct.control.width : ct.control.height);
		if (size == 0)
			return spec;
		int px;
		if (ct.control.sizeUnit == Configuration.FreeLayoutState.Control.SizeUnit.SIZE_UNIT_PERCENT) {
			Activity act = (Activity) view.getContext();
			// Multiplying before dividing keeps precision: 33 percent of 1080 px gives 35640 / 100
			// = 356 px.
			px = size * (width ? Utils.getScreenWidth(act) : Utils.getScreenHeight(act)) / 100;
		} else {
			px = Utils.convertDpToPx(view.getContext(), size);
		}
		return View.MeasureSpec.makeMeasureSpec(View.resolveSize(px, spec), View.MeasureSpec.EXACTLY);
	}

	/** Draws colour, image and border at the visible part of the view */
	public void draw(Canvas canvas) {
		// Offsetting by the scroll position keeps the decoration at the visible area while a
		// scroll view's content moves.
		int x = view.getScrollX(), y = view.getScrollY();
		int w = view.getWidth(), h = view.getHeight();
		int oneDpPixel = Utils.convertDpToPx(view.getContext(), 1);
		if (bgColorPaint != null)
			canvas.drawRect(new Rect(x, y, x + w - 1, y + h - 1), bgColorPaint);
		if (bgImgBitmap != null)
			canvas.drawBitmap(bgImgBitmap, x, y, null);
		// Inset by half a dp in pixels on each side, e.g. 1 px where one dp is 2 px.
		if (borderColorPaint != null)
			canvas.drawRect(new Rect(x + oneDpPixel / 2, y + oneDpPixel / 2, x + w - oneDpPixel / 2, y + h - oneDpPixel / 2), borderColorPaint);
	}

	public void setBackgroundImage(String fileName) {
		if (fileName == null || fileName.equals("")) {
			bgimg = "";
			if (bgImgBitmap != null) {
				bgImgBitmap.recycle();
				bgImgBitmap = null;
			}
		} else {
			bgimg = fileName;
			prepareBackgroundImage();
			// Containers skip onDraw by default; without this the decoration is never drawn.
			view.setWillNotDraw(false);
		}
	}

	/** Scales the background image to the view, once it has a size */
	public void prepareBackgroundImage() {
		// The scaled copy is owned here and recycled before being replaced or dropped.
		if (bgImgBitmap != null) {
			bgImgBitmap.recycle();
			bgImgBitmap = null;
		}
		// Without a size nothing is loaded; the views call this again from onSizeChanged.
		if (!bgimg.equals("") && view.getWidth() != 0 && view.getHeight() != 0) {
			Bitmap unscaled = Utils.getApplication(view.getContext()).getImageCache()
					.loadImageFromPath(Utils.getConfigFileFullPath(view.getContext(), bgimg));
			if (unscaled == null)
				Log.e("BrineTec", "Unable to prepare background image for control");
			else {
				bgImgBitmap = Bitmap.createScaledBitmap(unscaled, view.getWidth(), view.getHeight(), false);
				// Scaling to the same size gives the cached bitmap back; the view keeps a copy to recycle.
				if (bgImgBitmap == unscaled)
					bgImgBitmap = unscaled.copy(unscaled.getConfig(), false);
			}
		}
	}

	public void setBackgroundColor(String colorAsHexString, int transparency) {
		// Transparency 0 changes nothing, keeping any earlier paint.
		if (transparency != 0) {
			bgColorPaint = ControlHelper.getBackgroundColorPaint(colorAsHexString, transparency);
			view.setWillNotDraw(false);
		}
	}

	public void setBorder(String hexColor, int sizeInDp) {
		// Size 0 changes nothing, keeping any earlier border.
		if (sizeInDp != 0) {
			borderColorPaint = ControlHelper.getBorderColorPaint(view.getContext(), hexColor, sizeInDp);
			view.setWillNotDraw(false);
		}
	}
}
