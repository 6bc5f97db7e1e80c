package com.obrovia.smartad.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obrovia.smartad.model.AdsMgr;
import com.obrovia.smartad.model.NotificationMgr;
import com.obrovia.smartad.model.Settings;
import com.obrovia.smartad.model.SettingsMgr;
import com.obrovia.smartad.model.StateMachine;
import com.obrovia.smartad.model.StatsMgr;
import com.obrovia.smartad.model.Utils;

public class PeriodicTaskReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		// The check downloads, so it runs off the main thread, which refuses network calls.
		final PendingResult result = goAsync();
		new Thread() {
			public void run() {
				check(context);
				result.finish();
			}
		}.start();
	}

	private void check(Context context) {
		Log.v("ObroVia", "Periodic timer check");
		Settings settings = SettingsMgr.getSettings(context, true);
		// Only the instance holding the service fetches ads, refreshes the notification and
		// uploads stats; the others just clear their notification.
		if (SettingsMgr.haveHandOnService(context)) {
			// Re-arm periodic listener about controlling instance
			SettingsMgr.rearmOrTakeHandOnService(context);
			// We have the service running now
			if (settings.automaticUpdates) {
				// Ads are fetched only when automatic updates are on and the device is online.
				if (Utils.deviceOnline(context)) {
					AdsMgr.fetchAdsList(context, true);
				} else {
					Log.v("ObroVia", "Device offline: not fetching ads now.");
				}
				
			}
			// The highlighted deal is shown on every tick, whether or not a fetch ran just before
			// it.
			NotificationMgr.showDealInPermanentNotification(context, AdsMgr.getHighlightAd(context));
			if (StatsMgr.canUploadStats(context)) {
				StatsMgr.uploadStatsToServer(context);
			} else {
				Log.v("ObroVia", "Not sending stats now.");				
			}
		} else {
			// We don't have control/are not the instance with control
			NotificationMgr.removePermanentNotifications(context);
		}
		// Schedule the next periodic check
		StateMachine.scheduleNextTimedCheck(context, false);
	}

}
