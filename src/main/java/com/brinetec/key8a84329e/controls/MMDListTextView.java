package com.brinetec.key8a84329e.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text view type used for list items. It behaves like a regular {@link MMDTextView}.
 */
public class MMDListTextView extends MMDTextView{

	/**
	 * Has no behavior of its own; everything comes from MMDTextView.
	 */
	public MMDListTextView(Context context) {
		super(context);
	}
	
	public MMDListTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
}
