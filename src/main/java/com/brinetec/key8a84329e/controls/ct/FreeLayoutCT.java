package com.brinetec.key8a84329e.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.DataSourceMng;

/**
 * Main control of a free layout screen: its children are laid out top to bottom, across the screen. When the screen's
 * data source answers, its first item fills the keywords of the children, which are laid out again.
 */
public class FreeLayoutCT extends VBarCT implements DataSourceMng.DataSourceReceiver {
	private DataSourceMng dsm;

	public FreeLayoutCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	/** Lays the children out as a vertical bar does, across the whole width when they give none */
	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		super.initLayout(parent, savedInstanceState);
		for (ControlCT child : children) {
			// A width of 0 means the configuration gave none. The child's view must have layout
			// params by this point.
			if (child.getView() != null && child.control.width == 0)
				child.getView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
	}

	public void setDataSourceManager(DataSourceMng dsm) {
		this.dsm = dsm;
	}

	/** Fetches the screen's data source, if it has one */
	public void readDataSource() {
		String ds = dsm.getDataSource();
		// An empty data source, or the text "null", means the screen has none.
		if (ds != null && !ds.equals("") && !ds.equals("null"))
			dsm.fetchSource(new DataSourceMng.DataSourceFetch(), true);
	}

	@Override
	public void handleDataSourceReceived(DataSourceMng.DataSourceList dsl) {
		// The answer is kept on the screen's state.
		control.state.dsl = dsl;
		// Only the first item is merged, and only into this control's own item. Nothing is merged
		// when that item is null or the list is empty.
		if (getDataSourceItem() != null && dsl.itemCount() > 0)
			getDataSourceItem().mergeFromDSI(dsl.items.get(0));
		// The view is rebuilt without a parent, then put back at the old view's index with its
		// layout params, so its place on the screen is kept.
		View old = view;
		ViewGroup parent = (ViewGroup) old.getParent();
		initLayout(null, null);
		if (parent != null) {
			int index = parent.indexOfChild(old);
			parent.removeView(old);
			parent.addView(view, index, old.getLayoutParams());
		}
	}
}
