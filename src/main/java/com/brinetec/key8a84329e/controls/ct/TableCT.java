/*
 * Builds a grid from a two-level configuration: each child is a row container and each row's
 * children are cells. The grid size is the number of rows times the cell count of the first row.
 * Every cell's view is laid out and added to an MMDTableLayout in row order. A cell's layout
 * params come from the first control inside it: accurateSize sets the weight, and position plus
 * the cell's childrenPosition set the gravity.
 */
package com.brinetec.key8a84329e.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.brinetec.key8a84329e.controls.MMDTableLayout;
import com.brinetec.key8a84329e.model.Configuration.FreeLayoutState;
import com.brinetec.key8a84329e.model.UIHelper;

public class TableCT extends ContainerCT {
	
	public TableCT(Context context, FreeLayoutState.Control cControl) {
		super(context, cControl);
	}
	
	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
    	int rows = children.size();
    	int cols = 0;
    	if (rows > 0) {
    		// Columns come only from the first row. For example, three rows whose first row has
    		// four cells give MMDTableLayout(context, 4, 3); with no rows both values are 0.
    		cols = ((ContainerCT)children.get(0)).children.size();
    	}
    	
		view = new MMDTableLayout(context, cols, rows);
		((MMDTableLayout)view).setControl(this);
		((MMDTableLayout)view).setBackgroundImage(control.bgImg);
		((MMDTableLayout)view).setBackgroundColor(control.bgColor, control.bgColorTransparency);
		((MMDTableLayout)view).setBorder(control.borderColor, control.borderSize);

		for(int i=0; i<children.size(); i++) {
			// Every child must be a ContainerCT and every cell's configuration a Container, or the
			// casts throw.
			ContainerCT row = (ContainerCT)children.get(i);
			for(int j=0; j<row.children.size(); j++) {
				// Cells are laid out with the table as parent. The rows themselves never get an
				// initLayout call here.
				row.children.get(j).initLayout((ViewGroup)view, savedInstanceState);
				FreeLayoutState.Container cellContainer = (FreeLayoutState.Container)row.children.get(j).control;
				
				// Position the contained control inside its cell
				View child = row.children.get(j).getView();
				if (child != null) {
					MMDTableLayout.TableLayoutParams lp = new MMDTableLayout.TableLayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
	
					// A cell whose container is empty keeps WRAP_CONTENT params with default
					// weight and gravity and no margins.
					if (cellContainer.children.size() > 0) {
						// accurateSize true sets weight 0 and false sets weight 1. Vertical
						// gravity: position 0 is top, 1 is centre, anything else bottom.
						// Horizontal: childrenPosition 0 is left, 1 is centre, anything else
						// right. For example, position 1 with childrenPosition 2 gives
						// CENTER_VERTICAL | RIGHT.
						FreeLayoutState.Control cellChild = cellContainer.children.get(0);
						
						// "Fill width" control
						if (cellChild.accurateSize) 
							lp.weight = 0;
						else
							lp.weight = 1;
	
						// Child position (top/middle/bottom)
						if (cellChild.position == 0)
							lp.gravity = Gravity.TOP;
						else if (cellChild.position == 1)
							lp.gravity = Gravity.CENTER_VERTICAL;
						else
							lp.gravity = Gravity.BOTTOM;
						
						// Children position (start/middle/end)
						if (cellContainer.childrenPosition == 0)
							lp.gravity |= Gravity.LEFT;
						else if (cellContainer.childrenPosition == 1)
							lp.gravity |= Gravity.CENTER_HORIZONTAL;
						else
							lp.gravity |= Gravity.RIGHT;
						
						UIHelper.setMarginsDp(lp, child, cellChild.margin.left, cellChild.margin.top, cellChild.margin.right, cellChild.margin.bottom);
					}
					
					child.setLayoutParams(lp);
				} else {
					// A cell with no view gets an empty TextView, so each row still adds one view
					// per cell.
					child = new TextView(context);
				}
				((MMDTableLayout)view).addView(child);
			}
		}
		
		UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);
	}  
	
	/** Background is only drawn while the control is started */	
	@Override
	public void onStart() {
		super.onStart();
		((MMDTableLayout)view).setBackgroundImage(control.bgImg);
	}
	
	/**
	 * Clears the background image before super.onStop. onStart sets it again from control.bgImg.
	 */
	@Override
	public void onStop() {
		((MMDTableLayout)view).setBackgroundImage(null);
		super.onStop();
	}
}
