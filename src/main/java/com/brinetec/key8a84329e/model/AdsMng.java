package com.brinetec.key8a84329e.model;

import android.content.Context;

import com.brinetec.key8a84329e.R;

public class AdsMng {
	/** The offers module runs when the application is built with show_ads set to 1 */
	public static boolean getShowAds(Context context) {
		// Any other value, including "true", turns the offers module off.
		return context.getString(R.string.show_ads).equals("1");
	}
}
