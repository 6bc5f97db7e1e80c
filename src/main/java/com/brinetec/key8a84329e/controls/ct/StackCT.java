/*
 * Stacks all children in one MMDFrameLayout, each filling the frame minus its margins and anchored
 * to the top. Later children therefore draw over earlier ones. The background image is set during
 * layout and again on each onStart, and it is removed on onStop.
 */
package com.brinetec.key8a84329e.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brinetec.key8a84329e.controls.MMDFrameLayout;
import com.brinetec.key8a84329e.model.Configuration.FreeLayoutState;
import com.brinetec.key8a84329e.model.UIHelper;

public class StackCT extends ContainerCT {
	protected MMDFrameLayout llview;
	protected final FreeLayoutState.StackControl sControl;
	
	public StackCT(Context context, FreeLayoutState.Control cControl) {
		super(context, cControl);
		
		// The configuration must be a StackControl, or this cast throws.
		sControl = (FreeLayoutState.StackControl)cControl;
	}
	
	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		view = new MMDFrameLayout(context);		

		llview = (MMDFrameLayout)view;
		
		llview.setControl(this);
		llview.setBackgroundImage(control.bgImg);
		llview.setBackgroundColor(control.bgColor, control.bgColorTransparency);
		llview.setBorder(control.borderColor, control.borderSize);
		
		for(int i=0; i<children.size(); i++) {
			// Each child is laid out with the frame as parent before its view is read. Children
			// whose view is null are skipped and add nothing.
			children.get(i).initLayout((ViewGroup)view, savedInstanceState);
			
			View child = children.get(i).getView();
			if (child != null) {
				FrameLayout.LayoutParams lp = new  FrameLayout.LayoutParams(
		        		FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
		        );        
		        UIHelper.setMarginsDp(lp, view, children.get(i).control.margin.left, children.get(i).control.margin.top, children.get(i).control.margin.right, children.get(i).control.margin.bottom);   
		        
				lp.gravity = Gravity.TOP;
				child.setLayoutParams(lp);
	
				llview.addView(child);
			}
		}   
		
        UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);
	}
	
	/** Background is only drawn while the control is started */	
	@Override
	public void onStart() {
		super.onStart();
		llview.setBackgroundImage(control.bgImg);
	}
	
	/**
	 * Clears the background image before super.onStop. onStart sets it again from control.bgImg.
	 */
	@Override
	public void onStop() {
		llview.setBackgroundImage(null);
		super.onStop();
	}	
}
