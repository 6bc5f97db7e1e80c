/*
 * Draws a separator line as an MMDSeparator view and applies the control's padding.
 */
package com.brinetec.key8a84329e.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.brinetec.key8a84329e.controls.MMDSeparator;
import com.brinetec.key8a84329e.model.Configuration.FreeLayoutState;
import com.brinetec.key8a84329e.model.UIHelper;

public class SeparatorCT extends ControlCT {
	protected MMDSeparator llview;
	/**
	 * The configuration must be a SeparatorControl, or the cast in the constructor throws.
	 */
	protected final FreeLayoutState.SeparatorControl separatorControl;
	
	public SeparatorCT(Context context, FreeLayoutState.Control cControl) {
		super(context, cControl);
		
		separatorControl = (FreeLayoutState.SeparatorControl)cControl;
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		view = new MMDSeparator(context);
		llview = (MMDSeparator)view;
		llview.setControl(this);
		// The fill uses borderColor, not bgColor, so the separator's colour is configured through
		// the border colour.
		llview.setBackgroundColor(control.borderColor, 100);

		UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);		
	}
}
