/*
 * Shows a web page as an ad. prepareAdView reads url and clickUrl from the provider config and
 * loads url into a WebView with JavaScript on and zoom controls off. The WebView consumes every
 * touch, and releasing a touch calls handleClick, which logs a click event and opens clickUrl in
 * the system browser. requestNewAd does nothing, so the page loaded once at prepare time is shown
 * each time the mediator selects this provider. Without url, no view is set and the provider stays
 * unprepared.
 */
package com.valvirel.android.kage.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valvirel.android.alphamixr.Analytics;
import com.valvirel.android.kage.util.FilteredLog;
import com.valvirel.android.kage.util.JSONObjectWrapper;

public class UrlProvider extends AdProvider {
	@Override
	public void prepareAdView(final Context context, final JSONObjectWrapper providerConfig, final String configId) {
		setAdPrepared(false);
		setAdView(null);
		
		final String	analyticsValue="url-" + configId;
		final String url = providerConfig.getString("url", null);
		if (url == null) {
			FilteredLog.e(AdMediatorView.LOG_TAG, "UrlProvider missing 'url'");
		}
		else {
			final String clickUrl = providerConfig.getString("clickUrl", null);
			if (url == null) {
				FilteredLog.e(AdMediatorView.LOG_TAG, "UrlProvider missing 'clickUrl'");
			}
			else {
				final String adName = providerConfig.getString("adName", "?");
				WebView webView = new WebView(context) {
					@Override
					public boolean onInterceptTouchEvent(MotionEvent ev) {
						// Taking every touch keeps it from reaching the page, so its own links
						// never navigate inside the banner.
						return true;
					}

					@Override
					public boolean onTouchEvent(MotionEvent ev) {
						// Open the browser when the touch is released; all touch
						// events are consumed here.
						//
						if (ev.getAction() == MotionEvent.ACTION_UP) {
							handleClick(context, analyticsValue, adName, clickUrl);
						}
						return true;
					}
				};
				WebSettings settings = webView.getSettings();
				settings.setBuiltInZoomControls(false);
				settings.setJavaScriptEnabled(true);
				
				webView.loadUrl(url);
			
				// Marked prepared as soon as loading starts, so the mediator's unprepared-ad
				// timeout does not skip this provider.
				setAdPrepared(true);
				setAdView(webView);
			}
			
		}
	}
	
	private void handleClick(Context context, String analyticsValue, String adName, String clickUrl) {
		try {
			Analytics.trackEvent("clickAd", analyticsValue, adName);
			
			// Use system browser.
			//
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
			intent.putExtra(Intent.EXTRA_DONT_KILL_APP, true);
			context.startActivity(intent);
		}
		catch (Exception e) {
			FilteredLog.e(AdMediatorView.LOG_TAG, "URL provider cannot open " + clickUrl);
		}
	}

	@Override
	public void requestNewAd(Context context) { }
}
