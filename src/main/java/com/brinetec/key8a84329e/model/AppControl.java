package com.brinetec.key8a84329e.model;

import android.app.Activity;

public class AppControl {
	/** False once a server has said this application is blocked */
	public static boolean allowedToRun(Activity act) {
		// The flag comes from the application's remote info. Until a server sets it, this returns
		// true.
		return !Utils.getApplication(act).getRemoteInfo().blocked;
	}
}
