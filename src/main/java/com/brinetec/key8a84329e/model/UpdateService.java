/*
 * Registers itself for activity callbacks so it always holds the resumed activity, which is where
 * an update offer appears. backgroundCheckForUpdate queries the configured servers, stores the
 * reply in the shared RemoteInfo, and shows a dialog if the remote version is newer than the
 * loaded configuration. Accepting the update downloads the configuration, checks that it parses,
 * writes it to the configuration folder and restarts through the state machine.
 */
package com.brinetec.key8a84329e.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.brinetec.key8a84329e.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Asks the servers once per run for the latest configuration version (and whether the application
 * is blocked). A newer configuration is offered on the screen in front; when accepted, it is
 * downloaded into the configuration folder and the application restarts on it.
 */
public class UpdateService implements Application.ActivityLifecycleCallbacks {
	public static final String CONFIG_FILE = "/myeappconfig.xml";

	private final GlobalState gs;
	/**
	 * Set before the task runs, so callers see true while the request is in flight and also after
	 * it fails.
	 */
	private boolean checked = false;
	private Activity currentActivity;

	public UpdateService(GlobalState gs) {
		this.gs = gs;
		gs.registerActivityLifecycleCallbacks(this);
	}

	public boolean checked() {
		return checked;
	}

	public void backgroundCheckForUpdate() {
		checked = true;
		new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... params) {
				String reply = askServers("/remoting/checkupdate.php");
				// "success:<configuration version>:<1 when blocked>"
				String[] parts = reply == null ? new String[0] : reply.trim().split(":");
				// An empty, unreachable or malformed reply means no update and leaves the saved
				// RemoteInfo as it was.
				if (parts.length < 3 || !parts[0].equals("success"))
					return false;
				RemoteInfo info = gs.getRemoteInfo();
				info.configVersion = Integer.parseInt(parts[1]);
				info.blocked = parts[2].equals("1");
				info.save(gs);
				// For example, the reply "success:12:0" with a loaded version of 10 saves version
				// 12, not blocked, and returns true.
				return info.configVersion > gs.getConfiguration().version;
			}

			// The update is offered only if an activity is resumed when the check ends. Otherwise
			// the newer version is only remembered in RemoteInfo.
			protected void onPostExecute(Boolean newer) {
				if (newer && currentActivity != null)
					offerUpdate(currentActivity);
			}
		}.execute();
	}

	/** @return the first server's reply, or null when none answers */
	private String askServers(String page) {
		for (Configuration.Server server : gs.getConfiguration().serverList) {
			// Servers are tried in list order and the first non-null download wins. Later servers
			// are asked only when earlier ones fail.
			ByteArrayOutputStream baos = Utils.getRemoteUTF8File(server.url + page + "?account=" + gs.getString(R.string.account)
					+ "&appkey=" + gs.getString(R.string.app_key) + "&version=" + gs.getConfiguration().version);
			if (baos != null)
				return baos.toString();
		}
		return null;
	}

	private void offerUpdate(final Activity activity) {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.new_version_available)
			.setMessage(R.string.do_you_want_to_update)
			.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					downloadAndRestart(activity);
				}
			})
			.setNegativeButton(R.string.not_now, null)
			.show();
	}

	private void downloadAndRestart(final Activity activity) {
		new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... params) {
				String config = askServers("/remoting/getconfig.php");
				// The download is parsed first, so a configuration that cannot be read is never
				// written over the stored one.
				if (config == null || Configuration.read(new java.io.ByteArrayInputStream(config.getBytes())) == null)
					return false;
				File file = new File(Utils.getAppConfigurationFolder(gs.getString(R.string.app_key)) + CONFIG_FILE);
				try (FileOutputStream fos = new FileOutputStream(file)) {
					fos.write(config.getBytes());
					return true;
				} catch (Exception e) {
					Log.e("BrineTec", "Failed to store the new configuration: " + e);
					return false;
				}
			}

			protected void onPostExecute(Boolean stored) {
				// Only a stored file leads to the restart. A failure is silent apart from the log
				// entry.
				if (stored)
					gs.getStateMachine().restart(activity);
			}
		}.execute();
	}

	public void onActivityResumed(Activity activity) {
		currentActivity = activity;
	}

	public void onActivityPaused(Activity activity) {
		// Only the resumed activity clears the field, so a late pause of an older activity cannot
		// drop the newer one.
		if (currentActivity == activity)
			currentActivity = null;
	}

	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
	public void onActivityStarted(Activity activity) {}
	public void onActivityStopped(Activity activity) {}
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
	public void onActivityDestroyed(Activity activity) {}
}
