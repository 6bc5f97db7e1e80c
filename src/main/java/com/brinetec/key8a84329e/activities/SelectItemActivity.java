/*
 * Shows the titles of the select-item state's entries in a list, or the nocontent view when there
 * are none. A tap hands the action of that entry to the state machine, with this screen's state as
 * the origin.
 */
package com.brinetec.key8a84329e.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.model.Configuration;

import java.util.ArrayList;
import java.util.List;

/** A list of entries; choosing one runs its action */
public class SelectItemActivity extends StateScreenActivity {
	@Override
	protected int getLayout() {
		return R.layout.selectitem;
	}

	@Override
	protected void showState(Bundle savedInstanceState) {
		final List<Configuration.SelectItemState.Item> items = ((Configuration.SelectItemState) currentState).items;
		// Titles are copied in the same order as the items, so one list position indexes both
		// lists.
		List<String> titles = new ArrayList<String>();
		for (Configuration.SelectItemState.Item item : items)
			titles.add(item.title);
		ListView list = (ListView) findViewById(R.id.categories);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.selectitemlistitem, R.id.title, titles));
		list.setEmptyView(findViewById(R.id.nocontent));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The chosen item's action goes to browse together with this activity and
				// currentState; the two nulls are passed as they stand.
				gs.getStateMachine().browse(SelectItemActivity.this, items.get(position).action, null, null, currentState);
			}
		});
	}
}
