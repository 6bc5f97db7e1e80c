package com.obrovia.smartad;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obrovia.smartad.activities.StartupActivity;
import com.obrovia.smartad.model.AdsMgr;
import com.obrovia.smartad.model.NotificationMgr;
import com.obrovia.smartad.model.SettingsMgr;
import com.obrovia.smartad.model.StateMachine;
import com.obrovia.smartad.model.Utils;

// Class that configures Smart Ad behavior
//
public class MMDSmartAd  {
	
	private Context mContext = null;
	
    /**
     * Runs the startup sequence on construction, so each new instance repeats it.
     */
    public MMDSmartAd(Context context) {
    	Log.v("ObroVia","MGD is initializing.");
    	mContext = context;
    	Utils.initEnv();

    	// Do a rearm of the service if the user has set this permanent settings already
    	if (SettingsMgr.haveHandOnService(mContext)) {
    		// Only reached once the service setting is on; if it is off, the permanent
    		// notifications are removed instead.
    		SettingsMgr.rearmOrTakeHandOnService(context);
    		// Show the highlighted deal in a permanent notification in the drawer of the device
    		NotificationMgr.showDealInPermanentNotification(context, AdsMgr.getHighlightAd(context));
    	} else {
    		// Otherwise remove permanent notifications
    		NotificationMgr.removePermanentNotifications(mContext);
    	}    	
    	
    	// Trigger the start of the timed periodic update of the feed once the service has been initialized     	
    	StateMachine.scheduleNextTimedCheck(mContext, false);
    }
    
    /**
     * Removes the permanent notifications and cancels the timed feed check, but leaves the service
     * setting as it is.
     */
    public static void cancel(Context context){
    	// Remove notifications
    	NotificationMgr.removePermanentNotifications(context);
    	StateMachine.cancelTimedCheck(context);    	
    }
    
    public static void showOffers(Context context){
	    // Has no task flags, so the context passed in must be able to start an activity directly.
	    Intent intent = new Intent(context, StartupActivity.class);
	    context.startActivity(intent);
    }
    
}
