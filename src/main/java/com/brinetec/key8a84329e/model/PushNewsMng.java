package com.brinetec.key8a84329e.model;

import android.content.Context;

public class PushNewsMng {
	/** Remembers that the user wants no more news */
	public static void stopShowingNews(Context context) {
		// commit writes synchronously, so the choice is stored when this returns.
		context.getSharedPreferences(Utils.getSharedPrefsKey(context), Context.MODE_PRIVATE).edit().putBoolean("stopShowingNews", true).commit();
	}
}
