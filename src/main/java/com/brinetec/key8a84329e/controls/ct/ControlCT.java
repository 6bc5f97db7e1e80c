package com.brinetec.key8a84329e.controls.ct;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.DataSourceMng;

/**
 * Runtime control of one configured control: builds its view and follows the screen's lifecycle.
 */
public abstract class ControlCT {
	public Configuration.FreeLayoutState.Control control;
	/**
	 * Null for the main control of a screen. A container sets it on the controls it builds.
	 */
	public ControlCT parentCT = null;
	protected Context context;
	/**
	 * Null until initLayout runs. Containers skip lifecycle calls for children while it is null.
	 */
	protected View view;
	private DataSourceMng.DataSourceItem dataSourceItem;

	public ControlCT(Context context, Configuration.FreeLayoutState.Control control) {
		this.context = context;
		this.control = control;
	}

	/** Builds the view; parent may be null */
	public abstract void initLayout(ViewGroup parent, Bundle savedInstanceState);

	public View getView() {
		return view;
	}

	/**
	 * By default, lifecycle calls do nothing.
	 */
	public void onStart() {}
	public void onStop() {}
	public void onPause() {}
	public void onResume() {}
	public void release() {}

	/** @return true when the control used the back key */
	public boolean backKeyPressed() {
		return false;
	}

	public void onSaveInstanceState(Bundle outState) {}
	public void onRestoreInstanceState(Bundle savedInstanceState) {}

	/** @return the value this control gives a form, or null */
	public Object getFormField() {
		return null;
	}

	/**
	 * By default a control takes no preview.
	 */
	public void setPreview(Object previewObject) {}

	public Uri getOpenFileUri() {
		return null;
	}

	public void setDataSourceItem(DataSourceMng.DataSourceItem item) {
		this.dataSourceItem = item;
	}

	public DataSourceMng.DataSourceItem getDataSourceItem() {
		return dataSourceItem;
	}
}
