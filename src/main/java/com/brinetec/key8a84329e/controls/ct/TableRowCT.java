/*
 * Row holder that builds no view of its own. TableCT reads each row's children and lays out the
 * cells directly.
 */
package com.brinetec.key8a84329e.controls.ct;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.brinetec.key8a84329e.model.Configuration.FreeLayoutState;

public class TableRowCT extends ContainerCT {
	
	public TableRowCT(Context context, FreeLayoutState.Control cControl) {
		super(context, cControl);
	}  

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
	}
}
