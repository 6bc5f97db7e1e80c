/*
 * Records how the user interacts with ads and uploads that record to a stats server. A single
 * static Stats object is shared by every method here. It is loaded from stats.dat in the root
 * folder on first use and written back in full after each change. Most add methods append an entry
 * only when the same ad has no entry of that kind from the same calendar day. canUploadStats
 * decides when an upload is due, and uploadStatsToServer posts the JSON form of the stats, then
 * marks them uploaded and cleans them up only after an HTTP 200.
 */
package com.obrovia.smartad.model;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class StatsMgr {
	
	/**
	 * Base URL comes from the system property smartad.statsserver when it is set, otherwise from
	 * this default; the upload path is appended to it in uploadStatsToServer.
	 */
	private static final String STATS_SERVER = System.getProperty("smartad.statsserver", "http://adv.statsserver.example");
	/**
	 * Compared against a difference of second-resolution timestamps, so 3600 means one hour.
	 */
	private static final int MIN_UPLOAD_STATS_DELAY = 3600; // In seconds, one hour
	
	/** Keeps a local copy of the real stats file */
	private static Stats stats = null;
	
	/**
	 * Adds an entry to the stats file noting that an ad has been opened because the user has touched on a notification
	 */
	public static void addOpenedFromNotifications() {
		// readStats sets a new Stats when the file is missing or unreadable, so the null branch
		// below is reached only if the file deserializes to a null object.
		if(stats == null) readStats();
		if(stats == null) {
			Log.e(Utils.LOG_ID, "Failed to add stat: NULL stat object!");
		} else {
			// No per-ad or per-day check here: every call appends an entry and rewrites the whole
			// file.
			stats.opensAdd(new Stats.OpenAdsFromNotification());
			saveStats();
		}
	}
	
	public static void addViewedAd(String adId) {
		if(stats == null) readStats();
		if(stats == null) {
			Log.e(Utils.LOG_ID, "Failed to add stat: NULL stat object!");
		} else {
			// Starting from 0 means an ad with no earlier entry is compared against the epoch,
			// which is never today, so its first view is always recorded.
			long mostRecentTimeForAd = 0;
			long currentTime = Utils.getCurrentTimestampGMT();
			for(int i = 0; i < stats.viewsSize(); i++) {
				Stats.RootAdStatItem ad = stats.viewsItemAt(i);
				if(ad.adId.equals(adId) && ad.time > mostRecentTimeForAd) mostRecentTimeForAd = ad.time;
			}
			// Example: a view of this ad was recorded at 09:00 today and the call comes at 17:00,
			// so sameDay is true, nothing is added and the file is not rewritten. Day boundaries
			// follow the device's default time zone.
			if(!Utils.sameDay(currentTime, mostRecentTimeForAd)) {
				stats.viewsAdd(new Stats.ViewAd(adId));
				saveStats();
			}
		}
	}
	
	/**
	 * Same once-per-calendar-day rule as addViewedAd, applied to the details-view list.
	 */
	public static void addDetailsViewed(String adId) {
		if(stats == null) readStats();
		if(stats == null) {
			Log.e(Utils.LOG_ID, "Failed to add stat: NULL stat object!");
		} else {
			long mostRecentTimeForAd = 0;
			long currentTime = Utils.getCurrentTimestampGMT();
			for(int i = 0; i < stats.detailsViewsSize(); i++) {
				Stats.RootAdStatItem ad = stats.detailsViewsItemAt(i);
				if(ad.adId.equals(adId) && ad.time > mostRecentTimeForAd) mostRecentTimeForAd = ad.time;
			}
			if(!Utils.sameDay(currentTime, mostRecentTimeForAd)) {
				stats.detailsViewsAdd(new Stats.ViewDetails(adId));
				saveStats();
			}
		}
	}
	
	/**
	 * Same once-per-day rule, applied to the shares list.
	 */
	public static void addSharedAd(String adId) {
		if(stats == null) readStats();
		if(stats == null) {
			Log.e(Utils.LOG_ID, "Failed to add stat: NULL stat object!");
		} else {
			long mostRecentTimeForAd = 0;
			long currentTime = Utils.getCurrentTimestampGMT();
			for(int i = 0; i < stats.sharesSize(); i++) {
				Stats.RootAdStatItem ad = stats.sharesItemAt(i);
				if(ad.adId.equals(adId) && ad.time > mostRecentTimeForAd) mostRecentTimeForAd = ad.time;
			}
			if(!Utils.sameDay(currentTime, mostRecentTimeForAd)) {
				stats.sharesAdd(new Stats.ShareAd(adId));
				saveStats();
			}
		}
	}
	
	/**
	 * Same once-per-day rule, applied to the favorites list.
	 */
	public static void addAddToFavorite(String adId) {
		if(stats == null) readStats();
		if(stats == null) {
			Log.e(Utils.LOG_ID, "Failed to add stat: NULL stat object!");
		} else {
			long mostRecentTimeForAd = 0;
			long currentTime = Utils.getCurrentTimestampGMT();
			for(int i = 0; i < stats.favoritesSize(); i++) {
				Stats.RootAdStatItem ad = stats.favoritesItemAt(i);
				if(ad.adId.equals(adId) && ad.time > mostRecentTimeForAd) mostRecentTimeForAd = ad.time;
			}
			if(!Utils.sameDay(currentTime, mostRecentTimeForAd)) {
				stats.favoritesAdd(new Stats.AddToFavorites(adId));
				saveStats();
			}
		}
	}
	
	/**
	 * Same once-per-day rule, applied to the calls list.
	 */
	public static void addMakeCall(String adId) {
		if(stats == null) readStats();
		if(stats == null) {
			Log.e(Utils.LOG_ID, "Failed to add stat: NULL stat object!");
		} else {
			long mostRecentTimeForAd = 0;
			long currentTime = Utils.getCurrentTimestampGMT();
			for(int i = 0; i < stats.callsSize(); i++) {
				Stats.RootAdStatItem ad = stats.callsItemAt(i);
				if(ad.adId.equals(adId) && ad.time > mostRecentTimeForAd) mostRecentTimeForAd = ad.time;
			}
			if(!Utils.sameDay(currentTime, mostRecentTimeForAd)) {
				stats.callsAdd(new Stats.MakeCall(adId));
				saveStats();
			}
		}
	}
	
	/**
	 * Same once-per-day rule, applied to the directions list.
	 */
	public static void addViewDirections(String adId) {
		if(stats == null) readStats();
		if(stats == null) {
			Log.e(Utils.LOG_ID, "Failed to add stat: NULL stat object!");
		} else {
			long mostRecentTimeForAd = 0;
			long currentTime = Utils.getCurrentTimestampGMT();
			for(int i = 0; i < stats.directionsSize(); i++) {
				Stats.RootAdStatItem ad = stats.directionsItemAt(i);
				if(ad.adId.equals(adId) && ad.time > mostRecentTimeForAd) mostRecentTimeForAd = ad.time;
			}
			if(!Utils.sameDay(currentTime, mostRecentTimeForAd)) {
				stats.directionsAdd(new Stats.Directions(adId));
				saveStats();
			}
		}
	}
	
	/**
	 * Same once-per-day rule, applied to the website list.
	 */
	public static void addShowWebsite(String adId) {
		if(stats == null) readStats();
		if(stats == null) {
			Log.e(Utils.LOG_ID, "Failed to add stat: NULL stat object!");
		} else {
			long mostRecentTimeForAd = 0;
			long currentTime = Utils.getCurrentTimestampGMT();
			for(int i = 0; i < stats.showWebsitesSize(); i++) {
				Stats.RootAdStatItem ad = stats.showWebsitesItemAt(i);
				if(ad.adId.equals(adId) && ad.time > mostRecentTimeForAd) mostRecentTimeForAd = ad.time;
			}
			if(!Utils.sameDay(currentTime, mostRecentTimeForAd)) {
				stats.showWebsitesAdd(new Stats.ShowWebsite(adId));
				saveStats();
			}
		}
	}
	
	public static void addShowNewDealNotification(String adId) {
		if(stats == null) readStats();
		if(stats == null) {
			Log.e(Utils.LOG_ID, "Failed to add stat: NULL stat object!");
		} else {
			// Don't check for duplicate entries
			stats.showNewDealNotificationsAdd(new Stats.ShowNewDealNotification(adId));
			saveStats();
		}
	}
	
	public static void addBook(String adId) {
		if(stats == null) readStats();
		if(stats == null) {
			Log.e(Utils.LOG_ID, "Failed to add stat: NULL stat object!");
		} else {
			// Don't check for duplicate entries
			stats.booksAdd(new Stats.Book(adId));
			saveStats();
		}
	}
	
	
	/**
	 * Serializes the whole Stats object over stats.dat. Failures are only logged, so the in-memory
	 * stats keep entries that did not reach the file.
	 */
	private static void saveStats() {
		long startTime = System.currentTimeMillis();
		
		
		try {
			Utils.checkFolders();
			try (FileOutputStream fos = new FileOutputStream(Utils.getRootFolder() + "/stats.dat")) {
				// The object stream buffers its output, and try-with-resources closes only fos.
				// The explicit close below flushes that buffer; without it the written object
				// could be lost.
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(stats);
				os.close();
			}
		} catch (FileNotFoundException e) {
			Log.e(Utils.LOG_ID, "Failed to save stats!");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(Utils.LOG_ID, "Failed to save stats!");
			e.printStackTrace();
		}
		
		// The timing covers the folder check and failed writes too. For example, a save that
		// starts at t and ends at t+2500 ms exceeds 2000, so the file is deleted. The in-memory
		// stats remain and are written again by the next save.
		long endTime = System.currentTimeMillis();
		File f = new File(Utils.getRootFolder() + "/stats.dat");
		if(endTime - startTime > 2000) {
			// Writing to this file took very long (2 seconds), delete it
			try {
				Log.w(Utils.LOG_ID, "Deleting stats file because of slow stats write operation.");
				f.delete();
			} catch (Exception e) { }
		}
	}
	
	/**
	 * On any read failure, such as a corrupt file or a class that does not match, the stats start
	 * empty. The old file is overwritten on the next save.
	 */
	private static void readStats() {
		File f = new File(Utils.getRootFolder() + "/stats.dat");
		if(!f.exists()) {
			stats = new Stats();
		} else {
			try (FileInputStream fis = new FileInputStream(f)) {
				ObjectInputStream is = new ObjectInputStream(fis);
				stats = (Stats)is.readObject();
				
				
			} catch (Exception e) {
				Log.e(Utils.LOG_ID, "Failed to read stats file!");
				e.printStackTrace();
				
				stats = new Stats();
			}
		}
	}

	public static void uploadStatsToServer(Context context) {
		
		Log.v(Utils.LOG_ID, "Uploading stats");
		// The same timestamp goes into the JSON, becomes the uploaded mark and is passed to
		// cleanup, so all three refer to one instant.
		long uploadingDate = Utils.getCurrentTimestampGMT();
		
		HttpClient httpclient = new DefaultHttpClient();
		String url = STATS_SERVER + "/remoting/upstats.php";
		
		HttpPost httppost = new HttpPost(url);
		try {
			// Add your data
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

	        nameValuePairs.add(new BasicNameValuePair("stats", stats.getJSONString(context, uploadingDate)));
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	        // Execute HTTP Post Request
	        HttpResponse response = httpclient.execute(httppost);
	        
	        // Any other status leaves lastUploaded unchanged, so the next canUploadStats call can
	        // allow a retry at once.
	        if(response.getStatusLine().getStatusCode() == 200) {
	        	stats.setUploaded(uploadingDate);
	        	stats.cleanup(uploadingDate);
	        	saveStats();
	        }
		} catch (ClientProtocolException e) {
			Log.e(Utils.LOG_ID, "Failed to upload stats.");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(Utils.LOG_ID, "Failed to upload stats.");
			e.printStackTrace();
		} finally {
			// Releases the client's connection, whatever the answer
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	/** Returns true if we're online and there have been changes to the stats since the most recent upload */
	public static boolean canUploadStats(Context context) {
		boolean result = false;
		if(Utils.deviceOnline(context)) {
			// Try to load the stats if it is null
			if(stats == null) readStats();
			if(stats == null) {
				Log.e(Utils.LOG_ID, "Failed to upload stat: NULL stat object!");
			} else {
				
				// Check if enough has passed since the last stats upload
				long currentTime = Utils.getCurrentTimestampGMT();
				// Example: lastUploaded 10000, now 13700, difference 3700 > 3600, and lastAdded
				// 13000 > 10000, so the result is true. Because of Math.abs, a clock set back by
				// more than an hour also passes this check.
				if(Math.abs(currentTime - stats.lastUploaded) > MIN_UPLOAD_STATS_DELAY) {
					System.out.println("stats.lastAdded=" + stats.lastAdded);
					System.out.println("stats.lastUploaded=" + stats.lastUploaded);
					// Check if there were additions to the stats recently 
					if(stats.lastAdded > stats.lastUploaded) {
						result = true;
					}
				}
			}
		}
		return result;
	}


}
