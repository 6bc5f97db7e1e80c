/*
 * Scales pictures down and turns them into in-memory JPEG streams at quality 90, starting either
 * from a content URI or from a Bitmap. Captured pictures are saved through Utils into the pictures
 * directory as .jpg.
 */
package com.brinetec.key8a84329e.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BitmapHelper {
	/** The picture behind the URI, its longest side brought to maxSide at most, as a JPEG stream; null on failure */
	public static InputStream getResizedBitmapISFromUri(Context context, Uri uri, int maxSide) {
		// The stream is closed once decoded; a picture BitmapFactory can't decode gives a null
		// bitmap, and so a null result.
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			return getResizedBitmapISFromBitmap(context, BitmapFactory.decodeStream(in), maxSide);
		} catch (Exception e) {
			Log.e("BrineTec", "Can't read picture " + uri + ": " + e);
			return null;
		}
	}

	public static InputStream getResizedBitmapISFromBitmap(Context context, Bitmap bitmap, int maxSide) {
		if (bitmap == null)
			return null;
		// Capped at 1, so small pictures are never enlarged; 4000x3000 with maxSide 1000 gives
		// 0.25 and 1000x750. Each side stays at least 1 px, even with a maxSide of 0.
		float scale = Math.min(1f, (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		Bitmap resized = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		resized.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	public static Bitmap getBitmapFromInputStream(InputStream is) {
		return is == null ? null : BitmapFactory.decodeStream(is);
	}

	public static String savePictureToStandardLocation(Context context, Uri capturedImageUri) {
		return Utils.saveToStandardLocation(context, capturedImageUri, Environment.DIRECTORY_PICTURES, ".jpg");
	}
}
