/*
 * Exercises the ad module's screens under Robolectric: the startup offers list, ad details,
 * favorites and settings, against the server set up by SmartAdTestBase. Tests build activities
 * with Robolectric, answer AlertDialogs by button and idle the main looper after each click so
 * posted UI work runs. List contents load in the background, so waitUntilShown polls until the
 * target view turns visible. The checks then read started intents, the settings and favorites
 * managers, the stats uploaded to the server, or the ads file, which some tests rewrite before a
 * screen starts.
 */
package com.obrovia.smartad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.obrovia.smartad.activities.AdDetailsActivity;
import com.obrovia.smartad.activities.FavoritesActivity;
import com.obrovia.smartad.activities.SettingsActivity;
import com.obrovia.smartad.activities.StartupActivity;
import com.obrovia.smartad.model.AdItem;
import com.obrovia.smartad.model.AdsMgr;
import com.obrovia.smartad.model.CategoryMgr;
import com.obrovia.smartad.model.FavoritesMgr;
import com.obrovia.smartad.model.Settings;
import com.obrovia.smartad.model.SettingsMgr;
import com.obrovia.smartad.model.StatsMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmartAdScreensTest extends SmartAdTestBase {

	/** Runs the main looper until the view shows, while background tasks finish. */
	private static void waitUntilShown(View view) throws InterruptedException {
		// Up to 100 rounds of a 100 ms sleep plus a looper idle, so about ten seconds at most. The
		// sleep lets background threads progress, and the idle delivers their posted results to
		// the UI. The assert below fails the test if the view never shows.
		for (int i = 0; i < 100 && view.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	private static AlertDialog latestDialog() {
		// The cast throws ClassCastException if the latest dialog is not an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void answer(int button) {
		// button is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, and the idle afterwards
		// runs whatever the click posted.
		latestDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AdItem fetchedAd(int index) {
		// Fetches from the server first so getLatestAds(false) has items; with the default
		// ads.xml, index 0 is a1 and index 1 is a2.
		AdsMgr.fetchAdsList(app, false);
		return AdsMgr.getLatestAds(false).adItems.get(index);
	}

	@Test
	public void offersListLoadsAndOpensDetailsSettingsFavoritesAndQuit() throws Exception {
		// StartupActivity opens with the notifications opt-in dialog; answering positive turns
		// new-deal notifications on and records the opt-in as done.
		StartupActivity a = Robolectric.buildActivity(StartupActivity.class).setup().get();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(SettingsMgr.getSettings(app, false).newDealsNotifications);
		assertTrue(SettingsMgr.getSettings(app, false).instantNotificationsOptInDone);

		ListView geolist = a.findViewById(R.id.geolist);
		// The default data gives two geo ads, a2 second; clicking it starts AdDetailsActivity with
		// the AdItem as a Serializable extra.
		waitUntilShown(geolist);
		assertEquals(2, geolist.getAdapter().getCount());
		assertEquals("Old Town", ((android.widget.TextView) a.findViewById(R.id.readableLocation)).getText().toString());
		shadowOf(geolist).performItemClick(1);
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(AdDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("a2", ((AdItem) details.getSerializableExtra("com.obrovia.smartad.aditem")).id);

		// webMenu switches to the web list, while the settings and favorites buttons each start
		// their own activity.
		click(a, R.id.webMenu);
		assertEquals(View.VISIBLE, a.findViewById(R.id.weblist).getVisibility());
		click(a, R.id.settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		click(a, R.id.favorites);
		assertEquals(FavoritesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Answering negative on the quit dialog still stores a user pause time and finishes the
		// screen.
		click(a, R.id.quit);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(SettingsMgr.getSettings(app, false).userPauseTime > 0);
		assertTrue(a.isFinishing());
	}

	@Test
	public void offersListOpensOnTheSideWithTheNewestDealEvenWhenOneSideIsUndated() throws Exception {
		// Two runs on edited copies of the ads file. In the first, one ad's cdate becomes later
		// than all the others. In the second, two cdate attributes are removed along with their
		// leading space. In both runs the web list has to become visible.
		String ads = new String(java.nio.file.Files.readAllBytes(adsFile.toPath()));
		java.nio.file.Files.write(adsFile.toPath(), ads.replace("cdate=\"1700000050\"", "cdate=\"1800000000\"").getBytes());
		StartupActivity web = Robolectric.buildActivity(StartupActivity.class).setup().get();
		waitUntilShown(web.findViewById(R.id.weblist));
		java.nio.file.Files.write(adsFile.toPath(), ads.replace(" cdate=\"1700000100\"", "").replace(" cdate=\"1700000200\"", "").getBytes());
		StartupActivity undated = Robolectric.buildActivity(StartupActivity.class).setup().get();
		waitUntilShown(undated.findViewById(R.id.weblist));
	}

	@Test
	public void offersListFollowsTheCategoryAndSortChosenInSettings() throws Exception {
		String ads = new String(java.nio.file.Files.readAllBytes(adsFile.toPath()));
		// Appends a third geo ad, a3, in category 3 with distance 5, so the list starts with three
		// items.
		java.nio.file.Files.write(adsFile.toPath(), ads.replace("</ads>", "<ad type=\"geo\" format=\"small\"><id>a3</id><advertiser>Tea Room</advertiser>"
				+ "<catid>3</catid><distance>5</distance><validityend>1800000000</validityend></ad></ads>").getBytes());
		StartupActivity a = Robolectric.buildActivity(StartupActivity.class).setup().get();
		answer(DialogInterface.BUTTON_POSITIVE);
		ListView geolist = a.findViewById(R.id.geolist);
		waitUntilShown(geolist);
		assertEquals(3, geolist.getAdapter().getCount());

		click(a, R.id.settings);
		// The settings screen is built from the intent startup sent, and its controller is kept so
		// the test can call pause() on it later.
		org.robolectric.android.controller.ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) settings.get().findViewById(R.id.sortorder)).setSelection(1);
		((CheckBox) ((LinearLayout) settings.get().findViewById(R.id.categoriesToShowList)).getChildAt(1).findViewById(R.id.catcheck)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The offers list is checked only after settings is paused, then idled and waited on,
		// since it reloads in the background.
		settings.pause();
		shadowOf(Looper.getMainLooper()).idle();
		waitUntilShown(geolist);
		// Sort position 1 is the expiry-date sort, and the second category box stands for category
		// 4, so a2 leaves the list and a3 is expected before a1.
		assertEquals(2, geolist.getAdapter().getCount());
		assertEquals("a3", ((AdItem) geolist.getAdapter().getItem(0)).id);
		assertEquals("a1", ((AdItem) geolist.getAdapter().getItem(1)).id);
	}

	@Test
	public void offersListShowsTheSampleAdWhenThereAreNone() throws Exception {
		// ads-none.xml serves no ads. Declining the opt-in leaves notifications off, and the
		// nocontent view appears holding one sample ad.
		serveAds("ads-none.xml");
		StartupActivity a = Robolectric.buildActivity(StartupActivity.class).setup().get();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(SettingsMgr.getSettings(app, false).newDealsNotifications);
		waitUntilShown(a.findViewById(R.id.nocontent));
		assertEquals(1, ((LinearLayout) a.findViewById(R.id.adSample)).getChildCount());
	}

	@Test
	public void detailsActionsStartTheirIntentsAndRecordStats() throws Exception {
		AdItem ad = fetchedAd(0);
		Intent in = new Intent(app, AdDetailsActivity.class).putExtra("com.obrovia.smartad.aditem", ad);
		// The default time zone is Tokyo only while the activity is built, where the date text is
		// formatted, and is restored at once so later tests keep their zone.
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
		AdDetailsActivity a = Robolectric.buildActivity(AdDetailsActivity.class, in).setup().get();
		java.util.TimeZone.setDefault(zone);
		// 1700000000 is 22:13 on Nov 14, 2023 in GMT, so already the 15th in Tokyo
		assertEquals("Nov 15, 2023", ((android.widget.TextView) a.findViewById(R.id.validityStart)).getText().toString());
		// Each row gives the view id name, the expected intent action, and the expected data URI,
		// or null where the chooser has none to compare. Ids are looked up by name at run time.
		String[][] actions = {
			{"callArea", Intent.ACTION_DIAL, "tel:555 0101"},
			{"shareArea", Intent.ACTION_CHOOSER, null},
			{"directionsArea", Intent.ACTION_VIEW, "geo:0,0?q=48.5,2.25 (Blue Cafe)"},
			{"websiteArea", Intent.ACTION_VIEW, "http://cafe.example"},
			{"bookArea", Intent.ACTION_VIEW, "http://cafe.example/book"},
			{"actionbutton", Intent.ACTION_DIAL, "tel:555 0101"}};
		for (String[] action : actions) {
			click(a, a.getResources().getIdentifier(action[0], "id", a.getPackageName()));
			Intent started = shadowOf(a).getNextStartedActivity();
			// action[0] is the assertion message, so a failure names the view.
			assertEquals(action[0], action[1], started.getAction());
			if (action[2] != null) assertEquals(action[2], started.getData().toString());
		}

		// Saving a favorite shows a success dialog, hides the favorite button and stores a1 first
		// in the favorites list.
		click(a, R.id.favoriteArea);
		assertEquals(a.getString(R.string.smad_save_to_favorites_success), shadowOf(latestDialog()).getMessage().toString());
		assertEquals(View.GONE, a.findViewById(R.id.favoriteArea).getVisibility());
		assertEquals("a1", FavoritesMgr.getAds().adItems.get(0).id);
		// Nulling FavoritesMgr's cached list through reflection forces a reload, so the new
		// activity proves the favorite was stored and not just held in memory.
		java.lang.reflect.Field loaded = FavoritesMgr.class.getDeclaredField("currentAdsList");
		loaded.setAccessible(true);
		loaded.set(null, null);
		AdDetailsActivity afterRestart = Robolectric.buildActivity(AdDetailsActivity.class, in).setup().get();
		assertEquals("already a favorite", View.GONE, afterRestart.findViewById(R.id.favoriteArea).getVisibility());

		// Each click above must have recorded a stat for a1. The regex checks that each kind's
		// JSON array in the upload starts with an a1 entry.
		StatsMgr.uploadStatsToServer(app);
		String stats = server.uploadedStats.get(0);
		for (String kind : new String[] {"dviews", "calls", "shares", "directions", "swebsites", "books", "favorites"}) {
			assertTrue(kind, stats.matches(".*\"" + kind + "\":\\[\\{\"adId\":\"a1\".*"));
		}
	}

	@Test
	public void favoritesAreRefreshedListedAndRemoved() throws Exception {
		AdItem first = fetchedAd(0);
		AdItem second = fetchedAd(1);
		// The wrong distance saved with a1 is replaced when the favorites screen refreshes, which
		// gives back the fetched 1.25.
		first.distance = 99;
		FavoritesMgr.saveAsFavorite(app, first);
		FavoritesMgr.saveAsFavorite(app, second);

		FavoritesActivity a = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		ListView list = a.findViewById(R.id.list);
		waitUntilShown(list);
		assertEquals(1.25, FavoritesMgr.getAds().adItems.get(0).distance, 0.001);
		assertEquals(2, list.getAdapter().getCount());

		shadowOf(list).performItemClick(0);
		assertEquals("a1", ((AdItem) shadowOf(a).getNextStartedActivity().getSerializableExtra("com.obrovia.smartad.aditem")).id);

		// The long-click listener is called directly with a null view; confirming removes item 0,
		// a1, which leaves only a2.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, FavoritesMgr.getAds().adItems.size());
		assertEquals("a2", FavoritesMgr.getAds().adItems.get(0).id);
	}

	@Test
	public void settingsScreenSavesEachChoiceToTheSettingsFile() throws Exception {
		// Fetched first so the settings screen has the two categories it lists.
		AdsMgr.fetchAdsList(app, false);
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// After the idle, each toggle is clicked once, turning automatic updates off and new-deal
		// notifications on. Spinner position 1 is the expiry sort, and position 2 is a delay of
		// 86400 seconds.
		shadowOf(Looper.getMainLooper()).idle();
		((ToggleButton) a.findViewById(R.id.automaticUpdates)).performClick();
		((ToggleButton) a.findViewById(R.id.newDealsNotifications)).performClick();
		((Spinner) a.findViewById(R.id.sortorder)).setSelection(1);
		((Spinner) a.findViewById(R.id.updateDelay)).setSelection(2);
		LinearLayout cats = a.findViewById(R.id.categoriesToShowList);
		assertEquals(2, cats.getChildCount());
		((CheckBox) cats.getChildAt(1).findViewById(R.id.catcheck)).performClick();
		// No pause or explicit save comes before the read-back, so each choice must be saved as it
		// is made.
		shadowOf(Looper.getMainLooper()).idle();

		Settings read = SettingsMgr.getSettings(app, true);
		assertFalse(read.automaticUpdates);
		assertTrue(read.newDealsNotifications);
		assertEquals(Settings.SortOrder.SORT_BY_EXPIRATION_DATE, read.sortOrder);
		assertEquals(86400, read.updatesDelay);
		// Unticking the second category makes its id, 4, the filtered-categories entity.
		assertEquals("4", CategoryMgr.getFilteredCategoriesURLEntity(app));

		// Reopening the screen and pausing it without changes must keep nextPeriodicCheck and send
		// no broadcast. Broadcasts are cleared first so the earlier changes don't count.
		long nextCheck = read.nextPeriodicCheck;
		shadowOf(app).clearBroadcastIntents();
		org.robolectric.android.controller.ActivityController<SettingsActivity> reopened = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity again = reopened.get();
		shadowOf(Looper.getMainLooper()).idle();
		// The reopened screen shows the stored delay position and the toggle left off.
		assertEquals(2, ((Spinner) again.findViewById(R.id.updateDelay)).getSelectedItemPosition());
		assertFalse(((ToggleButton) again.findViewById(R.id.automaticUpdates)).isChecked());
		reopened.pause();
		assertEquals("opening changes nothing", nextCheck, SettingsMgr.getSettings(app, true).nextPeriodicCheck);
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}
}
