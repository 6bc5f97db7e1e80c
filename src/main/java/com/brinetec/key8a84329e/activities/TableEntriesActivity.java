/*
 * Shows the table state's text above a table built from its entries, one row per entry.
 */
package com.brinetec.key8a84329e.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.model.Configuration;

/** The state's entries as a table, one row each, its cells separated by '|' */
public class TableEntriesActivity extends StateScreenActivity {
	@Override
	protected int getLayout() {
		return R.layout.tableentries;
	}

	@Override
	protected void showState(Bundle savedInstanceState) {
		Configuration.TableEntriesState state = (Configuration.TableEntriesState) currentState;
		((TextView) findViewById(R.id.maintext)).setText(state.text);
		TableLayout table = (TableLayout) findViewById(R.id.table);
		LayoutInflater inflater = LayoutInflater.from(this);
		for (Configuration.TableEntriesState.Entry entry : state.entries) {
			TableRow row = new TableRow(this);
			// The -1 limit keeps empty cells, trailing ones included: "a||b|" gives four cells,
			// "a", "", "b" and "".
			for (String cell : entry.cells.split("\\|", -1)) {
				// Inflated with the row as parent to get TableRow layout parameters, then added
				// explicitly.
				TextView text = (TextView) inflater.inflate(R.layout.tablecelltext, row, false);
				text.setText(cell);
				row.addView(text);
			}
			table.addView(row);
		}
	}
}
