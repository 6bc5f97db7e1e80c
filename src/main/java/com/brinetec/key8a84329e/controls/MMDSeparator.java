/*
 * Sizes and draws a separator line. Drawing and the background color go to a shared MMDDecoration,
 * which also holds the control given by setControl, while onMeasure picks the thin side from the
 * parent's orientation. Until setControl runs, measuring uses 1 dp.
 */
package com.brinetec.key8a84329e.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import com.brinetec.key8a84329e.controls.ct.ControlCT;
import com.brinetec.key8a84329e.model.Utils;

/**
 * A line across its parent: horizontal in a vertical layout, vertical otherwise, as thick as the
 * control's border (1 dp at least) unless the control gives its size.
 */
public class MMDSeparator extends View {
	protected final MMDDecoration decoration = new MMDDecoration(this);

	public MMDSeparator(Context context) {
		super(context);
	}

	public void setControl(ControlCT ct) {
		decoration.ct = ct;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// No control yet, or a border of 0, both give 1 dp; a border of 3 gives 3 dp, converted to
		// pixels.
		int thickness = Utils.convertDpToPx(getContext(), Math.max(1, decoration.ct == null ? 1 : decoration.ct.control.borderSize));
		boolean horizontal = getParent() instanceof LinearLayout && ((LinearLayout) getParent()).getOrientation() == LinearLayout.VERTICAL;
		int w = decoration.measureSpec(widthMeasureSpec, true);
		int h = decoration.measureSpec(heightMeasureSpec, false);
		// A side keeps its spec size when the decoration returned a different spec or when it is
		// the long side; otherwise it takes the thickness. For example, in a vertical LinearLayout
		// with unchanged specs, the width follows its spec and the height is the thickness.
		setMeasuredDimension(
				w != widthMeasureSpec || horizontal ? MeasureSpec.getSize(w) : thickness,
				h != heightMeasureSpec || !horizontal ? MeasureSpec.getSize(h) : thickness);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		decoration.draw(canvas);
	}

	public void setBackgroundColor(String colorAsHexString, int transparency) {
		decoration.setBackgroundColor(colorAsHexString, transparency);
	}
}
