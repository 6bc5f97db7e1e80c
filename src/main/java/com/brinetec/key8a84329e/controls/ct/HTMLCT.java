/*
 * Renders either configured HTML or a page address in a compound web view styled from the
 * control's settings, replacing data-source keywords in either before loading. When the control is
 * recreated, initLayout restores the web view's saved state instead of reloading, which pairs with
 * onSaveInstanceState.
 */
package com.brinetec.key8a84329e.controls.ct;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;

import com.brinetec.key8a84329e.controls.MMDCompoundWebView;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.DataSourceMng;
import com.brinetec.key8a84329e.model.UIHelper;

public class HTMLCT extends ControlCT {
    protected String text = "";
    MMDCompoundWebView htmlView = null;
    
    public HTMLCT(Context ctx, Configuration.FreeLayoutState.Control control) {
        super(ctx, control);
    }

    @Override
    public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
        view = new MMDCompoundWebView(context);
        htmlView = (MMDCompoundWebView)view;
        
        Configuration.FreeLayoutState.HTMLControl tc = (Configuration.FreeLayoutState.HTMLControl)control; 
        htmlView.setControl(this);
        htmlView.setUseZoom(false);
        // The web view is made transparent so the background colour set on the wrapper shows
        // through.
        htmlView.webView().setBackgroundColor(Color.TRANSPARENT);
        htmlView.setBackgroundColor(control.bgColor, control.bgColorTransparency);
        htmlView.setBorder(control.borderColor, control.borderSize);
        
        DataSourceMng.DataSourceItem dsi = DataSourceMng.getDataSourceItemForControl(this);
        
        // A fresh start loads content; with a saved bundle, the previous page state is restored
        // instead.
        if( savedInstanceState == null ) {
	        if( !tc.url.equals("") && !tc.url.equals("http://") ) {
	            String modifiedText = tc.url;
	            if( dsi != null ) { 
	            	modifiedText = dsi.replaceTextKeywords(context, modifiedText);
	            }
	            
	            htmlView.webView().loadUrl( modifiedText );
	        }
	        else {
	            String modifiedText = tc.text;
	            if( dsi != null ) { 
	            	modifiedText = dsi.replaceTextKeywords(context, modifiedText);
	            }
	            // With a null base URL and the text/html, utf-8 arguments, the string itself is
	            // loaded as the page.
	            htmlView.webView().loadDataWithBaseURL(null, modifiedText, "text/html", "utf-8", null);
	        }
        }
        else {
        	htmlView.webView().restoreState(savedInstanceState);
        }

        UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom );
    }

    @Override
    public boolean backKeyPressed() {
        // The back key is consumed (true) only when the web view's custom view was showing and has
        // been hidden; otherwise it is left to other handlers.
        if( htmlView.isCustomViewVisible() ) {
          htmlView.hideCustomView();
          return true;
        }
        
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	if( htmlView != null && htmlView.webView() != null ) htmlView.webView().saveState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
