/*
 * On a CHECK_INSTANCES broadcast, removes the permanent notifications when the controlling package
 * named in the extra is present and differs from this app's own package. Any other action, or a
 * missing extra, changes nothing.
 */
package com.obrovia.smartad.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obrovia.smartad.model.NotificationMgr;

public class GlobalControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.obrovia.smartad.CHECK_INSTANCES")) {
			String myPackage = context.getApplicationInfo().packageName;
			String controllingPackage = intent.getStringExtra("controllingPackage");
			if ((controllingPackage != null) 
					&& (myPackage != null) 
					&& (!controllingPackage.equals(myPackage))) {
					// Not us: let's cancel pending notifications
					// that may have been created
					NotificationMgr.removePermanentNotifications(context);
			}
		}
	}

}
