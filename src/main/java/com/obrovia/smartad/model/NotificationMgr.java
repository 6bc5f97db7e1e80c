/*
 * Posts the status-bar notifications: one ongoing, non-clearable notification under a fixed id
 * that shows either the offer count or a single deal, and a separate auto-cancelling alert for new
 * deals. Every show method returns early while SettingsMgr reports the system as paused. Before
 * posting the ongoing notification, clearAllInstancesNotifications broadcasts a CHECK_INSTANCES
 * intent naming the controlling package from Settings. Each tap opens StartupActivity, with the
 * deal attached when one is shown.
 */
package com.obrovia.smartad.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obrovia.smartad.R;
import com.obrovia.smartad.activities.StartupActivity;

public class NotificationMgr {

	/**
	 * Both ongoing variants post under this id, so each replaces the other and
	 * removePermanentNotifications cancels whichever is shown.
	 */
	private static final int PERMA_NOTIF_ID = 66097;
	/**
	 * Separate id, so the new-deals alert does not replace the ongoing notification.
	 */
	private static final int NEVER_SEEN_DEAL_NOTIF_ID = 66098;

	public static void showPermanentNotification(Context context,
			String title, String subtitle) {

		if (SettingsMgr.isSystemPausedForAWhile(context)) {
			return;
		}
		Log.v("SmartAd", "Showing permanent notification");
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.smart_ad_notif;
		CharSequence tickerText = "";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		// FLAG_NO_CLEAR keeps clear-all from removing it, and FLAG_ONGOING_EVENT lists it as an
		// ongoing event.
		notification.flags |= Notification.FLAG_NO_CLEAR; // Permanent
															// notification
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		clearAllInstancesNotifications(context);

		Intent notificationIntent = new Intent(context,
				StartupActivity.class);
		// The current time as request code makes each PendingIntent distinct; with flags 0 a
		// matching existing one would be reused unchanged.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				(int) System.currentTimeMillis(), notificationIntent, 0);

		notification.setLatestEventInfo(context, title, subtitle,
				contentIntent);

		mNotificationManager.notify(PERMA_NOTIF_ID, notification);
	}

	/**
	 * Shows the permanent notification with the number of available offers
	 * 
	 * @param context
	 */
	public static void showPermanentNotificationWithStats(Context context) {

		if (SettingsMgr.isSystemPausedForAWhile(context)) {
			return;
		}

		// Uses the cached list without forcing a parse, so the count reflects the last parse.
		AdsList currentAdsList = AdsMgr.getLatestAds(false);

		String maintitle = context.getString(R.string.notif_offers_around);

		String subtitle = "";

		// With no ads the subtitle invites a refresh; otherwise the count fills the format, so 12
		// ads give notif_view_offers with 12.
		if (currentAdsList == null || currentAdsList.adItems.size() == 0) {
			subtitle = context.getString(R.string.smad_touch_to_get_latest_deals);
		} else {

			subtitle = context.getString(R.string.notif_view_offers,
					currentAdsList.adItems.size());

		}
		showPermanentNotification(context, maintitle, subtitle);
	}

	public static void removePermanentNotifications(Context context) {
		Log.v("SmartAd", "Removing permanent notifications");
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(PERMA_NOTIF_ID);
	}

	/**
	 * This is how to show a deal notification in the permanent widget
	 * 
	 * @param ad
	 */
	public static void showDealInPermanentNotification(Context context,
			AdItem ad) {

		if (SettingsMgr.isSystemPausedForAWhile(context)) {
			return;
		}

		Log.v("SmartAd", "Showing deal in permanent notification");

		// A null ad falls back to the offer-count notification.
		if (ad == null) {
			showPermanentNotificationWithStats(context);
			return;
		}

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.smart_ad_notif_green;
		String title = "";
		// Distance 0 is left out: distance 2.5 gives the title "2.5km - " followed by the
		// advertiser, distance 0 just the advertiser.
		if (ad.distance != 0) {
			title += ad.distance + "km - ";
		}
		title += ad.advertiser;
		String subtitle = ad.offer;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, null, when);
		notification.flags |= Notification.FLAG_NO_CLEAR; // Permanent
															// notification
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		clearAllInstancesNotifications(context);

		// Start the activity showing the deal
		Intent notificationIntent = new Intent(context,
				StartupActivity.class);
		// The ad travels as an intent extra, so AdItem must be Serializable or Parcelable.
		notificationIntent.putExtra("com.obrovia.smartad.showaditem", ad);

		// A distinct request code matters most here, since the intent carries a different ad each
		// time.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				(int) System.currentTimeMillis(), notificationIntent, 0);

		notification.setLatestEventInfo(context, title, subtitle,
				contentIntent);

		mNotificationManager.notify(PERMA_NOTIF_ID, notification);

		// The statistic is recorded only after the notification is posted.
		StatsMgr.addShowNewDealNotification(ad.id);
	}

	public static void showNeverSeenDealsNotification(Context context) {

		if (SettingsMgr.isSystemPausedForAWhile(context)) {
			return;
		}

		Log.v("SmartAd", "Showing never seen deals notification");

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.smart_ad_notif_new;
		String title = context.getString(R.string.smad_new_deals_available);
		String subtitle = context.getString(R.string.smad_touch_to_open);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, title, when);
		// FLAG_AUTO_CANCEL removes it once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent notificationIntent = new Intent(context,
				StartupActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				(int) System.currentTimeMillis(), notificationIntent, 0);

		notification.setLatestEventInfo(context, title, subtitle,
				contentIntent);

		mNotificationManager.notify(NEVER_SEEN_DEAL_NOTIF_ID, notification);
	}

	/**
	 * Broadcasts an instance check carrying the controlling package, so that
	 * the other instances can clear their notifications
	 * 
	 * @param context
	 */
	private static void clearAllInstancesNotifications(Context context) {
		Settings settings = SettingsMgr.getSettings(context, false);

		if (settings == null) {
			// Without settings, the controlling package is unknown
			Log.e("SmartAd", "clearAllInstancesNotifications failed to load settings.");
			return;
		}

		Log.v("SmartAd","Clearing all instances except "+settings.controllingPackage);
		Intent removeOthersIntent = new Intent();
		// Set the action for the intent.
		removeOthersIntent.setAction("com.obrovia.smartad.CHECK_INSTANCES");
		removeOthersIntent.putExtra("controllingPackage",settings.controllingPackage);
		context.sendBroadcast(removeOthersIntent);
	}
}
