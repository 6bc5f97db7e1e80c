/*
 * Holds one fetched batch of ads with its location label, pause bounds and category names.
 * prepareListItems splits adItems by type into geoAdItems and webAdItems, which getMostRecentDeal
 * reads, so it needs rerunning whenever adItems changes.
 */
package com.obrovia.smartad.model;

import java.util.ArrayList;

public class AdsList {

    public long updatedDate = 0;
    public String readableLocation = "";
    public long minUserPauseDuration = Settings.MIN_USER_PAUSE_DURATION_DEFAULT;
    public long maxUserPauseDuration = Settings.MAX_USER_PAUSE_DURATION_DEFAULT;

    public ArrayList<AdItem> adItems = null;

    public ArrayList<AdItem> geoAdItems = null;
    public ArrayList<AdItem> webAdItems = null;

    public ArrayList<Category> categories = null;

    public AdsList() {
        adItems = new ArrayList<AdItem>();
        geoAdItems = new ArrayList<AdItem>();
        webAdItems = new ArrayList<AdItem>();
        categories = new ArrayList<Category>();
    }

    public void prepareListItems() {
        int i;

        // prepare GEO items
        geoAdItems.clear();
        for (i = 0; i < adItems.size(); i++) {
            if (adItems.get(i).type == AdItem.AdType.GEO) geoAdItems.add(adItems.get(i));
        }

        // prepare WEB items
        webAdItems.clear();
        for (i = 0; i < adItems.size(); i++) {
            if (adItems.get(i).type == AdItem.AdType.WEB) webAdItems.add(adItems.get(i));
        }
    }

    /**
     * Any type other than GEO reads the web list. Strict > keeps the earliest of equal dates and
     * skips dates of 0 or less, so creationdates 5, 9, 9 return the second ad, and an empty or
     * all-zero list returns null.
     */
    public AdItem getMostRecentDeal(AdItem.AdType type) {
        ArrayList<AdItem> ads;
        if (type == AdItem.AdType.GEO) ads = geoAdItems;
        else ads = webAdItems;
        long mostRecentTimestamp = 0;
        AdItem mostRecentAd = null;
        for (int i = 0; i < ads.size(); i++) {
            if (ads.get(i).creationdate > mostRecentTimestamp) {
                mostRecentAd = ads.get(i);
                mostRecentTimestamp = mostRecentAd.creationdate;
            }
        }
        return mostRecentAd;
    }

    /**
     * Returns the name of the first category with that id, or an empty string when none matches.
     */
    public String getCategoryName(int catid) {
        for (int j = 0; j < categories.size(); j++) {
            if (categories.get(j).id == catid) {
                return categories.get(j).name;
            }
        }
        return "";
    }
}
