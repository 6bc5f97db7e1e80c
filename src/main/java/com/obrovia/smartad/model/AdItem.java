/*
 * Serializable data for one ad or deal: advertiser contact links, offer text, standard and real
 * prices, validity window, location and notification hints, with helpers turning its two enums
 * into lowercase strings.
 */
package com.obrovia.smartad.model;

import java.io.Serializable;

public class AdItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Codes stored in ActionButton.type; a new ActionButton starts as DEAL_ACTION_UNDEFINED.
     */
    public static final int DEAL_ACTION_UNDEFINED = -1;
    public static final int DEAL_ACTION_SHARE = 1;
    public static final int DEAL_ACTION_DIRECTIONS = 2;
    public static final int DEAL_ACTION_VIEW_DETAILS = 3;
    public static final int DEAL_ACTION_VIEW = 4;
    public static final int DEAL_ACTION_NEW_DEAL_NOTIFICATION = 5;
    public static final int DEAL_ACTION_ADD_TO_FAVORITES = 6;
    public static final int DEAL_ACTION_CALL = 7;
    public static final int DEAL_ACTION_VIEW_WEBSITE = 8;
    public static final int DEAL_ACTION_BOOK_ONLINE = 9;

    public enum AdType {GEO, WEB};
    public enum AdFormat {LARGE, SMALL};

    /**
     * AdsHistoryMgr only picks ads with canNotify set for an instant notification, preferring the
     * lowest notificationPriority.
     */
    public boolean canNotify = false;
    public int notificationPriority = 1;

    public String id = "";
    /**
     * AdsList.getMostRecentDeal compares this value; an ad left at 0 is never chosen there.
     */
    public long creationdate = 0;

    public AdType type = AdType.GEO;
    public AdFormat format = AdFormat.LARGE;

    public String advertiser = "";

    public String phonenumber = "";
    public String websitedisplay = "";
    public String website = "";
    public String shareurl = "";
    public ActionButton actionButton = new ActionButton();

    public String offer = "";
    public String offerlong = "";
    public int catid = 0;

    public String barcode = "";
    public String bookingurl = "";


    public Price pricestd = new Price();
    public Price pricereal = new Price();

    public long validitystart = 0;
    public long validityend = 0;

    public String background = "";
    public String coupon = "";

    public double latitude = 0;
    public double longitude = 0;
    public String city = "";
    public String address = "";
    public double distance = 0;

    /**
     * The nested types are Serializable too, so an AdItem holding them can be serialized as a
     * whole.
     */
    public static class Price implements Serializable {
        /**
         * -1 is the default until a price is assigned.
         */
        public float value = -1;
        public String currency = "";
        public boolean showCurrencyBefore = false;
    }

    public static class ActionButton implements Serializable {
        public int type = DEAL_ACTION_UNDEFINED;
        public String text = "";
    }

    public AdItem() {
    }

    /**
     * Only GEO maps to "geo"; any other type, including WEB, falls through to "web".
     */
    public String getTypeString() {
        String str = "web";
        switch (type) {
            case GEO:
                str = "geo";
                break;
        }
        return str;
    }

    /**
     * Only LARGE maps to "large"; SMALL yields "small".
     */
    public String getFormatString() {
        String str = "small";
        switch (format) {
            case LARGE:
                str = "large";
                break;
        }
        return str;
    }
}
