/*
 * Keeps the favorite ads in a static AdsList loaded lazily from favoriteAds.xml in the root
 * folder. getAds reads the file once per process and caches the result, even the empty list used
 * after a missing file or a read error. saveAsFavorite and removeAd change that in-memory list and
 * then call saveFavorites, which rebuilds the whole XML document from the list and overwrites the
 * file, so memory is the source and the file is a full snapshot. getAds reads the file back with
 * AdsListParser, so the layout written here must stay one that parser accepts.
 */
package com.obrovia.smartad.model;

import android.content.Context;
import android.util.Log;

import com.obrovia.smartad.parsers.AdsListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ListIterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FavoritesMgr {
	/**
	 * In-memory favorites; null means not yet loaded, and removeAd and saveFavorites then do
	 * nothing to the list.
	 */
	private static AdsList currentAdsList = null;

	public static AdsList getAds() {
		if (currentAdsList == null) {
			File adslistFile = new File(Utils.getRootFolder()
					+ "/favoriteAds.xml");
			if (!adslistFile.exists()) {
				// Unlike AdsMgr, the empty list is cached here, so the file is not looked for
				// again in this run.
				currentAdsList = new AdsList();
			} else {
				try {
					AdsListParser parser = new AdsListParser();
					currentAdsList = parser.readAdItems(new FileInputStream(
							adslistFile));
				} catch (Exception e) {
					Log.e("SmartAd",
							"Failed to read favorite ads list file.");
					e.printStackTrace();
					currentAdsList = new AdsList();
				}
			}
		}
		return currentAdsList;
	}

	/** False for an ad already saved, whether or not the favorites were read in this run */
	public static boolean canAddAsFavorite(AdItem ad) {
		// getAds fills currentAdsList, which the loop then reads directly; ids are compared with
		// equals.
		if (getAds() != null) {
			for (int i = 0; i < currentAdsList.adItems.size(); i++) {
				if (currentAdsList.adItems.get(i).id.equals(ad.id)) {
					return false;
				}
			}
		}
		return true;
	}

	public static boolean saveAsFavorite(Context context, AdItem ad) {
		boolean saved = false;

		// Loading first makes the new ad join the saved favorites instead of producing a file
		// holding only this ad.
		if (currentAdsList == null) {
			FavoritesMgr.getAds();
		}

		if (currentAdsList == null){
			Log.e("SmartAd","Failed to save as favorite: unable to read ads");
		}else{
			// The statistic is recorded before the write, so it counts even if saving fails.
			StatsMgr.addAddToFavorite(ad.id);
			// Appended as given with no duplicate filtering; after a failed save it stays in
			// memory while the method returns false.
			currentAdsList.adItems.add(ad);
			if (FavoritesMgr.saveFavorites()) {
				saved = true;
			}
		}
		return saved;
	}

	public static void removeAd(String adId) {

		// Favorites not yet loaded in this run are left untouched, both in memory and on disk.
		if(currentAdsList==null){
			return;
		}
		
		// Walks from the end, so with duplicate ids only the last matching entry is removed.
		ListIterator<AdItem> iter = currentAdsList.adItems
				.listIterator(currentAdsList.adItems.size());
		while (iter.hasPrevious()) {
			AdItem ad = iter.previous();
			if (ad.id.equals(adId)) {
				iter.remove();
				break;
			}
		}
		// The file is rewritten even when no ad matched.
		FavoritesMgr.saveFavorites();

	}

	public static boolean saveFavorites() {
		boolean saved = false;

		if (currentAdsList == null) {
			Log.e("SmartAd", "Cannot save empty favorites!");
		} else {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.newDocument();
				Element eroot;
				Element eads;
				Element el;
				int i;

				// Resulting layout: a favorites root holding an empty config element and an ads
				// element with one ad child per item.
				eroot = doc.createElement("favorites");
				doc.appendChild(eroot);

				// Config section
				eroot.appendChild(doc.createElement("config"));

				// Ads
				eads = doc.createElement("ads");
				eroot.appendChild(eads);

				for (i = 0; i < currentAdsList.adItems.size(); i++) {
					AdItem item = currentAdsList.adItems.get(i);
					Element ead = doc.createElement("ad");

					// Booleans are written as 1 or 0 and numbers through string concatenation.
					ead.setAttribute("cannotify", item.canNotify ? "1" : "0");
					ead.setAttribute("type", item.getTypeString());
					ead.setAttribute("format", item.getFormatString());
					ead.setAttribute("cdate", item.creationdate + "");
					eads.appendChild(ead);

					el = doc.createElement("address");
					ead.appendChild(el);
					// Free-text fields go in CDATA sections so their characters are kept without
					// escaping; ids and numbers go in plain text nodes.
					el.appendChild(doc.createCDATASection(item.address));
					el = doc.createElement("advertiser");
					ead.appendChild(el);
					el.appendChild(doc.createCDATASection(item.advertiser));
					el = doc.createElement("background");
					ead.appendChild(el);
					el.appendChild(doc.createCDATASection(item.background));
					el = doc.createElement("catid");
					ead.appendChild(el);
					el.appendChild(doc.createTextNode(item.catid + ""));
					el = doc.createElement("city");
					ead.appendChild(el);
					el.appendChild(doc.createCDATASection(item.city));
					el = doc.createElement("id");
					ead.appendChild(el);
					el.appendChild(doc.createTextNode(item.id));
					el = doc.createElement("offer");
					ead.appendChild(el);
					el.appendChild(doc.createCDATASection(item.offer));
					el = doc.createElement("offerlong");
					ead.appendChild(el);
					el.appendChild(doc.createCDATASection(item.offerlong));
					el = doc.createElement("phonenumber");
					ead.appendChild(el);
					el.appendChild(doc.createCDATASection(item.phonenumber));
					el = doc.createElement("website");
					ead.appendChild(el);
					el.appendChild(doc.createCDATASection(item.website));
					el = doc.createElement("websitedisplay");
					ead.appendChild(el);
					el.appendChild(doc.createCDATASection(item.websitedisplay));
					el = doc.createElement("shareurl");
					ead.appendChild(el);
					el.appendChild(doc.createCDATASection(item.shareurl));

					el = doc.createElement("actionbutton");
					ead.appendChild(el);
					el.setAttribute("type", item.actionButton.type + "");
					el.appendChild(doc.createTextNode(item.actionButton.text));

					el = doc.createElement("barcode");
					ead.appendChild(el);
					el.appendChild(doc.createCDATASection(item.barcode));

					el = doc.createElement("distance");
					ead.appendChild(el);
					el.appendChild(doc.createTextNode(item.distance + ""));
					el = doc.createElement("latitude");
					ead.appendChild(el);
					el.appendChild(doc.createTextNode(item.latitude + ""));
					el = doc.createElement("longitude");
					ead.appendChild(el);
					el.appendChild(doc.createTextNode(item.longitude + ""));
					el = doc.createElement("validitystart");
					ead.appendChild(el);
					el.appendChild(doc.createTextNode(item.validitystart + ""));
					el = doc.createElement("validityend");
					ead.appendChild(el);
					el.appendChild(doc.createTextNode(item.validityend + ""));
					el = doc.createElement("bookingurl");
					ead.appendChild(el);
					el.appendChild(doc.createCDATASection(item.bookingurl));
					el = doc.createElement("pricestd");
					ead.appendChild(el);
					// Each price keeps its currency and currency placement as attributes, with the
					// value as text.
					el.setAttribute("currency", item.pricestd.currency);
					el.setAttribute("currencybefore",
							item.pricestd.showCurrencyBefore ? "1" : "0");
					el.appendChild(doc.createTextNode(item.pricestd.value + ""));
					el = doc.createElement("pricereal");
					ead.appendChild(el);
					el.setAttribute("currency", item.pricereal.currency);
					el.setAttribute("currencybefore",
							item.pricereal.showCurrencyBefore ? "1" : "0");
					el.appendChild(doc
							.createTextNode(item.pricereal.value + ""));
					el = doc.createElement("coupon");
					ead.appendChild(el);
					el.appendChild(doc.createCDATASection(item.coupon));

				}

				Utils.checkFolders();

				// Save the favorites to the file.
				try (FileOutputStream fos = new FileOutputStream(
						Utils.getRootFolder() + "/favoriteAds.xml")) {
					// getBytes uses the platform default charset.
					String xmlcontent = XMLUtils.getStringFromNode(doc);
					fos.write(xmlcontent.getBytes());
				}

				Log.v("SmartAd", "Favorites saved.");
				saved = true;
			} catch (Exception e) {
				Log.e("SmartAd",
						"Failed to save favorites to external storage.");
				e.printStackTrace();
			}
		}
		return saved;
	}
}
