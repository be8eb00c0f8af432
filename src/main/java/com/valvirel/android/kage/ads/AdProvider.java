package com.valvirel.android.kage.ads;

import android.content.Context;
import android.view.View;

import com.valvirel.android.kage.util.FilteredLog;
import com.valvirel.android.kage.util.JSONObjectWrapper;

/**
 * Base class for one ad source. The mediator reads adView, displayTime and adPrepared to decide
 * what to show and when to rotate.
 */
public abstract class AdProvider {
	/**
	 * While false, the mediator skips this provider once it has been shown for
	 * UNPREPARED_AD_INTERVAL.
	 */
	private boolean adPrepared = false;
	
	/** How long to display this ad view, sec. */
	private int displayTime;

	private View adView;
	
	/** Configuration loaded from the config JSON file. */
	private JSONObjectWrapper config;

	public boolean isAdPrepared() {
		return adPrepared;
	}
	public void setAdPrepared(boolean adPrepared) {
		this.adPrepared = adPrepared;
		if (adPrepared) {
			FilteredLog.d(AdMediatorView.LOG_TAG, this + " adPrepared=" + adPrepared);
		}
	}
	public View getAdView() {
		return adView;
	}
	public void setAdView(View adView) {
		this.adView = adView;
	}
	public int getDisplayTime() {
		return displayTime;
	}
	public void setDisplayTime(int displayTime) {
		this.displayTime = displayTime;
	}
	public JSONObjectWrapper getConfig() {
		return config;
	}
	public void setConfig(JSONObjectWrapper config) {
		this.config = config;
	}
	
	/** 
	 * Prepare ad view for display and put it in a private member so 
	 * that it can be displayed by {@link #getAdView()}.
	 * @param context Context to use.
	 * @param providerConfig Configuration for this provider specified by the app.
	 * @param configId Identifier of specific provider in app config.
	 */
	public abstract void prepareAdView(final Context context, JSONObjectWrapper providerConfig, String configId);
	
	/** Request new ad when activated. */
	public abstract void requestNewAd(Context context);
}
