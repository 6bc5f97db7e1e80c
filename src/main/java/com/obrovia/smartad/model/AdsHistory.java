/*
 * In-memory notification history that AdsHistoryMgr caches, updates and saves as XML.
 */
package com.obrovia.smartad.model;

import java.util.ArrayList;

public class AdsHistory {

    public long lastNotification = 0;
    public ArrayList<AdsHistoryItem> adsHistoryList = new ArrayList<AdsHistoryItem>();

    public AdsHistory() {
    }
}
