/*
 * Shows the data source as a ListView. readDataSource asks the manager given by
 * setDataSourceManager for the items, and handleDataSourceReceived stores the list and refreshes
 * the adapter. The adapter builds each row anew from the first configured child, with the row's
 * item attached. The handler reads the inflated view when the source is empty, so initLayout must
 * have run by then.
 */
package com.brinetec.key8a84329e.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.DataSourceMng;

/**
 * Main control of a dynamic list screen: one row per item of the data source, each row built from
 * the first configured child; the next page is asked for when the last row shows.
 */
public class DynamicListCT extends ContainerCT implements DataSourceMng.DataSourceReceiver {
	private DataSourceMng dsm;
	private DataSourceMng.DataSourceList dsl;
	private final RowAdapter adapter = new RowAdapter();

	public DynamicListCT(Context context, Configuration.FreeLayoutState.Control control) {
		super(context, control);
	}

	public void setDataSourceManager(DataSourceMng dsm) {
		this.dsm = dsm;
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		view = LayoutInflater.from(context).inflate(R.layout.ctdynamiclist, parent, false);
		ListView list = (ListView) view.findViewById(R.id.dynlist);
		// The loading view shows while the adapter has no rows; once the source is loaded and
		// empty, it is swapped for the no-content view.
		list.setEmptyView(view.findViewById(R.id.loading));
		list.setAdapter(adapter);
	}

	public void readDataSource() {
		dsm.fetchSource(new DataSourceMng.DataSourceFetch(), true);
	}

	@Override
	public void handleDataSourceReceived(DataSourceMng.DataSourceList dsl) {
		this.dsl = dsl;
		if (dsm.isLoaded() && dsl.itemCount() == 0) {
			((ListView) view.findViewById(R.id.dynlist)).setEmptyView(view.findViewById(R.id.nocontent));
			view.findViewById(R.id.loading).setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
	}

	private class RowAdapter extends BaseAdapter {
		public int getCount() {
			// No rows before the first list arrives, or when there is no row template.
			return dsl == null || children.size() == 0 ? 0 : dsl.itemCount();
		}

		public Object getItem(int position) {
			return dsl.items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused, so each call makes a new row control and view.
			ControlCT row = ((Configuration.FreeLayoutState.Container) control).children.get(0).makeCT(context);
			row.parentCT = DynamicListCT.this;
			row.setDataSourceItem(dsl.items.get(position));
			row.initLayout(parent, null);
			// On the last row, the next page is asked for only if fewer rows show than the source
			// holds and no fetch is running; for example, 20 of 45 items at position 19 calls
			// fetchMore.
			if (position == getCount() - 1 && getCount() < dsl.totalItems && !dsm.isFetching())
				dsm.fetchMore();
			View rowView = row.getView();
			// Each row fills the list's width and is as tall as its content.
			rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			return rowView;
		}
	}
}
