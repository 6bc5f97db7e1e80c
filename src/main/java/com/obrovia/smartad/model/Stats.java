/*
 * Collects user interactions with ads in memory, one list per event type, each event timestamped
 * when created and carrying an uploaded flag. Upload is a cycle driven by one cutoff timestamp.
 * getJSONString exports pending items at or before the cutoff, setUploaded flags items at or
 * before it, and cleanup drops uploaded items outside the cutoff's day. Passing the same cutoff to
 * the first two keeps events recorded after the snapshot pending for the next upload. The class
 * and its items are Serializable, so their serialVersionUID values must stay fixed for stored
 * instances to load.
 */
package com.obrovia.smartad.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stats implements Serializable {
	private static final long serialVersionUID = 88730L;
	
	/**
	 * Written as the "version" field of every payload.
	 */
	private int jsonOutputVersion = 1;
	
	/**
	 * Base of every event; time comes from the GMT clock when the object is constructed, not when
	 * it is added to a list.
	 */
	private static class RootStatItem implements Serializable {
		private static final long serialVersionUID = 98541L;
		public long time = Utils.getCurrentTimestampGMT();
		public boolean uploaded = false;
	};
	
	/**
	 * Adds the ad id, which getJSONAdStatArray exports as "adId".
	 */
	public static class RootAdStatItem extends RootStatItem {
		private static final long serialVersionUID = 26354L;
		public String adId;
	};
	
	/**
	 * Has no ad id, so it is exported with its time only, through getJSONGlobalStatArray.
	 */
	public static class OpenAdsFromNotification extends RootStatItem {
		private static final long serialVersionUID = 66987L;
	};
	
	public static class ViewAd extends RootAdStatItem {
		private static final long serialVersionUID = 50710L;

		public ViewAd(String adId) {
			this.adId = adId;
		}
	};
	
	public static class ViewDetails extends RootAdStatItem {
		private static final long serialVersionUID = 63407L;

		public ViewDetails(String adId) {
			this.adId = adId;
		}
	};
	
	public static class ShareAd extends RootAdStatItem {
		private static final long serialVersionUID = 60466L;

		public ShareAd(String adId) {
			this.adId = adId;
		}
	};
	
	public static class AddToFavorites extends RootAdStatItem {
		private static final long serialVersionUID = 35163L;

		public AddToFavorites(String adId) {
			this.adId = adId;
		}
	};
	
	public static class MakeCall extends RootAdStatItem {
		private static final long serialVersionUID = 27642L;

		public MakeCall(String adId) {
			this.adId = adId;
		}
	};
	
	public static class Directions extends RootAdStatItem {
		private static final long serialVersionUID = 40304L;

		public Directions(String adId) {
			this.adId = adId;
		}
	};
	
	public static class ShowWebsite extends RootAdStatItem {
		private static final long serialVersionUID = 36875L;

		public ShowWebsite(String adId) {
			this.adId = adId;
		}
	};
	
	public static class ShowNewDealNotification extends RootAdStatItem {
		private static final long serialVersionUID = 61737L;

		public ShowNewDealNotification(String adId) {
			this.adId = adId;
		}
	};
	
	public static class Book extends RootAdStatItem {
		private static final long serialVersionUID = 49519L;

		public Book(String adId) {
			this.adId = adId;
		}
	};
	
	/**
	 * lastUploaded holds the cutoff of the latest setUploaded call; lastAdded is set to the
	 * current time by every add method.
	 */
	public long lastUploaded = 0;
	public long lastAdded  = 0;
	
	/**
	 * Each list holds only its own event type; the add, size and item-at accessors below expose
	 * them one list at a time.
	 */
	private List<OpenAdsFromNotification> opensFromNotification = new ArrayList<OpenAdsFromNotification>();
	private List<ViewAd>               views                  = new ArrayList<ViewAd>();
	private List<ViewDetails>          detailsViews           = new ArrayList<ViewDetails>();
	private List<ShareAd>              shares                 = new ArrayList<ShareAd>();
	private List<AddToFavorites>       favorites              = new ArrayList<AddToFavorites>();
	private List<MakeCall>             calls                  = new ArrayList<MakeCall>();
	private List<Directions>           directions             = new ArrayList<Directions>();
	private List<ShowWebsite>          showWebsites           = new ArrayList<ShowWebsite>();
	private List<ShowNewDealNotification> showNewDealNotifications = new ArrayList<ShowNewDealNotification>();
	private List<Book>                 books                  = new ArrayList<Book>();
	
	/**
	 * Builds the upload payload from items not yet uploaded and not newer than the timestamp.
	 * It returns null if JSON building fails, so callers must check for null.
	 */
	public String getJSONString(Context context, long timestamp) {
		// Example with cutoff 500: a pending view at time 400 is exported, one at 600 waits for a
		// later upload, and one already uploaded is skipped whatever its time. Some lists go out
		// under short keys (dviews, swebsites, snewdeals), and an empty list still yields an empty
		// array.
		String text = null;
		try {
			JSONObject jData = new JSONObject();
			
			Settings settings = SettingsMgr.getSettings(context, false);

			jData.put("version", jsonOutputVersion);
			// The device id comes from the cached settings; getSettings creates and saves defaults
			// if no settings file exists.
			jData.put("did", settings.deviceId);
			jData.put("opens", getJSONGlobalStatArray(opensFromNotification, timestamp));
			jData.put("views", getJSONAdStatArray(views, timestamp));
			jData.put("dviews", getJSONAdStatArray(detailsViews, timestamp));
			jData.put("favorites", getJSONAdStatArray(favorites, timestamp));
			jData.put("directions", getJSONAdStatArray(directions, timestamp));
			jData.put("calls", getJSONAdStatArray(calls, timestamp));
			jData.put("shares", getJSONAdStatArray(shares, timestamp));
			jData.put("swebsites", getJSONAdStatArray(showWebsites, timestamp));
			jData.put("snewdeals", getJSONAdStatArray(showNewDealNotifications, timestamp));
			jData.put("books", getJSONAdStatArray(books, timestamp));
			
			text = jData.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return text;
	}
	
	/**
	 * Same filter as the ad variant, but only the time is written because these items have no ad
	 * id.
	 */
	private JSONArray getJSONGlobalStatArray(List<? extends RootStatItem> list, long timestamp) throws JSONException {
		JSONArray jViews = new JSONArray();
		for (int i=0;i<list.size();i++) {
			RootStatItem item = list.get(i);
			if (!item.uploaded && item.time <= timestamp) {
				JSONObject jItem = new JSONObject();
				jItem.put("time", item.time);
				jViews.put(jItem);
			}
		}
		return jViews;
	}
	
	private JSONArray getJSONAdStatArray(List<? extends RootAdStatItem> list, long timestamp) throws JSONException {
		JSONArray jViews = new JSONArray();
		for (int i=0;i<list.size();i++) {
			RootAdStatItem item = list.get(i);
			if (!item.uploaded && item.time <= timestamp) {
				JSONObject jItem = new JSONObject();
				jItem.put("adId", item.adId);
				jItem.put("time", item.time);
				jViews.put(jItem);
			}
		}
		return jViews;
	}
	
	// Sets all subitems with a date at or before the given timestamp as uploaded
	public void setUploaded(long timestamp) {
		// Uses the same time <= cutoff test as the exporters, so items newer than the cutoff stay
		// pending; items already uploaded are simply flagged again.
		lastUploaded = timestamp;

		setRootStatUploaded(opensFromNotification, timestamp);
		setRootStatUploaded(views, timestamp);
		setRootStatUploaded(detailsViews, timestamp);
		setRootStatUploaded(favorites, timestamp);
		setRootStatUploaded(directions, timestamp);
		setRootStatUploaded(calls, timestamp);
		setRootStatUploaded(shares, timestamp);
		setRootStatUploaded(showWebsites, timestamp);
		setRootStatUploaded(showNewDealNotifications, timestamp);
		setRootStatUploaded(books, timestamp);
	}
	
	private void setRootStatUploaded(List<? extends RootStatItem> list, long timestamp) {
		for (int i=0;i<list.size();i++) {
			if (list.get(i).time <= timestamp) {
				list.get(i).uploaded = true;
			}
		}
	}
	
	// Removes from lists all items that are uploaded and not from the same day as the given timestamp
	public void cleanup(long timestamp) {
		rootStatCleanup(opensFromNotification, timestamp);
		rootStatCleanup(views, timestamp);
		rootStatCleanup(detailsViews, timestamp);
		rootStatCleanup(favorites, timestamp);
		rootStatCleanup(directions, timestamp);
		rootStatCleanup(calls, timestamp);
		rootStatCleanup(shares, timestamp);
		rootStatCleanup(showWebsites, timestamp);
		rootStatCleanup(showNewDealNotifications, timestamp);
		rootStatCleanup(books, timestamp);
	}

	private void rootStatCleanup(List<? extends RootStatItem> list, long timestamp) {
		// Walks from the end and removes through the ListIterator, so deletions neither skip
		// elements nor raise a concurrent-modification error. Items not yet uploaded are never
		// removed, and uploaded ones on the same day as the timestamp, per Utils.sameDay, are
		// kept.
		ListIterator<? extends RootStatItem> iter = list.listIterator(list.size());
		while (iter.hasPrevious()) {
			RootStatItem item = iter.previous();
			if (item.uploaded && !Utils.sameDay(timestamp, item.time)) {
				// The item classes shown do not override toString, so this prints the default
				// class-and-hash form.
				System.out.println("cleaning up "+item.toString());
				iter.remove();
			}
		}
	}

	public void opensAdd(OpenAdsFromNotification item) {
		// Every add sets lastAdded to now, which is separate from the time stored in the item
		// itself.
		lastAdded = Utils.getCurrentTimestampGMT();
		this.opensFromNotification.add(item);
	}
	
	public int opensSize() {
		return this.opensFromNotification.size();
	}
	
	public OpenAdsFromNotification opensItemAt(int pos) {
		// Positions follow insertion order and shift when cleanup removes items; an out-of-range
		// pos throws IndexOutOfBoundsException from ArrayList.get.
		return this.opensFromNotification.get(pos);
	}
	
	public void viewsAdd(ViewAd item) {
		lastAdded = Utils.getCurrentTimestampGMT();
		this.views.add(item);
	}
	
	public int viewsSize() {
		return this.views.size();
	}
	
	public ViewAd viewsItemAt(int pos) {
		return this.views.get(pos);
	}
	
	public void detailsViewsAdd(ViewDetails item) {
		lastAdded = Utils.getCurrentTimestampGMT();
		this.detailsViews.add(item);
	}
	
	public int detailsViewsSize() {
		return this.detailsViews.size();
	}
	
	public ViewDetails detailsViewsItemAt(int pos) {
		return this.detailsViews.get(pos);
	}
	
	public void favoritesAdd(AddToFavorites item) {
		lastAdded = Utils.getCurrentTimestampGMT();
		this.favorites.add(item);
	}
	
	public int favoritesSize() {
		return this.favorites.size();
	}
	
	public AddToFavorites favoritesItemAt(int pos) {
		return this.favorites.get(pos);
	}
	
	public void directionsAdd(Directions item) {
		lastAdded = Utils.getCurrentTimestampGMT();
		this.directions.add(item);
	}
	
	public int directionsSize() {
		return this.directions.size();
	}
	
	public Directions directionsItemAt(int pos) {
		return this.directions.get(pos);
	}
	
	public void callsAdd(MakeCall item) {
		lastAdded = Utils.getCurrentTimestampGMT();
		this.calls.add(item);
	}
	
	public int callsSize() {
		return this.calls.size();
	}
	
	public MakeCall callsItemAt(int pos) {
		return this.calls.get(pos);
	}
	
	public void sharesAdd(ShareAd item) {
		lastAdded = Utils.getCurrentTimestampGMT();
		this.shares.add(item);
	}
	
	public int sharesSize() {
		return this.shares.size();
	}
	
	public ShareAd sharesItemAt(int pos) {
		return this.shares.get(pos);
	}
	
	public void showWebsitesAdd(ShowWebsite item) {
		lastAdded = Utils.getCurrentTimestampGMT();
		this.showWebsites.add(item);
	}
	
	public int showWebsitesSize() {
		return this.showWebsites.size();
	}
	
	public ShowWebsite showWebsitesItemAt(int pos) {
		return this.showWebsites.get(pos);
	}
	
	public void showNewDealNotificationsAdd(ShowNewDealNotification item) {
		lastAdded = Utils.getCurrentTimestampGMT();
		this.showNewDealNotifications.add(item);
	}
	
	public int showNewDealNotificationsSize() {
		return this.showNewDealNotifications.size();
	}
	
	public ShowNewDealNotification showNewDealNotificationsItemAt(int pos) {
		return this.showNewDealNotifications.get(pos);
	}
	
	public void booksAdd(Book item) {
		lastAdded = Utils.getCurrentTimestampGMT();
		this.books.add(item);
	}
	
	public int booksSize() {
		return this.books.size();
	}
	
	public Book booksItemAt(int pos) {
		// As with the other item-at accessors, the stored item itself is returned, so changing its
		// fields changes the list's contents.
		return this.books.get(pos);
	}
}
