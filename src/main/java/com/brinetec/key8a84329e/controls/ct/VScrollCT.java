/*
 * Builds a scrolling column that either lays out its configured children statically or fills
 * itself from a named data source. In data-source mode it shows a loading view and starts a fetch
 * through DataSourceMng. The result arrives in handleDataSourceReceived, which clears the column
 * and builds one copy of the first configured child per item, up to the fetch's ITEM_COUNT. Both
 * paths use setupChildItem for layout params and margins. Lifecycle calls reach children only in
 * static mode, because the generated copies are never added to children.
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
import com.brinetec.key8a84329e.controls.MMDScrollView;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.DataSourceMng;
import com.brinetec.key8a84329e.model.UIHelper;

/**
 * Class to build Scroll View
 */
public class VScrollCT extends ContainerCT implements DataSourceMng.DataSourceReceiver {

	/**
	 * The control cast to VScrollControl, read for datasource, childrenPosition and the template
	 * child.
	 */
	protected Configuration.FreeLayoutState.VScrollControl cControl;
	protected DataSourceMng dsm = null;
	/**
	 * Fetch settings passed to fetchSource; its ITEM_COUNT caps how many rows are built.
	 */
	DataSourceMng.DataSourceFetch dsFetch;
	/**
	 * Fixed once in initLayout; it decides between static children and generated rows for every
	 * later call.
	 */
	protected boolean dataSourceMode;

	public VScrollCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
		this.cControl = (Configuration.FreeLayoutState.VScrollControl) control;
		this.dsFetch = new DataSourceMng.DataSourceFetch();
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.view = vi.inflate(R.layout.ctvscroll, parent, false);
		
		MMDScrollView vsView = (MMDScrollView) view;
		vsView.setControl(this);
		vsView.setBackgroundColor(control.bgColor,control.bgColorTransparency);
		vsView.setBorder(control.borderColor, control.borderSize);

		// Rows go into the inner LinearLayout with the container id, not directly into the scroll
		// view.
		LinearLayout vbar = (LinearLayout) this.view.findViewById(R.id.container);
		vbar.setBaselineAligned(false);
		
		// The literal string "null" is treated the same as a missing or empty data source.
		if (this.cControl.datasource != null && !this.cControl.datasource.equals("null") && !this.cControl.datasource.equals(""))
			this.dataSourceMode = true;
		else 
			this.dataSourceMode = false;
		
		if (this.dataSourceMode) {
			// A placeholder that fills the column until data arrives; removeAllViews in the
			// callback discards it.
			View loading = vi.inflate(R.layout.loading, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.CENTER;
			loading.setLayoutParams(lp);	
			vbar.addView(loading);
			// This object is registered as the receiver, so the fetch result is delivered to
			// handleDataSourceReceived.
			this.dsm = new DataSourceMng(this, context);
			this.dsm.setDataSource(this.cControl.datasource);		
			this.dsm.fetchSource(this.dsFetch, true);
		}
		else {
			for (int i = 0; i < this.children.size(); i++) {
				this.children.get(i).initLayout((ViewGroup) view, savedInstanceState);
				View child = this.children.get(i).getView();
				setupChildItem(this.children.get(i), child, vbar);
			}
		}
		
		UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);		
	
		if (this.cControl.childrenPosition == 0)
			vbar.setGravity(Gravity.TOP);
		else if (this.cControl.childrenPosition == 1)
			vbar.setGravity(Gravity.CENTER);
		else
			vbar.setGravity(Gravity.BOTTOM);
	}
	
	/**
	 * A null child is ignored; otherwise the child gets wrap-content params with weight 0 when
	 * accurateSize is set and 1 otherwise, gravity from position (0 left, 1 center, other values
	 * right) and margins in dp, and is then appended to container.
	 */
	private void setupChildItem(ControlCT ct, View child, ViewGroup container) {
		if (child != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			if (ct.control.accurateSize)
				lp.weight = 0;
			else 
				lp.weight = 1;
			
			if (ct.control.position == 0)
				lp.gravity = Gravity.LEFT;
			else if (ct.control.position == 1)
				lp.gravity = Gravity.CENTER;
			else
				lp.gravity = Gravity.RIGHT;
			
			// set margins
			UIHelper.setMarginsDp(lp, this.view, ct.control.margin.left, 
					ct.control.margin.top, ct.control.margin.right, 
					ct.control.margin.bottom);	
			
			child.setLayoutParams(lp);
			container.addView(child);
		}		
	}

	@Override
	public void onStart() {
		// Generated rows are not in children, so nothing is forwarded in data-source mode;
		// children without a view are skipped in every lifecycle method.
		if (!this.dataSourceMode) {
			for (int i = 0; i < this.children.size(); i++) {
				if (this.children.get(i).getView() != null) 
					this.children.get(i).onStart();
			}
		}		
	}

	@Override
	public void onStop() {
		if (!this.dataSourceMode) {
			for (int i = 0; i < this.children.size(); i++) {
				if (this.children.get(i).getView() != null)
					this.children.get(i).onStop();
			}
		}
	}

	@Override
	public void onPause() {
		if (!this.dataSourceMode) {
			for (int i = 0; i < this.children.size(); i++) {
				if (this.children.get(i).getView() != null)
					this.children.get(i).onPause();
			}
		}
	}

	@Override
	public void onResume() {
		if (!this.dataSourceMode) {
			for (int i = 0; i < this.children.size(); i++) {
				if (this.children.get(i).getView() != null)
					this.children.get(i).onResume();
			}
		}
	}

	@Override
	public void handleDataSourceReceived(DataSourceMng.DataSourceList dsl) {
		// Reads the configured children rather than this.children; the first configured child
		// serves as the row template.
		if (this.cControl.children.size() == 0)
			Log.w("BrineTec", "No child found at index 0 to be used as a template for dynamic content");
		else {
			LinearLayout vbar = (LinearLayout) this.view.findViewById(R.id.container);
			vbar.removeAllViews();

			// Only the first ITEM_COUNT items are displayed
			for (int i = 0; i < dsl.items.size() && i < dsFetch.ITEM_COUNT; i++) {
				// A new CT is made per item so each row has its own view and binding; parentCT and
				// the item are set before initLayout, where a child such as VideoCT looks up its
				// item. For example, with an ITEM_COUNT of 10 and 25 items, rows are built for
				// items 0 to 9.
				ControlCT childControl = this.cControl.children.get(0).makeCT(context);
				childControl.parentCT = this;
				childControl.setDataSourceItem(dsl.items.get(i));
				childControl.initLayout(vbar, null);
				View childItem = childControl.getView();
				setupChildItem(childControl, childItem, vbar);
			}
		}
	}
}
