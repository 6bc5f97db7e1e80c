/*
 * Builds a vertical LinearLayout that lays out and appends each child control in list order. Each
 * child gets wrap-content params whose weight, horizontal gravity and margins come from that
 * child's settings. The container's childrenPosition aligns the whole group vertically. onStop
 * clears the background image and onStart sets it again from the control.
 */
package com.brinetec.key8a84329e.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brinetec.key8a84329e.controls.MMDLinearLayout;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.UIHelper;

/**
 * Class to build Vertical Box
 */
public class VBarCT  extends ContainerCT {

	/**
	 * The same control object cast to Container, kept to read childrenPosition.
	 */
	protected Configuration.FreeLayoutState.Container cControl;

	public VBarCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
		this.cControl = (Configuration.FreeLayoutState.Container) control; 
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		
		view = new MMDLinearLayout(this.context);
		MMDLinearLayout vView = (MMDLinearLayout) view;	
		vView.setControl(this);
		vView.setBaselineAligned(false);
		vView.setBackgroundImage(control.bgImg);
		vView.setBackgroundColor(control.bgColor,control.bgColorTransparency);
		vView.setBorder(control.borderColor, control.borderSize);
		
		for (int i = 0; i < this.children.size(); i++) {
			// The child must run initLayout before getView can return its view; a child that
			// produces no view is skipped entirely.
			this.children.get(i).initLayout((ViewGroup) this.view, savedInstanceState);
			View child = this.children.get(i).getView();
			
			if (child != null) {
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				// An accurateSize child keeps its measured height with weight 0, while the others
				// split any leftover height evenly; for example, two flexible children get half
				// each.
				if (this.children.get(i).control.accurateSize)
					lp.weight = 0;
				else 
					lp.weight = 1;
				
				// position 0 maps to left, 1 to center and any other value to right within the
				// column.
				if (this.children.get(i).control.position == 0)
					lp.gravity = Gravity.LEFT;
				else if (this.children.get(i).control.position == 1)
					lp.gravity = Gravity.CENTER;
				else
					lp.gravity = Gravity.RIGHT;
				
				// set margins
				UIHelper.setMarginsDp(lp, this.view, this.children.get(i).control.margin.left, 
						this.children.get(i).control.margin.top, this.children.get(i).control.margin.right, 
						this.children.get(i).control.margin.bottom);	
				
				child.setLayoutParams(lp);
				vView.addView(child);
			}
		}
		
		vView.setOrientation(LinearLayout.VERTICAL);
		UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);		
	
		// childrenPosition 0 aligns to the top, 1 to the center and any other value to the bottom.
		if (this.cControl.childrenPosition == 0)
			vView.setGravity(Gravity.TOP);
		else if (this.cControl.childrenPosition == 1)
			vView.setGravity(Gravity.CENTER);
		else
			vView.setGravity(Gravity.BOTTOM);
	}

	@Override
	public void onStart() {
		super.onStart();
		MMDLinearLayout vView = (MMDLinearLayout) this.view;
		vView.setBackgroundImage(this.control.bgImg);
	}

	@Override
	public void onStop() {
		MMDLinearLayout vView = (MMDLinearLayout) this.view;
		// The image is cleared before the base onStop runs; onStart reapplies control.bgImg, so
		// the view shows it again after a restart.
		vView.setBackgroundImage(null);
		super.onStop();
	}	
}
