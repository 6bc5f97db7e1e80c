/*
 * Downloads the ads list from the ad server, stores it as adslist.xml in the root folder and
 * caches the parsed copy in a static field. fetchAdsList builds the request from location, locale,
 * device id, disabled categories and sort order, and writes the reply to disk. It then calls
 * getLatestAds(true) so the cache matches the new file before history, category filters and pause
 * limits are updated. Other callers use getLatestAds(false) to reuse the cache, and getHighlightAd
 * draws one ad from it weighted by priority.
 */
package com.obrovia.smartad.model;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.obrovia.smartad.R;
import com.obrovia.smartad.parsers.AdsListParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class AdsMgr {
	/**
	 * Parsed list shared by all callers; null until the first successful parse, replaced on each
	 * forced parse.
	 */
	private static AdsList currentAdsList = null;
	// Minimum time that must be waited between two instant notifications:
	// one minute short of 24 hours.
	public static final int INSTANT_NOTIFICATION_MIN_PERIOD_SEC = 60 * 60 * 24 - 60;

	/**
	 * Base URL read from the smartad.adsserver system property, falling back to the built-in
	 * default when unset.
	 */
	public static final String ADS_SERVER = System.getProperty("smartad.adsserver", "https://adv.adserver.example");

	/**
	 * Downloads the ads list for the current location, stores it locally and
	 * updates history, category filters and pause durations from it.
	 * 
	 * @param context
	 * @param canNotifyNeverSeenDeal
	 * @return false if the list could not be retrieved or stored
	 */
	public static boolean fetchAdsList(Context context,
			boolean canNotifyNeverSeenDeal) {
		String adslistpath = Utils.getRootFolder() + "/adslist.xml";
		boolean result = true;

		Settings settings = SettingsMgr.getSettings(context, false);
		Location loc = LocationMgr.getLastKnownLocation(context);

		if (loc != null) {
			Log.v("SmartAd",
					"Retrieving ads for location " + loc.getLatitude() + " "
							+ loc.getLongitude());
		} else {
			Log.v("SmartAd", "Retrieving ads without location");
		}

		String url = ADS_SERVER + "/remoting/getads.php?";
		url += "&version=7";
		if (loc != null) {
			url += "&lat=" + loc.getLatitude();
			url += "&long=" + loc.getLongitude();
		}
		url += "&lang=" + Locale.getDefault().getLanguage();
		url += "&country=" + Locale.getDefault().getCountry();
		url += "&did=" + SettingsMgr.getSettings(context, false).deviceId;
		url += "&nocat=" + CategoryMgr.getFilteredCategoriesURLEntity(context);
		url += "&geocountry="
				+ LocationMgr.getCountryCodeFromLocation(context,
						LocationMgr.getLastKnownLocation(context));
		url += "&sort="
				+ Settings.getSortOrderString(settings.sortOrder);

		Utils.checkFolders();

		// First get all the ads in the remote adslist.xml file
		ByteArrayOutputStream adsListXml = Utils.getRemoteUTF8File(url);

		// A null download counts as failure; the file on disk and the cached list are left as they
		// were.
		if (adsListXml == null) {
			Log.e("SmartAd",
					"AdsMgr: failed to retrieve remote ads list.");
			result = false;
		} else {
			// Store the downloaded list locally for future reads
			try (FileOutputStream fileOutputStream = new FileOutputStream(adslistpath)) {
				fileOutputStream.write(adsListXml.toByteArray());
			} catch (FileNotFoundException e) {
				Log.e("SmartAd",
						"AdsMgr: failed to retrieve remote ads list - FileNotFoundException.");
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				Log.e("SmartAd",
						"AdsMgr: failed to retrieve remote ads list - IOException.");
				e.printStackTrace();
				return false;
			}

			// Forced parse so the cache reflects the file just written rather than the previous
			// list.
			AdsList adslist = AdsMgr.getLatestAds(true);

			AdsHistoryMgr.updateAdsHistory(adslist);

			CategoryMgr.updateFilters(context, adslist.categories);

			// Pause limits come from the server list and are written into the Settings object in
			// place before saveSettings.
			settings.minUserPauseDuration = adslist.minUserPauseDuration;
			settings.maxUserPauseDuration = adslist.maxUserPauseDuration;
			SettingsMgr.saveSettings();

			if (canNotifyNeverSeenDeal && settings.newDealsNotifications
					&& AdsHistoryMgr.hasNeverSeenDeals(context, adslist)) {
				NotificationMgr.showNeverSeenDealsNotification(context);
				AdsHistoryMgr.markAllDealsSeen(context);
			}
			result = true;
		}

		return result;
	}

	public static AdsList getLatestAds(boolean forceparse) {
		if (currentAdsList == null || forceparse) {
			File adslistFile = new File(Utils.getRootFolder() + "/adslist.xml");
			// A missing file yields a fresh empty list that is not cached, so later calls look for
			// the file again.
			if (!adslistFile.exists()) {
				return new AdsList();
			} else {
				try {
					AdsListParser parser = new AdsListParser();
					currentAdsList = parser.readAdItems(new FileInputStream(
							adslistFile));
					currentAdsList.prepareListItems();
				} catch (Exception e) {
					Log.e("SmartAd", "Failed to read ads list file.");
					e.printStackTrace();
					// On any read error an empty list is returned instead, and that list is not
					// stored in the cache.
					return new AdsList();
				}
			}
		}
		return currentAdsList;
	}

	// Picks an ad at random, weighted by notification priority
	public static AdItem getHighlightAd(Context context) {
		AdsList ads = AdsMgr.getLatestAds(false);

		if (ads == null) {
			return null;
		}

		int len = ads.adItems.size();

		if (ads.adItems.size() == 0) {
			return null;
		}

		// Example: priorities 1, 3, 2 give a total of 6 and a draw from 0 to 5; 0 picks the first
		// ad, 1 to 3 the second, 4 to 5 the third, so the odds are 1/6, 3/6 and 2/6.
		int totalpriority = 0;
		for (int i = 0; i < len; i++) {
			totalpriority += ads.adItems.get(i).notificationPriority;
		}

		int lookedvalue = (int) (Math.random() * totalpriority);
		int currentvalue = 0;
		for (int i = 0; i < len; i++) {
			int adpriority = ads.adItems.get(i).notificationPriority;

			// An ad with priority 0 covers an empty range and is never picked; if all are 0 the
			// total is 0, the draw is 0 and the method returns null.
			if (lookedvalue >= currentvalue
					&& lookedvalue < currentvalue + adpriority) {
				return ads.adItems.get(i);
			}
			currentvalue += adpriority;
		}

		return null;
	}

	public static AdItem getSampleAd(Context context) {
		AdItem item = new AdItem();
		item.advertiser = context.getString(R.string.smad_sample_ad_advertiser);
		item.city = context.getString(R.string.smad_sample_ad_city);
		item.catid = -99;
		item.distance = 23.5;
		item.offer = context.getString(R.string.smad_sample_ad_offer);
		item.background = System.getProperty("smartad.imageserver", "http://www.adserver.example") + "/permanent/carshop20121109.jpg";

		Calendar cal = Calendar.getInstance();

		// Calendar.add is cumulative, so validity starts 15 days from now and ends 30 days from
		// now, both stored as whole seconds since the epoch.
		cal.add(Calendar.DAY_OF_YEAR, 15);
		item.validitystart = (int) (cal.getTime().getTime() / 1000);
		cal.add(Calendar.DAY_OF_YEAR, 15);
		item.validityend = (int) (cal.getTime().getTime() / 1000);

		return item;
	}
}
