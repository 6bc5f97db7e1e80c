/*
 * Copies a captured video into the public Movies folder under a timestamp name with an .mp4
 * extension.
 */
package com.brinetec.key8a84329e.model;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

public class VideoMng {
	public static String saveVideoToStandardLocation(Context context, Uri capturedVideoUri) {
		return Utils.saveToStandardLocation(context, capturedVideoUri, Environment.DIRECTORY_MOVIES, ".mp4");
	}
}
