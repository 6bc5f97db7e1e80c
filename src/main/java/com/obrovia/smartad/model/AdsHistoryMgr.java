/*
 * Records which ads have been notified in a static, lazily loaded AdsHistory that mirrors
 * adshistory.xml in the root folder and is rewritten whole after each change. updateAdsHistory
 * adds an entry with notificationDate 0 for each new ad id, and the other methods read or stamp
 * those entries with the current GMT timestamp. hasNeverSeenDeals and getAndMarkNeverSeenDeal
 * refuse to act while less than AdsMgr.INSTANT_NOTIFICATION_MIN_PERIOD_SEC has passed since the
 * settings' latestInstantNotification, and only the latter records a new notification time there.
 */
package com.obrovia.smartad.model;

import android.content.Context;
import android.util.Log;

import com.obrovia.smartad.parsers.AdsHistoryParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AdsHistoryMgr {

    /**
     * Cache shared by every method; fetchAdsHistory loads it only while it is null, so later
     * changes to the file are not reread.
     */
    private static AdsHistory history = null;

    /**
     * True when at least one ad lacks a stamped history entry, whether its entry is unstamped or
     * absent. Example: three ads, two stamped in history, give foundCnt 2, not 3, so true; an
     * empty list gives 0 equal to 0, so false.
     */
    public static boolean hasNeverSeenDeals(Context context, AdsList ads) {
        Settings settings = SettingsMgr.getSettings(context, false);

        // if there is already an instant notification since less than 24h, returns false
        long currentTs = Utils.getCurrentTimestampGMT();
        // 60 seconds of slack below 24h, so a check run a little early still passes.
        if (currentTs - settings.latestInstantNotification < AdsMgr.INSTANT_NOTIFICATION_MIN_PERIOD_SEC) {
            return false;
        }

        fetchAdsHistory();
        int foundCnt = 0;
        for (int i = 0; i < ads.adItems.size(); i++) {
            // The break counts each ad at most once even if its id appears in several entries,
            // keeping foundCnt no larger than the ad count.
            for (int j = history.adsHistoryList.size() - 1; j >= 0; j--) {
                if (ads.adItems.get(i).id.equals(history.adsHistoryList.get(j).id) && history.adsHistoryList.get(j).notificationDate != 0) {
                    foundCnt++;
                    break;
                }
            }
        }
        return (foundCnt != ads.adItems.size());
    }

    /**
     * Stamps every entry still at 0 with the current time and saves; entries already stamped keep
     * their date.
     */
    public static void markAllDealsSeen(Context context) {
        fetchAdsHistory();
        System.out.println("Marking all history deals as seen");
        for (int j = 0; j < history.adsHistoryList.size(); j++) {
            if (history.adsHistoryList.get(j).notificationDate == 0) {
                history.adsHistoryList.get(j).notificationDate = Utils.getCurrentTimestampGMT();
            }
        }
        saveHistory();
    }

    /**
     * Among ads that allow notification and have an unstamped history entry, picks the lowest
     * notificationPriority, stamps that entry and the settings' latestInstantNotification, and
     * saves both. Ads without an entry are never chosen. Example: eligible priorities 2, 1, 1
     * select the second ad, since the strict comparison keeps the first of equal values. Returns
     * null when throttled or when nothing qualifies.
     */
    public static AdItem getAndMarkNeverSeenDeal(Context context, AdsList ads) {
        Settings settings = SettingsMgr.getSettings(context, false);

        // if there is already an instant notification since less than 24h, returns null
        long currentTs = Utils.getCurrentTimestampGMT();
        if (currentTs - settings.latestInstantNotification < AdsMgr.INSTANT_NOTIFICATION_MIN_PERIOD_SEC) {
            return null;
        }

        AdItem retvalItem = null;
        AdsHistoryItem historyItem = null;
        fetchAdsHistory();
        for (int i = 0; i < ads.adItems.size(); i++) {
            for (int j = 0; j < history.adsHistoryList.size(); j++) {
                if (ads.adItems.get(i).id.equals(history.adsHistoryList.get(j).id) && history.adsHistoryList.get(j).notificationDate == 0
                        && ads.adItems.get(i).canNotify
                        && ((retvalItem == null) || (ads.adItems.get(i).notificationPriority < retvalItem.notificationPriority))) {
                    retvalItem = ads.adItems.get(i);
                    historyItem = history.adsHistoryList.get(j);
                    break;
                }
            }
        }
        if (retvalItem != null) {
            historyItem.notificationDate = Utils.getCurrentTimestampGMT();
            saveHistory();
            settings.latestInstantNotification = Utils.getCurrentTimestampGMT();
            SettingsMgr.saveSettings();
        }
        return retvalItem;
    }

    /**
     * Stamps the first unstamped entry matching the item id and saves; if none exists or all
     * matches are stamped, nothing changes and no file is written.
     */
    public static void markAsNotified(AdItem item) {
        fetchAdsHistory();
        for (int j = 0; j < history.adsHistoryList.size(); j++) {
            if (item.id.equals(history.adsHistoryList.get(j).id) && history.adsHistoryList.get(j).notificationDate == 0) {
                history.adsHistoryList.get(j).notificationDate = Utils.getCurrentTimestampGMT();
                saveHistory();
                break;
            }
        }
    }

    /**
     * Appends an unstamped entry for each ad id not yet in history and writes the file only when
     * something was added; a null list is ignored.
     */
    public static void updateAdsHistory(AdsList ads) {
        if (ads == null) {
            return;
        }
        if (history == null) {
            fetchAdsHistory();
            if (history == null) {
                Log.e("ObroVia", "Failed to fetch ads history file.");
                saveHistory();
                return;
            }
        }
        boolean needToSave = false;
        for (int i = 0; i < ads.adItems.size(); i++) {
            boolean found = false;
            for (int j = 0; j < history.adsHistoryList.size(); j++) {
                if (ads.adItems.get(i).id.equals(history.adsHistoryList.get(j).id)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                AdsHistoryItem ahi = new AdsHistoryItem();
                ahi.id = ads.adItems.get(i).id;
                history.adsHistoryList.add(ahi);
                needToSave = true;
            }
        }
        if (needToSave) {
            saveHistory();
        }
    }

    /**
     * Rebuilds the whole file from the cache as an adshistory root holding global/lastnotification
     * with a date attribute and an ads element with one ad element per entry, carrying id and
     * notified timestamp. The XML string is written with the platform default charset over the
     * previous file; any exception is logged and swallowed.
     */
    private static void saveHistory() {
        if (history == null) {
            fetchAdsHistory();
            if (history == null) {
                Log.e("ObroVia", "Failed to fetch ads history file.");
            }
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbf.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("adshistory");
            doc.appendChild(rootElement);

            Element globalsettings = doc.createElement("global");
            rootElement.appendChild(globalsettings);

            Element lastnotification = doc.createElement("lastnotification");
            lastnotification.setAttribute("date", history.lastNotification + "");
            globalsettings.appendChild(lastnotification);

            Element ads = doc.createElement("ads");
            rootElement.appendChild(ads);

            if (history != null) {
                for (int i = 0; i < history.adsHistoryList.size(); i++) {
                    Element ad = doc.createElement("ad");
                    ad.setAttribute("id", history.adsHistoryList.get(i).id);
                    ad.setAttribute("notified", history.adsHistoryList.get(i).notificationDate + "");
                    ads.appendChild(ad);
                }
            }


            Utils.checkFolders();
            FileOutputStream fos = new FileOutputStream(Utils.getRootFolder() + "/adshistory.xml");
            String xmlContent = XMLUtils.getStringFromNode(doc);
            fos.write(xmlContent.getBytes());
            fos.close();
            Log.v("ObroVia", "Ads history saved.");
        } catch (Exception e) {
            Log.e("ObroVia", "Failed to save settings to external storage.");
            e.printStackTrace();
        }
    }

    /**
     * Public accessor that falls back to a new empty AdsHistory when loading leaves the cache
     * null.
     */
    public static AdsHistory getAdsHistory() {
        if (history == null) {
            fetchAdsHistory();
            if (history == null) {
                Log.e("ObroVia", "Failed to fetch ads history file.");
                history = new AdsHistory();
            }
        }
        return history;
    }

    /**
     * Loads the cache only when it is null: a missing file or a parser that yields null leads to
     * an empty AdsHistory, and a FileNotFoundException is logged before the same fallback.
     */
    private static void fetchAdsHistory() {
        if (history == null) {

            // read the history from the file
            if (!new File(Utils.getRootFolder() + "/adshistory.xml").exists()) {
                history = new AdsHistory();
            } else {
                history = null;
                try {
                    AdsHistoryParser ahp = new AdsHistoryParser();
                    FileInputStream fis = new FileInputStream(new File(Utils.getRootFolder() + "/adshistory.xml"));
                    history = ahp.readAdsHistory(fis);
                } catch (FileNotFoundException e) {
                    Log.e("ObroVia", "Failed to fetch ads history file.");
                    e.printStackTrace();
                }
                if (history == null) {
                    history = new AdsHistory();
                }
            }
        }
    }
}
