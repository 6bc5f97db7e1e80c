package com.obrovia.smartad.model;

import java.util.ArrayList;

/**
 * Persisted through SettingsMgr. The defaults are set in the constructor.
 */
public class Settings {

	public String deviceId;
	public String controllingPackage;

	// ********************************************

	// Last time the service check ran
	public long latestServiceCheckTime;
	// Next time the periodic check must take place
	public long nextPeriodicCheck;

	public long userPauseTime;

	/**
	 * In seconds: 86400 and 259200. fetchAdsList replaces them with the server's values.
	 */
	public final static long MIN_USER_PAUSE_DURATION_DEFAULT = 60 * 60 * 24; // 1
																				// day
	public final static long MAX_USER_PAUSE_DURATION_DEFAULT = 60 * 60 * 24 * 3; // 3
																					// days
	public long minUserPauseDuration;
	public long maxUserPauseDuration;

	// ********************************************
	// User settings

	// Has the user been already asked for new notification opt-in
	public boolean instantNotificationsOptInDone;
	// Last time an instant notification was displayed
	public long latestInstantNotification;

	public static enum SortOrder {
		SORT_BY_PROXIMITY, // == DISTANCE
		SORT_BY_EXPIRATION_DATE, // == DATE
	}

	/**
	 * Sent as the sort parameter of the ads request. A new enum value gives "" until a case is
	 * added.
	 */
	public static String getSortOrderString(SortOrder sortOrder) {
		String result = "";
		switch (sortOrder) {
		case SORT_BY_PROXIMITY:
			result = "proximity";
			break;
		case SORT_BY_EXPIRATION_DATE:
			result = "expdate";
			break;
		}
		return result;
	}

	public SortOrder sortOrder;
	public boolean automaticUpdates;
	/**
	 * In seconds.
	 */
	public long updatesDelay;
	public boolean newDealsNotifications;
	public ArrayList<CategoryFilter> categoryFilters;

	public Settings() {
		deviceId = "";
		controllingPackage = "";

		latestServiceCheckTime = 0;
		nextPeriodicCheck = 0;
		userPauseTime = 0;
		minUserPauseDuration = MIN_USER_PAUSE_DURATION_DEFAULT;
		maxUserPauseDuration = MAX_USER_PAUSE_DURATION_DEFAULT;

		// User settings
		this.instantNotificationsOptInDone = false;
		this.latestInstantNotification = 0;

		this.sortOrder = SortOrder.SORT_BY_PROXIMITY;
		this.automaticUpdates = true;
		this.updatesDelay = 3600; // 1 hour
		// Off by default, so never-seen deal notifications need an opt-in.
		this.newDealsNotifications = false;

		// Empty until updateFilters adds ids from the server list.
		this.categoryFilters = new ArrayList<CategoryFilter>();
	}

}
