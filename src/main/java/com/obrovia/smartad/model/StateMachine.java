/*
 * Schedules and cancels the wake-up alarm that fires PeriodicTaskReceiver at the time stored in
 * Settings.nextPeriodicCheck. It also starts the external activities behind the ad actions:
 * dialing, sharing, directions, website and booking. Each ad action first records a stat through
 * StatsMgr with the ad's id and then starts its Intent, so the event is counted before the
 * activity launches. requestAdsListReload broadcasts ADS_LIST_RELOAD_MSG to any receiver
 * registered for it.
 */
package com.obrovia.smartad.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.obrovia.smartad.R;
import com.obrovia.smartad.receivers.PeriodicTaskReceiver;

public class StateMachine {
	/**
	 * Action string of the reload broadcast; a receiver must register an IntentFilter for this
	 * exact value to get it.
	 */
	public static final String ADS_LIST_RELOAD_MSG = "com.obrovia.reloadadslist";
	
	// Sets the alarm for the next periodic check; forceRearm recomputes the check time.
	public static void scheduleNextTimedCheck(Context context, boolean forceRearm) {
		Log.v("ObroVia", "Scheduling next periodic check.");
		// Example: updatesDelay 1800, now 10000 and a stored check at 9000 (already past) give a
		// new check at 11800, which is saved, and an alarm at 11,800,000 ms. A stored check still
		// in the future is kept unless forceRearm is set, so repeated scheduling does not push the
		// check further out.
		Settings settings = SettingsMgr.getSettings(context, false);
		long rearmDelaySec = settings.updatesDelay;
		long currentTimestamp = Utils.getCurrentTimestampGMT();
		
		if (forceRearm || settings.nextPeriodicCheck <= currentTimestamp) {
			settings.nextPeriodicCheck = currentTimestamp+rearmDelaySec;
			SettingsMgr.saveSettings();
		}
		long rearmTimestamp = settings.nextPeriodicCheck;

		Log.v("ObroVia", "Current timestamp: "+currentTimestamp+
				              " - check delay: "+rearmDelaySec+"s - next check: "+rearmTimestamp);

		PendingIntent pendingIntent = getTimedCheckPendingIntent(context);
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Note: rearmTimestamp is in seconds, we need millisecs.
		mgr.set(AlarmManager.RTC_WAKEUP, 1000*rearmTimestamp, pendingIntent);
	}
	
	public static void cancelTimedCheck(Context context) {
		PendingIntent pendingIntent = getTimedCheckPendingIntent(context);
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		mgr.cancel(pendingIntent);		
	}
	
	private static PendingIntent getTimedCheckPendingIntent(Context context) {
		// Broadcast to the periodic task receiver.
		Intent newIntent = new Intent(context, PeriodicTaskReceiver.class);
		// Schedule and cancel both build this PendingIntent with request code 0 and the same
		// explicit Intent, so they resolve to the same alarm. AlarmManager.set with it replaces
		// any pending alarm rather than adding a second one.
		return PendingIntent.getBroadcast(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static void callAdPhoneNumber(Context context, AdItem ad) {
		StatsMgr.addMakeCall(ad.id);
		
		// ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
		// the user; trim drops surrounding spaces from the stored number.
		String phoneNumber = "tel:"+ad.phonenumber.trim();
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
		context.startActivity(intent);
	}
	
	public static void shareAd(Context context, AdItem ad) {
		StatsMgr.addSharedAd(ad.id);

		// The subject joins advertiser and offer, and the shared text is only the ad's share URL.
		String subject = ad.advertiser+": "+ad.offer;
		String body = ad.shareurl;
		
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, body);

		// The chooser lets the user pick the target app, titled with the smad_share string.
		context.startActivity(Intent.createChooser(i, context.getString(R.string.smad_share)));
	}
	
	public static void showDirections(Context context, AdItem ad) {
		StatsMgr.addViewDirections(ad.id);

		double lat = ad.latitude;
		double lon = ad.longitude;
		// Example: latitude 48.85, longitude 2.35 and advertiser "Cafe X" give
		// geo:0,0?q=48.85,2.35 (Cafe X). Uri.encode with " " allowed keeps spaces, so the name
		// reaches the map app as a readable label while other reserved characters are escaped.
		String name = ad.advertiser;
		
		Intent navigation = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("geo:0,0?q=" + lat + "," +  lon + " (" + Uri.encode(name, " ") + ")"));

		context.startActivity(navigation);
	}
	
	public static void showWebsite(Context context, AdItem ad) {
		StatsMgr.addShowWebsite(ad.id);

		String url = ad.website;	
		Intent i = new Intent(Intent.ACTION_VIEW);
		String lowerUrl = url.toLowerCase();
		if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
			url = "http://" + url;
		}
		i.setData(Uri.parse(url));
		context.startActivity(i);
	}
	
	public static void bookOffer(Context context, AdItem ad) {
		StatsMgr.addBook(ad.id);

		String url = ad.bookingurl;
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Same scheme handling as showWebsite, applied to the booking URL.
		String lowerUrl = url.toLowerCase();
		if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
			url = "http://" + url;
		}
		i.setData(Uri.parse(url));
		context.startActivity(i);
	}

	// Sends a broadcast to notify all instances that the ads list should be reloaded
	public static void requestAdsListReload(Context context) {
		Intent aIntent = new Intent();
		aIntent.setAction(ADS_LIST_RELOAD_MSG);
		context.sendBroadcast(aIntent);
	}
}
