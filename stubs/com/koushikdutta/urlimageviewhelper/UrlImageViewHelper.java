/*
 * Stand-in for the UrlImageViewHelper image library (no served package has the overloads called
 * here). Written from its callers: loads the picture of a URL off the UI thread, keeps it in memory
 * and sets it on the ImageView, unless the view has been given another URL meanwhile.
 */
package com.koushikdutta.urlimageviewhelper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UrlImageViewHelper {
	/**
	 * Pictures stay in memory without bound and never go to disk, unlike UrlImageViewHelper, which
	 * also caches downloaded files.
	 */
	private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public static void setUrlDrawable(ImageView view, String url, boolean fade) {
		setUrlDrawable(view, url, 0, fade);
	}

	/** A null url clears the view; defaultResource (0 for none) shows until the picture is there */
	public static void setUrlDrawable(final ImageView view, final String url, int defaultResource, final boolean fade) {
		view.setTag(url);
		Bitmap cached;
		synchronized (cache) {
			cached = url == null ? null : cache.get(url);
		}
		if (cached != null || url == null) {
			view.setImageBitmap(cached);
			return;
		}
		if (defaultResource != 0) {
			view.setImageResource(defaultResource);
		} else {
			view.setImageDrawable(null);
		}
		new Thread() {
			public void run() {
				Bitmap bitmap = null;
				try (InputStream in = new URL(url).openStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					System.err.println("Failed to load picture " + url + ": " + e);
				}
				if (bitmap == null) {
					return;
				}
				synchronized (cache) {
					cache.put(url, bitmap);
				}
				final Bitmap loaded = bitmap;
				view.post(new Runnable() {
					public void run() {
						if (url.equals(view.getTag())) {
							view.setImageBitmap(loaded);
							if (fade) {
								AlphaAnimation animation = new AlphaAnimation(0, 1);
								animation.setDuration(300);
								view.startAnimation(animation);
							}
						}
					}
				});
			}
		}.start();
	}
}
