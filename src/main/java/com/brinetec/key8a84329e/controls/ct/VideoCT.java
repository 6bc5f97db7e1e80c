/*
 * Shows a video by loading a URL into a web view wrapper, with zoom and error display turned off
 * and a transparent web background under the configured color and border. On a fresh build the URL
 * comes from the control settings, with keywords replaced from a data source item when one is
 * bound. On recreation the web view state saved by onSaveInstanceState is restored instead of
 * loading. The back key first closes a visible custom view, and release destroys the web view.
 */
package com.brinetec.key8a84329e.controls.ct;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.controls.MMDCompoundWebView;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.DataSourceMng;
import com.brinetec.key8a84329e.model.UIHelper;

/**
 * Class to build Video View
 */
public class VideoCT extends ControlCT {
		
	/**
	 * Assigned in initLayout; release and backKeyPressed dereference it, so they rely on
	 * initLayout having run.
	 */
	MMDCompoundWebView videoView = null;
	String videoURL = "";

	public VideoCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		LayoutInflater vi = (LayoutInflater) context	
													.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		view = vi.inflate(R.layout.ctvideo, parent, false);

		videoView = (MMDCompoundWebView) view;
		Configuration.FreeLayoutState.VideoControl vc = (Configuration.FreeLayoutState.VideoControl) this.control;		
		videoView.setControl(this);
		videoView.setUseZoom(false);
		videoView.webView().setBackgroundColor(Color.TRANSPARENT);		
		videoView.setBackgroundColor(control.bgColor,control.bgColorTransparency);
		videoView.setBorder(control.borderColor, control.borderSize);
		videoView.setShowErrors(false);

		// Only a fresh build loads the URL; when a bundle is present, the saved web view state is
		// restored and no load is issued.
		if (savedInstanceState == null) {

			// Process video url that may contain dynamic data
			DataSourceMng.DataSourceItem dsi = DataSourceMng.getDataSourceItemForControl(this);

			// dsi is null when no data source item applies to this control, and the configured URL
			// is then used unchanged.
			if (dsi != null)
				this.videoURL = dsi.replaceTextKeywords(context, vc.url);
			else 
				this.videoURL = vc.url;
			
			videoView.webView().loadUrl(videoURL);
			System.out.println("videoURL = " + videoURL);
		}
		else
			videoView.webView().restoreState(savedInstanceState);

		UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);
	}

	@Override
	public void release() {
		Log.v("BrineTec", "Destroying video control");		
		videoView.webView().destroy();		
	}

	@Override
	public boolean backKeyPressed() {
		// Returns true only when it hid a custom view, which consumes the back press; false leaves
		// the press to the caller.
		boolean result = false;
		
		if (videoView.isCustomViewVisible()) {
			videoView.hideCustomView();
			result = true;
		}

		return result;
	}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	// Skips saving when initLayout has not yet created the view.
    	if (videoView != null)
    		videoView.webView().saveState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	// State is restored in initLayout through restoreState
    }	
}
