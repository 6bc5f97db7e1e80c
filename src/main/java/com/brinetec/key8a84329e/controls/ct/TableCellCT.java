package com.brinetec.key8a84329e.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinetec.key8a84329e.model.Configuration.FreeLayoutState;

/**
 * Cell with no view of its own: it reuses the view of its first child or an empty placeholder.
 */
public class TableCellCT extends ContainerCT {
	
	public TableCellCT(Context context, FreeLayoutState.Control cControl) {
		super(context, cControl);
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {	
		if (children.size() == 0) {
			// An empty cell gets an empty text placeholder so the other cells keep the same width
			view = new TextView(context);
		}
		else {
			// The child is laid out against the table as parent, since the cell adds no layer.
			children.get(0).initLayout(parent, savedInstanceState);
			view = children.get(0).getView();
		}
	}	
}
