/*
 * Shared setup for the ad module tests. A static server starts when the class loads, and system
 * properties point the ads, stats, favorites and image URLs at it. Before each test the served ads
 * file is reset to ads.xml and the server's request and upload logs are cleared. The managers'
 * cached static objects are also nulled and the module's root folder deleted, so data from an
 * earlier test is gone.
 */
package com.obrovia.smartad;

import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.obrovia.adserver.AdServerStandIn;
import com.obrovia.smartad.model.AdsHistoryMgr;
import com.obrovia.smartad.model.AdsMgr;
import com.obrovia.smartad.model.FavoritesMgr;
import com.obrovia.smartad.model.SettingsMgr;
import com.obrovia.smartad.model.StatsMgr;
import com.obrovia.smartad.model.Utils;

import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Starts the ad service stand-in once and gives each test a fresh module state. */
public abstract class SmartAdTestBase {
	protected static final AdServerStandIn server = startServer();
	protected static File adsFile;
	protected Application app;

	private static AdServerStandIn startServer() {
		try {
			adsFile = File.createTempFile("ads", ".xml");
			// Port 0 lets the system pick a free port, read back with getPort. The server is given
			// adsFile, which serveAds and some tests overwrite.
			AdServerStandIn s = new AdServerStandIn(0, adsFile);
			String url = "http://127.0.0.1:" + s.getPort();
			System.setProperty("smartad.adsserver", url);
			System.setProperty("smartad.statsserver", url);
			System.setProperty("smartad.favserver", url);
			System.setProperty("smartad.imageserver", url);
			return s;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Before
	public void resetModule() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// External storage is reported as mounted before anything is read or written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		serveAds("ads.xml");
		server.uploadedStats.clear();
		server.adsRequests.clear();
		for (Class<?> c : new Class<?>[] {AdsMgr.class, FavoritesMgr.class, StatsMgr.class, AdsHistoryMgr.class, SettingsMgr.class}) {
			for (Field f : c.getDeclaredFields()) {
				// Nulls each static field whose type is neither primitive nor String, which drops
				// cached lists and settings; primitive and String fields keep their values.
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive() && f.getType() != String.class) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// deleteAll removes children before their folder because File.delete fails on a non-empty
		// folder. A missing folder gives null children, and its delete returns false without
		// throwing.
		deleteAll(new File(Utils.getRootFolder()));
	}

	protected static void serveAds(String resource) throws Exception {
		// REPLACE_EXISTING overwrites whatever an earlier test or serveAds call left, and the
		// resource is looked up from the classpath root.
		Files.copy(SmartAdTestBase.class.getResourceAsStream("/" + resource), adsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static void deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) deleteAll(c);
		}
		f.delete();
	}
}
