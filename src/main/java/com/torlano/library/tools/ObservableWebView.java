/*
 * Extends WebView so that every scroll change is passed on to one optional listener. The listener
 * gets the new horizontal and vertical offsets.
 */
package com.torlano.library.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports its scrolling to a callback.
 */
public class ObservableWebView extends WebView {

	public interface OnScrollChangedCallback {
		void onScroll(int l, int t);
	}

	/**
	 * Only one listener is held. A later set replaces it, and setting null stops the reports.
	 */
	private OnScrollChangedCallback mOnScrollChangedCallback;

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The superclass runs first, so the WebView has already handled the move when the listener
		// hears of it.
		super.onScrollChanged(l, t, oldl, oldt);
		// Only the new offsets are passed on; the old ones are dropped.
		if (mOnScrollChangedCallback != null) mOnScrollChangedCallback.onScroll(l, t);
	}

	public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
		mOnScrollChangedCallback = onScrollChangedCallback;
	}
}
