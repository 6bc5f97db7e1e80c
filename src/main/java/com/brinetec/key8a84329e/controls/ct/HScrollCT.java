/*
 * Shows a horizontally scrolling row of controls inside an inflated scroll view whose inner
 * container holds the items. Without a data source, the configured children are laid out once.
 * With one, a loading view is shown, and when the list arrives the container is rebuilt with one
 * control per item, each cloned from the first configured child. Both paths use setupChildItem for
 * sizing and gravity, and the lifecycle callbacks reach only the static children.
 */
package com.brinetec.key8a84329e.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.controls.MMDHorizontalScrollView;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.DataSourceMng;
import com.brinetec.key8a84329e.model.UIHelper;

public class HScrollCT extends ContainerCT implements DataSourceMng.DataSourceReceiver {
    protected Configuration.FreeLayoutState.HScrollControl cControl;
    /**
     * Fetch parameters passed to fetchSource; its ITEM_COUNT also caps how many received items are
     * rendered.
     */
    DataSourceMng.DataSourceFetch dsFetch;
    protected DataSourceMng dsm = null;
    protected boolean dataSourceMode;
    
    public HScrollCT( Context context, Configuration.FreeLayoutState.Control control ) {
        super( context, control );
        this.cControl = (Configuration.FreeLayoutState.HScrollControl)control;
        this.dsFetch = new DataSourceMng.DataSourceFetch();
    }

    @Override
    public void initLayout(final ViewGroup parent, Bundle savedInstanceState) {
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = vi.inflate(R.layout.cthscroll, parent, false);

        MMDHorizontalScrollView vsView = (MMDHorizontalScrollView)view;
        vsView.setControl(this);
        vsView.setBackgroundColor(control.bgColor, control.bgColorTransparency);
        vsView.setBorder(control.borderColor, control.borderSize);

        // Items go into this inner container, not into the scroll view itself;
        // handleDataSourceReceived looks it up again by the same id.
        LinearLayout hbar = (LinearLayout)view.findViewById(R.id.container);
        hbar.setBaselineAligned(false);
        
        
        // Only a non-null value that is neither "null" nor empty turns on data-source mode.
        if( cControl.datasource != null && !cControl.datasource.equals("null") && !cControl.datasource.equals("") ) {
        	dataSourceMode = true;
        }
        else {
        	dataSourceMode = false;
        }
        
        if( dataSourceMode ) {
			// The loading view stays in the container until handleDataSourceReceived clears it
			// with removeAllViews.
			View lv = vi.inflate(R.layout.loading, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER;
			lv.setLayoutParams(lp);
			hbar.addView(lv);
        	
        	dsm = new DataSourceMng(this, context);
        	dsm.setDataSource(cControl.datasource);
        	dsm.fetchSource(dsFetch, true);
        }
        else {
        	for( int i =0; i<children.size(); i++ ) {
                children.get(i).initLayout( (ViewGroup)view, savedInstanceState );
                View child = children.get(i).getView();
                setupChildItem(children.get(i), child, hbar);
                
            }
        }

        UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom );
        if(cControl.childrenPosition == 0 ) hbar.setGravity(Gravity.LEFT);
        else if( cControl.childrenPosition == 1 ) hbar.setGravity( Gravity.CENTER );
        else hbar.setGravity( Gravity.RIGHT );

        
    }
    
	/**
	 * Adds a laid-out child to the container at wrap-content size. Its weight is 0 for
	 * accurateSize, or 1 so it shares spare width, and its vertical gravity comes from position (0
	 * TOP, 1 CENTER, else BOTTOM). A null view is ignored.
	 */
	private void setupChildItem(ControlCT ct, View child, ViewGroup container) {
    	if( child != null ) {
    		
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if( ct.control.accurateSize ) {
                lp.weight = 0.0f;
            }
            else {
                lp.weight = 1.0f;
            }
            if( ct.control.position == 0 ) 
                lp.gravity = Gravity.TOP;
            else if( ct.control.position == 1 ) 
                lp.gravity = Gravity.CENTER;
            else 
                lp.gravity = Gravity.BOTTOM;
            UIHelper.setMarginsDp(lp, view, ct.control.margin.left, ct.control.margin.top, ct.control.margin.right, ct.control.margin.bottom);
            child.setLayoutParams(lp);
            
            container.addView(child);
    	}
    }
    
    @Override
    public void onStart() {
        // In data-source mode the rendered controls are created in handleDataSourceReceived and
        // never put into children, so each lifecycle call returns at once instead of walking the
        // static list.
        if(dataSourceMode) return;
        
        for( int i =0; i<children.size(); i++ ) {
            if( children.get(i).getView() != null ) children.get(i).onStart();
        }
    }

    @Override
    public void onStop() {
        if(dataSourceMode) return;
    	
    	for( int i =0; i<children.size(); i++ ) {
            if( children.get(i).getView() != null ) children.get(i).onStop();
        }
    }

    @Override
    public void onPause() {
        if(dataSourceMode) return;
    	
        for( int i =0; i<children.size(); i++ ) {
            if( children.get(i).getView() != null ) children.get(i).onPause();
        }
    }

    @Override
    public void onResume() {
        if(dataSourceMode) return;
    	
    	for( int i =0; i<children.size(); i++ ) {
            if( children.get(i).getView() != null ) children.get(i).onResume();
        }
    }


	@Override
	public void handleDataSourceReceived(DataSourceMng.DataSourceList ds) {
		// Without a template child nothing can be rendered, so the delivery is dropped with a
		// warning and the loading view stays.
		if( cControl.children.size() == 0 ) {
			Log.w("BrineTec", "No child found at index 0 to be used as a template for dynamic content");
			return;
		}
		
		LinearLayout hbar = (LinearLayout)view.findViewById(R.id.container);
		// Removing every view clears the loading placeholder and any items from an earlier
		// delivery, so each delivery replaces the row rather than adding to it.
		hbar.removeAllViews();
		
		// get total number of items, but it can't be higher than ITEM_COUNT
		int nrOfItems = ds.items.size();
		// For example, 30 received items with an ITEM_COUNT of 10 render only the first 10; no
		// further fetch is requested here.
		if( nrOfItems > dsFetch.ITEM_COUNT ) nrOfItems = dsFetch.ITEM_COUNT;
		
		for( int i=0; i<nrOfItems; i++ ) {
			// instantiate control for current item using the first child in the children list as template
			ControlCT childControl = cControl.children.get(0).makeCT(context);
			
			// setup parent-child connection
			childControl.parentCT = this;
			
			// provide the current item to the control
			childControl.setDataSourceItem(ds.items.get(i));
			
			// instantiate control
			childControl.initLayout(hbar, null);
			View childItem = childControl.getView();
			
			// setup child item
			setupChildItem(childControl, childItem, hbar);
		}
		
	}
}
