/*
 * Builds a push news screen from an inflated layout holding hide and delete buttons. The first
 * configured child control is placed in the layout's middle bar. Both buttons finish the hosting
 * Activity, and the delete button first calls PushNewsMng.stopShowingNews.
 */
package com.brinetec.key8a84329e.controls.ct;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.model.Configuration.FreeLayoutState;
import com.brinetec.key8a84329e.model.PushNewsMng;
import com.brinetec.key8a84329e.model.UIHelper;

public class PushNewsCT extends ContainerCT {
	protected FreeLayoutState.Container container;

	public PushNewsCT(Context context, FreeLayoutState.Control cControl) {
		super(context, cControl);
		
		container = (FreeLayoutState.Container)cControl;
	}

	@Override
	public void initLayout(ViewGroup parent, Bundle savedInstanceState) {
		view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ctpushnews, parent, false);

        // Add my child
        if (container.children.size() > 0) {
        	// Only the first child is shown. It is initialised with the whole inflated view as
        	// parent, but its view is then added to the middlebar LinearLayout, filling it minus
        	// the child's margins.
        	children.get(0).initLayout((ViewGroup)view, savedInstanceState);
		
        	View main = children.get(0).getView();
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
			);
			UIHelper.setMarginsDp(lp, view, children.get(0).control.margin.left, children.get(0).control.margin.top, children.get(0).control.margin.right, children.get(0).control.margin.bottom);
			main.setLayoutParams(lp);
        
			((LinearLayout)view.findViewById(R.id.middlebar)).addView(main);
		}
        
        // context must be an Activity, or the cast in either click handler throws when a button is
        // tapped.
        Button hideButton = (Button)view.findViewById(R.id.hidebutton);
        hideButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity)context).finish();
			}
		});

        Button deleteButton = (Button)view.findViewById(R.id.deletebutton);
        deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PushNewsMng.stopShowingNews(context);
				((Activity)context).finish();
			}
		});		

		UIHelper.setPaddingDp(view, control.padding.left, control.padding.top, control.padding.right, control.padding.bottom);
	}

	@Override
	public void release() {
	}
}
