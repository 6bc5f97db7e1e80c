package com.brinetec.key8a84329e.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the servers said at the latest update check, kept from one run to the next: the latest
 * configuration version and whether this application is blocked.
 */
public class RemoteInfo {
	public int configVersion;
	public boolean blocked;

	/**
	 * Before the first save this gives version 0 and not blocked.
	 */
	public static RemoteInfo read(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Utils.getSharedPrefsKey(context), Context.MODE_PRIVATE);
		RemoteInfo info = new RemoteInfo();
		info.configVersion = prefs.getInt("remoteConfigVersion", 0);
		info.blocked = prefs.getBoolean("remoteBlocked", false);
		return info;
	}

	/**
	 * commit blocks until written; UpdateService calls this from its background task.
	 */
	public void save(Context context) {
		context.getSharedPreferences(Utils.getSharedPrefsKey(context), Context.MODE_PRIVATE).edit()
			.putInt("remoteConfigVersion", configVersion)
			.putBoolean("remoteBlocked", blocked)
			.commit();
	}
}
