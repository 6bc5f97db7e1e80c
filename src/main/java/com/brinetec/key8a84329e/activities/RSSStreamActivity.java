/*
 * Fetches the feed at the state's URL in the background. Through the observer callbacks, it then
 * either lists the feed's items or shows an error view, and each of those callbacks hides the
 * loading indicator. A tapped item is stored in the global state, and its page, a title plus an
 * HTML body in a web view, replaces the list through showDetail, so back returns to the list.
 */
package com.brinetec.key8a84329e.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.controls.MMDCompoundWebView;
import com.brinetec.key8a84329e.model.Configuration;
import com.brinetec.key8a84329e.model.RSSStream;
import com.brinetec.key8a84329e.model.RSSStreamService;

/** The items of the state's feed; one item opens its page */
public class RSSStreamActivity extends StateScreenActivity implements RSSStreamService.RSSStreamObserver {

	@Override
	protected int getLayout() {
		return R.layout.rssstream;
	}

	@Override
	protected void showState(Bundle savedInstanceState) {
		// This activity serves both as the context and as the observer that receives the result.
		new RSSStreamService(this, this, ((Configuration.RSSStreamState) currentState).url).backgroundFetchStream();
	}

	public void saveStreamBuffer(String rssData) {
	}

	public void setStreamContent(final RSSStream stream) {
		findViewById(R.id.loading).setVisibility(View.GONE);
		ListView list = (ListView) findViewById(R.id.list);
		list.setVisibility(View.VISIBLE);
		list.setAdapter(new ArrayAdapter<RSSStream.Item>(this, R.layout.rssstreamlistitem, R.id.title, stream.items) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View item = super.getView(position, convertView, parent);
				((TextView) item.findViewById(R.id.title)).setText(Html.fromHtml(stream.items.get(position).title));
				return item;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				gs.setStreamItem(stream.items.get(position));
				showPage(gs.getStreamItem());
			}
		});
	}

	public void setStreamFetchingError() {
		findViewById(R.id.loading).setVisibility(View.GONE);
		ViewGroup container = (ViewGroup) findViewById(R.id.maincontainer);
		// The error view is attached straight to the container, while the list is only made
		// visible by setStreamContent.
		LayoutInflater.from(this).inflate(R.layout.rssstreamerrorview, container, true);
	}

	private void showPage(RSSStream.Item item) {
		ViewGroup container = (ViewGroup) findViewById(R.id.maincontainer);
		View page = LayoutInflater.from(this).inflate(R.layout.rssstreampage, container, false);
		((TextView) page.findViewById(R.id.title)).setText(Html.fromHtml(item.title));
		// The full content is preferred, and an empty content_encoded falls back to the
		// description. Using the item's link as base URL lets relative links and images in the
		// content resolve against the article's address.
		String content = item.content_encoded.equals("") ? item.description : item.content_encoded;
		((MMDCompoundWebView) page.findViewById(R.id.webview)).webView().loadDataWithBaseURL(item.link, content, "text/html", "utf-8", null);
		showDetail(page);
	}

}
