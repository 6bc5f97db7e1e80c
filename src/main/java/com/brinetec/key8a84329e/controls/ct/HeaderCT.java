/*
 * Builds a header bar from an inflated layout. It holds a title or header image in the middle and
 * optional left and right icons that navigate through the application's state machine when tapped.
 * The icon size and the bar height both come from the configured top-bar height, so headers follow
 * the global customization.
 */
package com.brinetec.key8a84329e.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.CustomizationHelper;
import com.brinetec.key8a84329e.model.DataSourceMng;
import com.brinetec.key8a84329e.model.GlobalState;
import com.brinetec.key8a84329e.model.StateMachine;
import com.brinetec.key8a84329e.model.UIHelper;
import com.brinetec.key8a84329e.model.Utils;

public class HeaderCT extends ControlCT {
    Configuration.FreeLayoutState.HeaderControl hcc; 
    
    public HeaderCT(Context ctx, Configuration.FreeLayoutState.Control control) {
        super(ctx, control);
    }

    @Override
    public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = vi.inflate(R.layout.ctheader, parent, false);
        hcc = (Configuration.FreeLayoutState.HeaderControl)control; 
        
        TextView title = (TextView)view.findViewById(R.id.headertext);
        // An empty headerimg means text mode: the title is shown, with data-source keywords
        // replaced when this control is bound to an item. Otherwise the title is hidden and the
        // image is shown in its place.
        if( hcc.headerimg.equals("") ) {
        	DataSourceMng.DataSourceItem dsi = DataSourceMng.getDataSourceItemForControl(this);
            String modifiedText = hcc.title;
            if( dsi != null ) { 
            	modifiedText = dsi.replaceTextKeywords(context, modifiedText);
            }
            title.setText(modifiedText);
        }
        else {
            ImageView headerimg = (ImageView)view.findViewById(R.id.headerimg);
            title.setVisibility(View.GONE);
            headerimg.setVisibility(View.VISIBLE);
            Utils.setConfigIconToImage( context, hcc.headerimg, headerimg, false );
        }
        
        final GlobalState gs = Utils.getApplication(context);
        if( !hcc.leftimg.equals("") ) {
            ImageView leftimg = (ImageView)view.findViewById(R.id.leftimg);
            leftimg.setVisibility(View.VISIBLE);
            // The icon is made square, each side equal to the top-bar height converted from dp to
            // pixels; for example, a height of 48 gives a 48 dp square.
            ViewGroup.LayoutParams lp = leftimg.getLayoutParams();
            lp.width = Utils.convertDpToPx(context, gs.getConfiguration().customization.topBar.height);
            lp.height = lp.width;
            leftimg.setLayoutParams(lp);
            Utils.setConfigIconToImage(context, hcc.leftimg, leftimg, false);
            // A click handler is attached only when a target is configured; an icon without one is
            // shown but does nothing on tap.
            if( !hcc.leftclick.equals("") ) {
            	leftimg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Browses to the configured target from the control-capable state found
                        // for this context, passing this control's own state.
                        gs.getStateMachine().browse(context, hcc.leftclick, UIHelper.getControlCapableStateFromContext(context), null, control.state);
                    }
                });
            }
        }
        if( !hcc.rightimg.equals("") ) {
            ImageView rightimg = (ImageView)view.findViewById(R.id.rightimg);
            rightimg.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = rightimg.getLayoutParams();
            lp.width = Utils.convertDpToPx(context, gs.getConfiguration().customization.topBar.height);
            lp.height = lp.width;
            rightimg.setLayoutParams(lp);
            Utils.setConfigIconToImage(context, hcc.rightimg, rightimg, false);
            if( !hcc.rightclick.equals("") ) {
            	rightimg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The context is cast directly to ControlCapableState, so it must
                        // implement that interface or the tap throws ClassCastException.
                        gs.getStateMachine().browse(context, hcc.rightclick, (StateMachine.ControlCapableState)context, null, control.state);
                    }
                });
            }
        }
        Configuration config = Utils.getApplication(context).getConfiguration();
        // The header's height is set last, from the same top-bar height used for the icons.
        CustomizationHelper.setHeaderHeight(view, config.customization.topBar.height);
    }
}
