/*
 * Keeps the one playing MediaPlayer in a static field. Playing and stopping are synchronized on
 * the class, so a new sound first stops and releases the previous player. Recorded audio is saved
 * through Utils into the music directory as .3gp.
 */
package com.brinetec.key8a84329e.model;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

/** Plays one sound at a time */
public class AudioMng {
	private static MediaPlayer player;

	/** Plays the file, stopping the sound being played */
	public static synchronized void sendPlaySoundRequest(String absolutePath) {
		sendStopSoundRequest();
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(absolutePath);
			mp.prepare();
			mp.start();
			// Stored only once playback has started; on failure the new player is released and the
			// field stays null.
			player = mp;
		} catch (Exception e) {
			Log.e("BrineTec", "Can't play sound " + absolutePath + ": " + e);
			mp.release();
		}
	}

	public static synchronized void sendStopSoundRequest() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	public static String saveAudioToStandardLocation(Context context, String recordedUriString) {
		return Utils.saveToStandardLocation(context, recordedUriString == null ? null : Uri.parse(recordedUriString), Environment.DIRECTORY_MUSIC, ".3gp");
	}
}
