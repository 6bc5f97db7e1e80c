/*
 * Keeps one process-wide Settings object cached in a static field and stored as settings.xml under
 * Utils.getRootFolder(). getSettings loads it lazily through SettingsParser. When the file is
 * missing or unreadable, it builds defaults whose device id comes from makeDeviceId and writes
 * them straight back with saveSettings. The other methods change that shared cached object and
 * then call saveSettings, which rewrites the whole file each time. The stored values track which
 * package controls the timed service, and a user pause window checked against the minimum and
 * maximum pause durations.
 */
package com.obrovia.smartad.model;

import android.content.Context;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obrovia.smartad.parsers.SettingsParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SettingsMgr {

	/**
	 * Shared cache returned by getSettings; callers receive this same instance, change it in place
	 * and then call saveSettings, which writes whatever it holds.
	 */
	private static Settings currentSettings = null;

	private static final int DONT_RUN_FROM_USER_DURATION = 24*60*60;
	/**
	 * 1*60*60 = 3600; it is added to values from Utils.getCurrentTimestampGMT, so those timestamps
	 * are counted in seconds.
	 */
	private static final int TAKE_HAND_TIMEOUT_SEC       = 1*60*60;

	/**
	 * Returns the cached Settings, reading settings.xml only on the first call or when reload is
	 * true. With reload the cached object is replaced, so references callers took earlier no
	 * longer track later changes.
	 */
	public static Settings getSettings(Context context, boolean reload) {
		if (currentSettings == null || reload) {
			File fileIn = new File(Utils.getRootFolder()+"/settings.xml");
			if (!fileIn.exists()) {
				// makeDefaultSettings both assigns currentSettings and writes the file, so the
				// next call finds a file to parse.
				makeDefaultSettings(context);
				return currentSettings;
			}
			try {
				SettingsParser sp = new SettingsParser();
				currentSettings = sp.readSettings(new FileInputStream(fileIn));
			} catch (Exception e) {
				Log.e("ObroVia", "Failed to read settings file.");
				e.printStackTrace();
				// The defaults are saved over the unreadable file, so its previous contents are
				// replaced after a parse failure.
				makeDefaultSettings(context);
				return currentSettings;
			}
		}
		return currentSettings;
	}
	
	// Called when settings are missing or can't be read, creates and saves default settings
	private static void makeDefaultSettings(Context context) {
		currentSettings = new Settings();
		// The default controller is this app's own package, so haveHandOnService answers true here
		// until the stored controller changes.
		currentSettings.controllingPackage = context.getApplicationInfo().packageName;
		// Fills the id only when the fresh Settings leaves it null or empty; an id already set by
		// the Settings constructor is kept.
		if (currentSettings.deviceId == null || currentSettings.deviceId.equals("")) {
			currentSettings.deviceId = makeDeviceId(context);
		}
		saveSettings();
	}

	// Writes current settings to settings.xml
	public static void saveSettings() {
		// The file is rebuilt from currentSettings on every call, and getSettings parses this same
		// file back through SettingsParser. Any failure while building or writing is logged and
		// swallowed, so callers get no signal that the save did not happen.
		if (currentSettings == null) {
			Log.e("ObroVia", "Cannot save empty settings!");
			return;
		}
		try {
			// Create new document
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();

			Element root = doc.createElement("settings");
			doc.appendChild(root);
			
			Element element = doc.createElement("catfilters");
			// Each filter becomes one catfilter element; booleans are stored as "1" or "0" rather
			// than true or false.
			for (int i=0;i<currentSettings.categoryFilters.size();i++) {
				CategoryFilter f = currentSettings.categoryFilters.get(i);
				Element catFilter = doc.createElement("catfilter");
				catFilter.setAttribute("id", ""+f.id);
				catFilter.setAttribute("enabled", ""+(f.enabled?"1":"0"));
				catFilter.setAttribute("canfilter", ""+(f.canFilter?"1":"0"));
				element.appendChild(catFilter);
			}
			root.appendChild(element);

			element = doc.createElement("deviceid");
			element.appendChild(doc.createTextNode(currentSettings.deviceId));
			root.appendChild(element);

			element = doc.createElement("controllingpackage");
			element.appendChild(doc.createTextNode(currentSettings.controllingPackage));
			root.appendChild(element);

			element = doc.createElement("latestservicechecktime");
			element.appendChild(doc.createTextNode(""+currentSettings.latestServiceCheckTime));
			root.appendChild(element);

			element = doc.createElement("nextperiodiccheck");
			element.appendChild(doc.createTextNode(""+currentSettings.nextPeriodicCheck));
			root.appendChild(element);

			element = doc.createElement("sortorder");
			// Only SORT_BY_PROXIMITY is written as itself; every other sort order value is stored
			// as the expiration-date order.
			if (currentSettings.sortOrder == Settings.SortOrder.SORT_BY_PROXIMITY) {
				element.appendChild(doc.createTextNode(Settings.getSortOrderString(Settings.SortOrder.SORT_BY_PROXIMITY)));
			} else {
				element.appendChild(doc.createTextNode(Settings.getSortOrderString(Settings.SortOrder.SORT_BY_EXPIRATION_DATE)));
			}
			root.appendChild(element);

			element = doc.createElement("automaticupdates");
			element.appendChild(doc.createTextNode(currentSettings.automaticUpdates?"1":"0"));
			root.appendChild(element);

			element = doc.createElement("updatesdelay");
			element.appendChild(doc.createTextNode(""+currentSettings.updatesDelay));
			root.appendChild(element);

			element = doc.createElement("newdealsnotifications");
			element.appendChild(doc.createTextNode(currentSettings.newDealsNotifications?"1":"0"));
			root.appendChild(element);

			element = doc.createElement("userpausetime");
			element.appendChild(doc.createTextNode(""+currentSettings.userPauseTime));
			root.appendChild(element);

			element = doc.createElement("minuserpauseduration");
			element.appendChild(doc.createTextNode(""+currentSettings.minUserPauseDuration));
			root.appendChild(element);

			element = doc.createElement("maxuserpauseduration");
			element.appendChild(doc.createTextNode(""+currentSettings.maxUserPauseDuration));
			root.appendChild(element);

			element = doc.createElement("instantnotificationsoptindone");
			element.appendChild(doc.createTextNode(currentSettings.instantNotificationsOptInDone?"1":"0"));
			root.appendChild(element);

			element = doc.createElement("latestinstantnotification");
			element.appendChild(doc.createTextNode(""+currentSettings.latestInstantNotification));
			root.appendChild(element);

			Utils.checkFolders();
			// The stream is opened without append, so the new document replaces the previous
			// contents of settings.xml.
			try (FileOutputStream fos = new FileOutputStream(Utils.getRootFolder()+"/settings.xml")) {
				String XMLString = XMLUtils.getStringFromNode(doc);
				// Uses the platform default charset. The stream is closed even if the write throws.
				fos.write(XMLString.getBytes());
			}
			Log.v("ObroVia", "Settings saved.");
		} catch (Exception e) {
			Log.e("ObroVia", "Failed to save settings to external storage.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Picks the first usable identifier: the Secure ANDROID_ID, then the telephony device id, then
	 * a random UUID string. ANDROID_ID is rejected when it is null, empty or equal to the one
	 * constant listed in the condition. The result is stored by makeDefaultSettings and kept in
	 * settings.xml from then on.
	 */
	private static String makeDeviceId(Context context) {
		String sDeviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);

		// Fall back to the telephony device id, then to a random id
		if (sDeviceId == null || sDeviceId.equals("") ||
				sDeviceId.equals("9774d56d682e549c")
				) {
			sDeviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			if (sDeviceId == null || sDeviceId.equals("")) {
				// A random UUID differs on every call, so this id stays stable only because it is
				// saved with the settings.
				sDeviceId = UUID.randomUUID().toString();
			}
		}
		Log.v("ObroVia", "Generated device ID "+sDeviceId);
		return sDeviceId;
	}
	
	// True if no package controls the service, we control it, or the controller hasn't checked in for an hour
	public static boolean haveHandOnService(Context context) {
		boolean handOn = false;

		String packageName = context.getApplicationInfo().packageName;
		long currentTime = Utils.getCurrentTimestampGMT();
		// Uses the cached copy without reload, so changes made to settings.xml since it was loaded
		// are not seen here.
		Settings settings = SettingsMgr.getSettings(context, false);
		// The timeout case lets another app take over once the controller has not checked in for
		// TAKE_HAND_TIMEOUT_SEC (3600 s).
		if (settings.controllingPackage.equals("") ||
				settings.controllingPackage.equals(packageName) ||
				(currentTime > settings.latestServiceCheckTime+TAKE_HAND_TIMEOUT_SEC)) {
			// Example of the timeout test: controller "other.pkg", latestServiceCheckTime 1000 and
			// now 4601 give 4601 > 4600, so control is available; at now 4600 it is not.
			handOn = true;
		} else {
			// These diagnostics go to standard output rather than to Log.
			System.out.println("Not having hand on service.");
			System.out.println("packageName="+packageName);
			System.out.println("settings.controllingPackage="+settings.controllingPackage);
			System.out.println("currentTime="+currentTime);
			System.out.println("settings.latestServiceCheckTime="+settings.latestServiceCheckTime);
		}
		return handOn;
	}
	
	// Reassert the fact we're the app controlling the timed service
	public static void rearmOrTakeHandOnService(Context context) {
		// Claims control without consulting haveHandOnService and resets latestServiceCheckTime to
		// now, so the one-hour takeover window for other packages restarts from this call.
		Settings settings = SettingsMgr.getSettings(context, false);
		String packageName = context.getApplicationInfo().packageName;
		long currentTime = Utils.getCurrentTimestampGMT();

		settings.controllingPackage = packageName;
		settings.latestServiceCheckTime = currentTime;
		SettingsMgr.saveSettings();		
	}
	
	public static void pauseSystemForAWhile(Context context) {
		// Remove the icon from the status bar
		NotificationMgr.removePermanentNotifications(context);
		// Stores now as userPauseTime after removing the permanent notifications;
		// isSystemPausedForAWhile measures the pause from this value.
		Settings settings = getSettings(context, false);
		if (settings != null) {
			// Set the pause time
			long currentTimestamp = Utils.getCurrentTimestampGMT();
			settings.userPauseTime = currentTimestamp;
			saveSettings();
		}
	}
	
	public static boolean isSystemPausedForAWhile(Context context) {
		boolean paused = false;
		// Example with minUserPauseDuration 3600, maxUserPauseDuration 86400 and now 100000: a
		// pause time of 99000 falls strictly inside the last 3600 s, so the system is paused. A
		// pause time of 50000 lies between 13600 and 96400, so it is paused only if AdsHistoryMgr
		// finds no never-seen deals. A pause time of 10000 is older than the maximum, so it is not
		// paused.
		Settings settings = getSettings(context, false);
		if (settings != null) {
			// Paused within the minimum pause duration; between the minimum and maximum
			// pause duration, paused only while there are no unseen deals.
			long currentTimestamp = Utils.getCurrentTimestampGMT();
			// A pause time equal to or later than now fails this test, because userPauseTime must
			// be strictly below currentTimestamp.
			if (settings.userPauseTime < currentTimestamp && settings.userPauseTime > currentTimestamp - settings.minUserPauseDuration) {
				paused = true;
			} else if (settings.userPauseTime >= currentTimestamp - settings.maxUserPauseDuration &&
					settings.userPauseTime <= currentTimestamp - settings.minUserPauseDuration) {
				// Only this middle window looks at the ads history, and it fetches
				// AdsMgr.getLatestAds(false) each time the check runs.
				boolean hasNeverSeenDeals = AdsHistoryMgr.hasNeverSeenDeals(context, AdsMgr.getLatestAds(false));
				if (!hasNeverSeenDeals) {
					paused = true;
				}
			}
		}
		return paused;
	}
}
