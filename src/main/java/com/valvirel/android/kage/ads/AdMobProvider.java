/*
 * Wraps an AdMob banner as one AdProvider for the mediator. prepareAdView builds the banner from
 * pubId, picks one keyword string, logs a requestAd event and installs a listener that turns the
 * prepared flag on or off and logs fill and click events. requestNewAd builds a request, adding
 * the last known location when useGeo was set and the testing flag from app config, then loads it
 * into that banner. It casts the stored view to AdView, so prepareAdView must have succeeded
 * first.
 */
package com.valvirel.android.kage.ads;

import android.app.Activity;
import android.content.Context;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.valvirel.android.alphamixr.Analytics;
import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.AppConfig;
import com.valvirel.android.kage.util.FilteredLog;
import com.valvirel.android.kage.util.JSONObjectWrapper;

public class AdMobProvider extends AdProvider {
	private boolean useGeo;
	
	@Override
	public void prepareAdView(Context context, JSONObjectWrapper admobConfig, String configId) {
		// Reset first so that a missing pubId leaves this provider unprepared and with no view.
		setAdPrepared(false);
		setAdView(null);
		final String pubId = admobConfig.getString("pubId", null);
		if (pubId == null) {
			FilteredLog.e("AdMobProvider", "AdMob misconfigured");
		}
		else {
			// The context is cast to Activity, so a non-Activity context throws ClassCastException
			// here.
			final AdView admobView = new AdView((Activity) context, AdSize.BANNER, pubId);
			// Picked once per prepare and reused as the label of every later click event.
			final String keywords = AdMediatorView.getRandomKeywords(admobConfig);
			final String analyticsValue = "admob-" + configId;
			Analytics.trackEvent("requestAd", analyticsValue, "");
			admobView.setAdListener(new AdListener() {
				@Override
				public void onDismissScreen(Ad ad) { }
				@Override
				public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
					// The mediator moves on once an unprepared ad has shown for its timeout, so a
					// failed fill clears the flag.
					setAdPrepared(false);
				}
				@Override
				public void onLeaveApplication(Ad ad) {
					Analytics.trackEvent("clickAd", analyticsValue, keywords);
				}
				@Override
				public void onPresentScreen(Ad ad) {
					Analytics.trackEvent("clickAd", analyticsValue, keywords);
				}
				@Override
				public void onReceiveAd(Ad ad) {
					setAdPrepared(true);
					Analytics.trackEvent("filledAd", analyticsValue, "");
				}
			});
			// Stored for requestNewAd, which adds location only when this is true.
			useGeo = admobConfig.getBoolean("useGeo", false);
			setAdView(admobView);
		}
	}

	@Override
	public void requestNewAd(Context context) {
		AdRequest adRequest = new AdRequest();
		if (useGeo) {
			adRequest.setLocation(AndroidUtils.getLastKnownLocation(context));
		}
		final boolean testMode = AppConfig.getInstance().isTestMode();
		adRequest.setTesting(testMode); 
		if (testMode) {
			FilteredLog.d("AdMobProvider", "AdMob ------- TEST MODE -------");
		}
		((AdView)getAdView()).loadAd(adRequest);
	}

}
