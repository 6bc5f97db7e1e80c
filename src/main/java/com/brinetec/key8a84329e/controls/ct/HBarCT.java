/*
 * Builds a horizontal bar: an MMDLinearLayout styled from the control's background, border and
 * padding, with each child control laid out into it in order and placed by its own weight and
 * vertical gravity. initLayout must run before onStart or onStop, which cast and use the view it
 * creates.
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

public class HBarCT extends ContainerCT {
    protected MMDLinearLayout llview;
    protected final Configuration.FreeLayoutState.HBarControl hbarControl;

    public HBarCT( Context context, Configuration.FreeLayoutState.Control control ) {
        super( context, control );
        this.hbarControl = (Configuration.FreeLayoutState.HBarControl)control;
    }

	@Override
    public void initLayout(final ViewGroup parent, Bundle savedInstanceState) {
        view = new MMDLinearLayout(context);
        llview = (MMDLinearLayout)view;
        llview.setControl(this);
        llview.setBackgroundImage(control.bgImg);
        llview.setBackgroundColor(control.bgColor, control.bgColorTransparency);
        llview.setBorder(control.borderColor, control.borderSize);

        LinearLayout hbar = (LinearLayout)view;
        
        // Baseline alignment is turned off so each child's top, center or bottom gravity, not its
        // text baseline, decides where it sits vertically.
        hbar.setBaselineAligned(false);
        
        for( int i =0; i<children.size(); i++ ) {
            // Each child lays itself out first; a child that yields no view is skipped and is not
            // added to the bar.
            children.get(i).initLayout( (ViewGroup)view, savedInstanceState );
            View child = children.get(i).getView();
            
            if( child != null ) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Children with accurateSize keep their wrapped width (weight 0); the rest get
                // weight 1 and share the leftover width equally, so two such children each take
                // half of it.
                if( children.get(i).control.accurateSize ) {
                    lp.weight = 0.0f;
                }
                else {
                    lp.weight = 1.0f;
                }
                // position 0 maps to TOP, 1 to CENTER, and any other value to BOTTOM.
                if( children.get(i).control.position == 0 ) 
                    lp.gravity = Gravity.TOP;
                else if( children.get(i).control.position == 1 ) 
                    lp.gravity = Gravity.CENTER;
                else 
                    lp.gravity = Gravity.BOTTOM;
                UIHelper.setMarginsDp(lp, view, children.get(i).control.margin.left, children.get(i).control.margin.top, children.get(i).control.margin.right, children.get(i).control.margin.bottom);
                child.setLayoutParams(lp);
                
                hbar.addView(child);
            }
            
        }
        
        UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom );
        // childrenPosition sets the bar's horizontal alignment the same way: 0 gives LEFT, 1 gives
        // CENTER and anything else gives RIGHT.
        if( hbarControl.childrenPosition == 0 ) hbar.setGravity( Gravity.LEFT );
        else if( hbarControl.childrenPosition == 1 ) hbar.setGravity( Gravity.CENTER );
        else hbar.setGravity(Gravity.RIGHT);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        MMDLinearLayout vView = (MMDLinearLayout)view;
        vView.setBackgroundImage(control.bgImg);
    }

    @Override
    public void onStop() {
        ((MMDLinearLayout)view).setBackgroundImage(null);
        super.onStop();
    }
}
