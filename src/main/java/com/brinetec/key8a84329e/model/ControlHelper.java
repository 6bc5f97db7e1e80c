/*
 * Builds Android Paint objects for drawing control backgrounds and borders from configured hex
 * colour strings. Any colour string the platform cannot parse falls back to black instead of
 * throwing.
 */
package com.brinetec.key8a84329e.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

public class ControlHelper {
	/** Fill paint of the colour, with an opacity of transparency percent */
	public static Paint getBackgroundColorPaint(String hexColor, int transparency) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(parseColor(hexColor));
		// Turns a percentage into a 0–255 alpha using integer division, so 50 gives 127 and 100
		// gives 255.
		paint.setAlpha(transparency * 255 / 100);
		return paint;
	}

	public static Paint getBorderColorPaint(Context context, String hexColor, int sizeInDp) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(parseColor(hexColor));
		paint.setStrokeWidth(Utils.convertDpToPx(context, sizeInDp));
		return paint;
	}

	private static int parseColor(String hexColor) {
		try {
			return Color.parseColor(hexColor);
		} catch (RuntimeException e) {
			return Color.BLACK;
		}
	}
}
