/*
 * Wraps the first child of its container configuration in a LinearLayout with a black background,
 * where the child fills the area minus its margins.
 */
package com.brinetec.key8a84329e.controls.ct;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brinetec.key8a84329e.model.Configuration.FreeLayoutState;
import com.brinetec.key8a84329e.model.UIHelper;

public class SlideMenuCT extends ContainerCT {
	protected FreeLayoutState.Container container;
	
	public SlideMenuCT(Context context, FreeLayoutState.Control cControl) {
		super(context, cControl);
		
		container = (FreeLayoutState.Container)cControl;
	}
	
	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		view = new LinearLayout(context);
		// Black is fixed here. control.bgColor and the border settings are not applied to this
		// view.
		view.setBackgroundColor(Color.parseColor("#000000"));
		

        // Add first child, that I'll use as my main
        if (container.children.size() > 0) {
        	// Only the first child is laid out and added. Any later children are never initialised
        	// or shown.
        	children.get(0).initLayout((ViewGroup)view, savedInstanceState);
		
        	View main = children.get(0).getView();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
			);
			UIHelper.setMarginsDp(lp, view, children.get(0).control.margin.left, children.get(0).control.margin.top, children.get(0).control.margin.right, children.get(0).control.margin.bottom);
			main.setLayoutParams(lp);
        
			((LinearLayout)view).addView(main);
		}
       
        // Right padding is fixed at 1 instead of control.padding.right. The other three sides
        // follow the configuration.
        UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, 1, control.padding.bottom);
	}
}
