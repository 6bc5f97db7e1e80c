/*
 * Frame layout holding a WebView with JavaScript enabled and a centred progress bar that shows
 * while a page loads, when enabled. A main-frame load error raises a short toast unless errors are
 * switched off. When a page asks for a full screen view, the web view is hidden and the page's
 * view fills the frame until hideCustomView removes it and tells the page through the saved
 * callback. Callers load content through webView().
 */
package com.brinetec.key8a84329e.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brinetec.key8a84329e.R;

/**
 * A web view with a progress indicator while a page loads, and room for the full screen view
 * (video) a page may ask for.
 */
public class MMDCompoundWebView extends MMDFrameLayout {
	private WebView webView;
	private ProgressBar progress;
	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	/**
	 * Read at each page start, so a change applies to the next load rather than the one in
	 * progress.
	 */
	private boolean useProgressBar = true;
	private boolean showErrors = true;

	public MMDCompoundWebView(Context context) {
		super(context);
		init();
	}

	public MMDCompoundWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		progress = new ProgressBar(getContext());
		progress.setVisibility(GONE);
		addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		webView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progress.setVisibility(useProgressBar ? VISIBLE : GONE);
			}

			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(GONE);
			}

			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Failures of subresources such as images are ignored; only the page itself
				// produces a toast.
				if (showErrors && request.isForMainFrame())
					Toast.makeText(getContext(), R.string.unabletodisplayhtmlpage, Toast.LENGTH_SHORT).show();
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// The view and its callback are kept so hideCustomView can undo this step.
				customView = view;
				customViewCallback = callback;
				webView.setVisibility(GONE);
				addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}

			public void onHideCustomView() {
				hideCustomView();
			}
		});
	}

	public WebView webView() {
		return webView;
	}

	public void setUseZoom(boolean useZoom) {
		webView.getSettings().setSupportZoom(useZoom);
		webView.getSettings().setBuiltInZoomControls(useZoom);
	}

	public void setUseProgressBar(boolean useProgressBar) {
		this.useProgressBar = useProgressBar;
	}

	public void setShowErrors(boolean showErrors) {
		this.showErrors = showErrors;
	}

	/**
	 * True from onShowCustomView until hideCustomView runs.
	 */
	public boolean isCustomViewVisible() {
		return customView != null;
	}

	public void hideCustomView() {
		// Returns early when nothing is shown, so both onHideCustomView and a caller may call it
		// without effect the second time.
		if (customView == null)
			return;
		removeView(customView);
		customView = null;
		webView.setVisibility(VISIBLE);
		// The page is told last, after the web view is visible again.
		customViewCallback.onCustomViewHidden();
	}
}
