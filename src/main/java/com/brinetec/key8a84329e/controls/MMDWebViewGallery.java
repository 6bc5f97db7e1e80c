package com.brinetec.key8a84329e.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.brinetec.key8a84329e.R;

/**
 * Gallery of pages, moved one page at a time; the left and right arrows of its screen show only
 * where there is a page to move to.
 */
public class MMDWebViewGallery extends Gallery {
	public MMDWebViewGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The arrows are looked up in the whole screen, outside this gallery. Either one
				// may be missing.
				View root = getRootView();
				View left = root.findViewById(R.id.left);
				View right = root.findViewById(R.id.right);
				// With one page or none, the arrows are left as they were.
				if (left != null && getCount() > 1)
					left.setVisibility(position > 0 ? VISIBLE : INVISIBLE);
				if (right != null && getCount() > 1)
					right.setVisibility(position < getCount() - 1 ? VISIBLE : INVISIBLE);
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
}
