/*
 * Tests the ad module's background side: starting and cancelling through MMDSmartAd, the periodic
 * alarm tick, and the CHECK_INSTANCES broadcast between packages. It also covers the user pause
 * window, highlight picking, and what settings, history and request parameters persist or reach
 * the server. Each test starts from the fresh state and default ads.xml that SmartAdTestBase sets
 * up. Results are read from Robolectric's shadow notification and alarm services and from the
 * requests and uploads the server records.
 */
package com.obrovia.smartad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obrovia.smartad.model.AdItem;
import com.obrovia.smartad.model.AdsHistory;
import com.obrovia.smartad.model.AdsHistoryMgr;
import com.obrovia.smartad.model.AdsList;
import com.obrovia.smartad.model.AdsMgr;
import com.obrovia.smartad.model.CategoryMgr;
import com.obrovia.smartad.model.Settings;
import com.obrovia.smartad.model.SettingsMgr;
import com.obrovia.smartad.model.StatsMgr;
import com.obrovia.smartad.model.Utils;
import com.obrovia.smartad.parsers.AdsHistoryParser;
import com.obrovia.smartad.receivers.GlobalControlReceiver;
import com.obrovia.smartad.receivers.PeriodicTaskReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class SmartAdServiceTest extends SmartAdTestBase {
	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private AlarmManager alarms() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/** The alarm's broadcast to the receiver, which finishes once its work is done */
	private void tick() throws Exception {
		PeriodicTaskReceiver receiver = new PeriodicTaskReceiver();
		java.lang.reflect.Method pending = org.robolectric.shadows.ShadowBroadcastPendingResult.class
				.getDeclaredMethod("create", int.class, String.class, android.os.Bundle.class, boolean.class);
		pending.setAccessible(true);
		android.content.BroadcastReceiver.PendingResult result = (android.content.BroadcastReceiver.PendingResult) pending.invoke(null, 0, null, null, false);
		receiver.setPendingResult(result);
		receiver.onReceive(app, new Intent(app, PeriodicTaskReceiver.class));
		((org.robolectric.shadows.ShadowBroadcastPendingResult) org.robolectric.shadow.api.Shadow.extract(result)).getFuture().get(10, java.util.concurrent.TimeUnit.SECONDS);
	}

	@Test
	public void startShowsDealAndSchedulesCheckThenCancelRemovesBoth() throws Exception {
		// Fetching first gives MMDSmartAd ads to show. Constructing it posts notification 66097,
		// schedules an alarm and records this package as controller, and cancel removes both the
		// notification and the alarm.
		AdsMgr.fetchAdsList(app, false);
		new MMDSmartAd(app);
		assertNotNull(shadowOf(notifications()).getNotification(66097));
		assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
		assertEquals(app.getPackageName(), SettingsMgr.getSettings(app, true).controllingPackage);

		MMDSmartAd.cancel(app);
		assertNull(shadowOf(notifications()).getNotification(66097));
		assertNull(shadowOf(alarms()).getNextScheduledAlarm());
	}

	@Test
	public void periodicTickFetchesStoresNotifiesUploadsAndRearms() throws Exception {
		// Notifications are turned on and a viewed ad is queued so the tick has stats to upload.
		Settings settings = SettingsMgr.getSettings(app, false);
		settings.newDealsNotifications = true;
		SettingsMgr.saveSettings();
		StatsMgr.addViewedAd("a1");

		tick();
		// A single tick writes adslist.xml and sends its request with version=7. It stores three
		// ads in the list and history, loads two category filters and the pause length, posts both
		// notifications, uploads the a1 view and re-arms the alarm.
		assertTrue(new File(Utils.getRootFolder() + "/adslist.xml").exists());
		assertTrue(server.adsRequests.get(0).contains("&version=7"));
		assertEquals(3, AdsMgr.getLatestAds(false).adItems.size());
		assertEquals(3, AdsHistoryMgr.getAdsHistory().adsHistoryList.size());
		assertEquals(2, CategoryMgr.getFilters(app).size());
		assertEquals(3600, SettingsMgr.getSettings(app, false).minUserPauseDuration);
		assertNotNull(shadowOf(notifications()).getNotification(66098));
		assertNotNull(shadowOf(notifications()).getNotification(66097));
		assertEquals(1, server.uploadedStats.size());
		assertTrue(server.uploadedStats.get(0).contains("\"adId\":\"a1\""));
		assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());
	}

	@Test
	public void periodicTickOfAnotherControllerOnlyClearsItsNotification() throws Exception {
		// With another package as controller and a service check just recorded, the tick sends no
		// ads request and clears this app's notification.
		Settings settings = SettingsMgr.getSettings(app, false);
		settings.controllingPackage = "com.other.app";
		settings.latestServiceCheckTime = Utils.getCurrentTimestampGMT();
		SettingsMgr.saveSettings();
		tick();
		assertTrue(server.adsRequests.isEmpty());
		assertNull(shadowOf(notifications()).getNotification(66097));
	}

	@Test
	public void checkInstancesFromAnotherPackageRemovesPermanentNotification() throws Exception {
		AdsMgr.fetchAdsList(app, false);
		new MMDSmartAd(app);
		// A CHECK_INSTANCES broadcast naming this package keeps the notification; one naming
		// another package removes it.
		Intent ours = new Intent("com.obrovia.smartad.CHECK_INSTANCES").putExtra("controllingPackage", app.getPackageName());
		new GlobalControlReceiver().onReceive(app, ours);
		assertNotNull(shadowOf(notifications()).getNotification(66097));

		Intent other = new Intent("com.obrovia.smartad.CHECK_INSTANCES").putExtra("controllingPackage", "com.other.app");
		new GlobalControlReceiver().onReceive(app, other);
		assertNull(shadowOf(notifications()).getNotification(66097));
	}

	@Test
	public void pauseWindowHoldsWithinMinimumAndBetweenMinAndMaxOnlyWithoutNewDeals() throws Exception {
		AdsMgr.fetchAdsList(app, false);
		Settings settings = SettingsMgr.getSettings(app, false);
		// Pause times are set directly on the cached Settings. At 10 seconds ago the system is
		// still paused. At 5000 seconds ago it is paused only once every fetched deal is marked
		// seen. At 8000 seconds ago it is no longer paused, even then.
		long now = Utils.getCurrentTimestampGMT();
		settings.userPauseTime = now - 10;
		assertTrue(SettingsMgr.isSystemPausedForAWhile(app));
		settings.userPauseTime = now - 5000;
		assertFalse("unseen deals end the pause", SettingsMgr.isSystemPausedForAWhile(app));
		AdsHistoryMgr.markAllDealsSeen(app);
		assertTrue(SettingsMgr.isSystemPausedForAWhile(app));
		settings.userPauseTime = now - 8000;
		assertFalse(SettingsMgr.isSystemPausedForAWhile(app));
	}

	@Test
	public void highlightPicksOnlyAdsWithPriority() throws Exception {
		AdsMgr.fetchAdsList(app, false);
		// Drawn 50 times, so that w1 coming back on any call fails the test.
		for (int i = 0; i < 50; i++) {
			AdItem ad = AdsMgr.getHighlightAd(app);
			assertNotEquals("w1 has priority 0", "w1", ad.id);
		}
		// With no ads served there is nothing to highlight, and getHighlightAd returns null.
		serveAds("ads-none.xml");
		AdsMgr.fetchAdsList(app, false);
		assertNull(AdsMgr.getHighlightAd(app));
	}

	@Test
	public void settingsAndHistorySurviveAReload() throws Exception {
		AdsMgr.fetchAdsList(app, false);
		// Changes go to the cached Settings and a filter, are saved, then read back with
		// getSettings(app, true); deviceId must be non-empty and kept across the reload.
		Settings settings = SettingsMgr.getSettings(app, false);
		String deviceId = settings.deviceId;
		settings.sortOrder = Settings.SortOrder.SORT_BY_EXPIRATION_DATE;
		settings.updatesDelay = 86400;
		settings.automaticUpdates = false;
		CategoryMgr.getFilters(app).get(1).enabled = false;
		SettingsMgr.saveSettings();
		Settings read = SettingsMgr.getSettings(app, true);
		assertFalse(deviceId.isEmpty());
		assertEquals(deviceId, read.deviceId);
		assertEquals(Settings.SortOrder.SORT_BY_EXPIRATION_DATE, read.sortOrder);
		assertEquals(86400, read.updatesDelay);
		assertFalse(read.automaticUpdates);
		assertEquals("4", CategoryMgr.getFilteredCategoriesURLEntity(app));

		// After all deals are marked seen, adshistory.xml is parsed directly: it holds three
		// entries with a1 first, and the third has a notification date set.
		AdsHistoryMgr.markAllDealsSeen(app);
		AdsHistory history = new AdsHistoryParser().readAdsHistory(new FileInputStream(Utils.getRootFolder() + "/adshistory.xml"));
		assertEquals(3, history.adsHistoryList.size());
		assertEquals("a1", history.adsHistoryList.get(0).id);
		assertTrue(history.adsHistoryList.get(2).notificationDate > 0);
	}

	@Test
	public void sortOrderAndFiltersGoToTheServer() throws Exception {
		// The first request uses the proximity sort. After switching to the expiry sort and
		// disabling filter 0, the second request carries nocat=3 and sort=expdate, and the list it
		// returns keeps one geo ad, a2, and one web ad.
		AdsMgr.fetchAdsList(app, false);
		SettingsMgr.getSettings(app, false).sortOrder = Settings.SortOrder.SORT_BY_EXPIRATION_DATE;
		CategoryMgr.getFilters(app).get(0).enabled = false;
		AdsMgr.fetchAdsList(app, false);
		assertTrue(server.adsRequests.get(0).endsWith("&sort=proximity"));
		assertTrue(server.adsRequests.get(1).contains("&nocat=3&"));
		assertTrue(server.adsRequests.get(1).endsWith("&sort=expdate"));
		AdsList list = AdsMgr.getLatestAds(false);
		assertEquals(1, list.geoAdItems.size());
		assertEquals("a2", list.geoAdItems.get(0).id);
		assertEquals(1, list.webAdItems.size());
	}
}
