/*
 * Fills the web view from the ShowHTML state: a non-empty URL is loaded, and otherwise the state's
 * inline HTML is rendered.
 */
package com.brinetec.key8a84329e.activities;

import android.os.Bundle;

import com.brinetec.key8a84329e.R;
import com.brinetec.key8a84329e.controls.MMDCompoundWebView;
import com.brinetec.key8a84329e.model.Configuration;

/** A page from a URL, or the state's own HTML */
public class ShowHTMLActivity extends StateScreenActivity {
	@Override
	protected int getLayout() {
		return R.layout.showhtml;
	}

	@Override
	protected void showState(Bundle savedInstanceState) {
		Configuration.ShowHTMLState state = (Configuration.ShowHTMLState) currentState;
		MMDCompoundWebView webView = (MMDCompoundWebView) findViewById(R.id.webview);
		// Inline HTML is loaded with no base URL, so relative links in it have nothing to resolve
		// against.
		if (!state.url.equals(""))
			webView.webView().loadUrl(state.url);
		else
			webView.webView().loadDataWithBaseURL(null, state.html, "text/html", "utf-8", null);
	}
}
