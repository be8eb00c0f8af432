package com.valvirel.android.kage.ads;

import android.content.Context;
import android.view.View;

import com.valvirel.android.kage.util.JSONObjectWrapper;

/**
 * Placeholder used for missing or unloadable provider classes.
 */
public class NullAdProvider extends AdProvider {
	@Override
	public void prepareAdView(Context context, JSONObjectWrapper adConfig, String configId) {
		// Never prepared, so the mediator moves on after its unprepared timeout when other
		// providers exist.
		setAdPrepared(false);
		setAdView(new View(context));  // empty view, will just make mediator view background show
	}

	@Override public void requestNewAd(Context context) { }
}
