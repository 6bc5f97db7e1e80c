/*
 * Downloads a feed in a background task, parses it there, and reports back on the UI thread. A
 * failed download or text that is not RSS gives the error callback. Otherwise the raw text is
 * handed over for saving before the parsed stream is set.
 */
package com.brinetec.key8a84329e.model;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;

/** Fetches and reads a feed off the UI thread, then tells the observer on the UI thread */
public class RSSStreamService {
	public interface RSSStreamObserver {
		void saveStreamBuffer(String rssData);
		void setStreamContent(RSSStream stream);
		void setStreamFetchingError();
	}

	private final RSSStreamObserver observer;
	private final String url;

	public RSSStreamService(Context context, RSSStreamObserver observer, String url) {
		this.observer = observer;
		this.url = url;
	}

	public void backgroundFetchStream() {
		new AsyncTask<Void, Void, RSSStream>() {
			private String rss;

			protected RSSStream doInBackground(Void... params) {
				ByteArrayOutputStream baos = url == null ? null : Utils.getRemoteUTF8File(url);
				if (baos == null)
					return null;
				// Kept in a field so that onPostExecute can pass the raw text to the observer.
				rss = baos.toString();
				return RSSStream.parse(rss);
			}

			protected void onPostExecute(RSSStream stream) {
				if (stream == null) {
					observer.setStreamFetchingError();
				} else {
					observer.saveStreamBuffer(rss);
					observer.setStreamContent(stream);
				}
			}
		}.execute();
	}
}
