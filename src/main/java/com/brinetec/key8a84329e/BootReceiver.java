/*
 * Each time this receiver gets a broadcast, it starts the app's background service, then either
 * constructs the ad component or cancels it, depending on the stored ads setting for this context.
 */
package com.brinetec.key8a84329e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obrovia.smartad.MMDSmartAd;
import com.brinetec.key8a84329e.model.AdsMng;
import com.brinetec.key8a84329e.services.AppBackgroundService;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		context.startService(new Intent(context, AppBackgroundService.class));
		
// SMARTAD			
        if (AdsMng.getShowAds(context)) {
	    	new MMDSmartAd(context);
	    } else {
	    	MMDSmartAd.cancel(context);
	    }
// SMARTAD	    
	}
}
