package com.brinetec.key8a84329e.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.brinetec.key8a84329e.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Files sent with forms are stored on the application's server, which names them; the form holds
 * the reference "mmdrst://name".
 */
public class RemoteStorageMng {
	public enum RemoteStorageFileType { PICTURE, BITMAP }

	public static class RemoteStorageInfo {
		public String serverURL;
		public String account;
		public String appKey;
		public String deviceID;
		public RemoteStorageFileType type;
		/** a Uri for PICTURE, a Bitmap for BITMAP */
		public Object source;
	}

	private static final int MAX_PICTURE_SIDE = 1024;

	/** Uploads the picture; blocking. @return its reference, or null on failure */
	public static String sendFileOnline(Context context, RemoteStorageInfo rsi) {
		InputStream picture = rsi.type == RemoteStorageFileType.PICTURE
				? BitmapHelper.getResizedBitmapISFromUri(context, (Uri) rsi.source, MAX_PICTURE_SIDE)
				: BitmapHelper.getResizedBitmapISFromBitmap(context, (Bitmap) rsi.source, MAX_PICTURE_SIDE);
		if (picture == null)
			return null;
		try {
			// Every query value is URL-encoded. String.valueOf turns a null deviceID into the text
			// "null" instead of throwing.
			URL url = new URL(rsi.serverURL + "/remoting/storefile.php?account=" + URLEncoder.encode(rsi.account, "UTF-8")
					+ "&appkey=" + URLEncoder.encode(rsi.appKey, "UTF-8") + "&deviceID=" + URLEncoder.encode(String.valueOf(rsi.deviceID), "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "image/jpeg");
			try (OutputStream out = connection.getOutputStream()) {
				byte[] buffer = new byte[8192];
				for (int n = picture.read(buffer); n > 0; n = picture.read(buffer))
					out.write(buffer, 0, n);
			}
			// Any status other than 200 counts as failure, and the body is not read.
			if (connection.getResponseCode() != 200)
				return null;
			String response;
			try (InputStream in = connection.getInputStream()) {
				response = new String(in.readAllBytes(), "UTF-8").trim();
			}
			return response.startsWith("success:") ? "mmdrst://" + response.substring("success:".length()) : null;
		} catch (Exception e) {
			Log.e("BrineTec", "File upload failed: " + e);
			return null;
		}
	}

	/** @return the URL of a stored file, or null */
	public static String getStoredFileURL(Context context, String reference) {
		Configuration config = Utils.getApplication(context).getConfiguration();
		if (!reference.startsWith("mmdrst://") || config.serverList.isEmpty())
			return null;
		// The account and app key come from the app's string resources, not from the
		// RemoteStorageInfo used for the upload.
		return config.serverList.get(0).url + "/remoting/getfile.php?account=" + Uri.encode(context.getString(R.string.account))
				+ "&appkey=" + Uri.encode(context.getString(R.string.app_key)) + "&file=" + Uri.encode(reference.substring("mmdrst://".length()));
	}
}
