package com.obrovia.smartad.model;

/**
 * One entry per ad id seen in an AdsList.
 */
public class AdsHistoryItem {

    public String id = "";
    public long notificationDate = 0; // unix UTC timestamp (0 if never notified)

    public AdsHistoryItem() {
    }
}
