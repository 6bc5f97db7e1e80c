package com.brinetec.key8a84329e.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.brinetec.key8a84329e.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {
	/** Set when the configuration must be read again */
	private static boolean resetRequested = false;

	/**
	 * The application object, with the configuration, state machine, update service and image
	 * cache set up on first use, the configuration files unpacked on the first start.
	 */
	public static synchronized GlobalState getApplication(Context context) {
		GlobalState gs = (GlobalState) context.getApplicationContext();
		// Built on first use and again after resetInitState.
		if (gs.getConfiguration() == null || resetRequested) {
			String appKey = gs.getString(R.string.app_key);
			File configFolder = new File(getAppConfigurationFolder(appKey));
			// Unpacked only when the folder is absent; an existing folder is used as it is.
			if (!configFolder.exists()) {
				unpackConfigurationFiles(gs.getResources().openRawResource(R.raw.configres), configFolder);
			}
			// a configuration downloaded by the update service replaces the bundled one
			File updated = new File(configFolder + UpdateService.CONFIG_FILE);
			Configuration config = null;
			try {
				config = Configuration.read(updated.exists() ? new java.io.FileInputStream(updated) : gs.getResources().openRawResource(R.raw.myeappconfig));
			} catch (java.io.FileNotFoundException e) {
				Log.e("BrineTec", "Configuration not found: " + e);
			}
			gs.setConfiguration(config);
			gs.setStateMachine(new StateMachine(config));
			gs.setRemoteInfo(RemoteInfo.read(gs));
			// The old service is unregistered so lifecycle callbacks are not received twice.
			if (gs.getUpdateService() != null)
				gs.unregisterActivityLifecycleCallbacks(gs.getUpdateService());
			gs.setUpdateService(new UpdateService(gs));
			gs.setImageCache(new MemImageCache());
			// Cleared last, after everything has been rebuilt.
			resetRequested = false;
		}
		return gs;
	}

	/** The next getApplication reads the configuration again and starts a new state machine */
	public static synchronized void resetInitState() {
		resetRequested = true;
	}

	private static void unpackConfigurationFiles(InputStream zip, File folder) {
		try (ZipInputStream zis = new ZipInputStream(zip)) {
			byte[] buffer = new byte[8192];
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
				// Entry names are used as paths relative to the folder.
				File file = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are made for files whose directory entry is absent or comes
				// later.
				file.getParentFile().mkdirs();
				try (OutputStream os = new FileOutputStream(file)) {
					// read returns -1 at the end of each entry, ending the copy of that file.
					for (int n = zis.read(buffer); n > 0; n = zis.read(buffer))
						os.write(buffer, 0, n);
				}
			}
		} catch (Exception e) {
			Log.e("BrineTec", "Failed to unpack the configuration files: " + e);
		}
	}

	/** The configuration files live on external storage, which must be mounted */
	public static boolean SDCardNeededAndAccessible() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getRootFolder() {
		// A dot-named folder on external storage.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/.brinetec";
	}

	public static String getAppConfigurationFolder(String appKey) {
		return getRootFolder() + File.separator + appKey;
	}

	public static String getConfigFileFullPath(Context context, String relPath) {
		// relPath is appended as it is, so it must start with a separator.
		return getAppConfigurationFolder(context.getString(R.string.app_key)) + relPath;
	}

	/** A new bitmap of the configuration file, or null */
	public static Bitmap getBitmapFromPath(Activity activity, String relPath) {
		return BitmapFactory.decodeFile(getConfigFileFullPath(activity, relPath));
	}

	public static void setConfigIconToImage(Context context, String relPath, ImageView image, boolean fading) {
		// A null or empty path leaves the image unchanged.
		if (relPath == null || relPath.equals(""))
			return;
		image.setImageBitmap(getApplication(context).getImageCache().loadImageFromPath(getConfigFileFullPath(context, relPath)));
	}

	public static String getSharedPrefsKey(Context context) {
		// Package name and app key joined by a dot, so each app key has its own preferences.
		return context.getPackageName() + "." + context.getString(R.string.app_key);
	}

	/** Ends the process once the screens closing now have gone */
	public static void _terminateApplication() {
		// Posted to the main looper, so it runs after the work already queued there, such as
		// screens finishing.
		new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	/** @return the extension of the last path segment with its dot, "." when there is none */
	public static String fileExtension(String path) {
		// E.g. "pics/photo.jpg" gives ".jpg", "a.tar.gz" gives ".gz", "a.b/file" gives ".".
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "." : name.substring(dot);
	}

	public static int convertDpToPx(Context context, int dp) {
		// E.g. 10 dp at density 1.5 gives 15 px, rounded.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int getScreenWidth(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	public static int getScreenHeight(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}

	public static boolean isNetworkAvailable(Context context) {
		return com.obrovia.smartad.model.Utils.deviceOnline(context);
	}

	public static ByteArrayOutputStream getRemoteUTF8File(String url) {
		return com.obrovia.smartad.model.Utils.getRemoteUTF8File(url);
	}

	/**
	 * Copies a captured or recorded file into the public folder of its kind (Environment.DIRECTORY_*).
	 * @return the path of the copy, or null on failure
	 */
	public static String saveToStandardLocation(Context context, android.net.Uri source, String directoryType, String extension) {
		if (source == null)
			return null;
		File folder = Environment.getExternalStoragePublicDirectory(directoryType);
		// Named after the current time in milliseconds plus the extension.
		File copy = new File(folder, System.currentTimeMillis() + extension);
		// Made before the copy opens its output file.
		folder.mkdirs();
		try (InputStream in = context.getContentResolver().openInputStream(source); OutputStream out = new FileOutputStream(copy)) {
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer))
				out.write(buffer, 0, n);
			return copy.getAbsolutePath();
		} catch (Exception e) {
			Log.e("BrineTec", "Failed to save " + source + ": " + e);
			// A partial copy is removed so no broken file remains.
			copy.delete();
			return null;
		}
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
