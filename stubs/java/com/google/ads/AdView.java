/*
 * Stand-in for the AdMob SDK (no registry serves it): a banner view. There is no ad network to ask,
 * so every request is answered to the listener as unfilled and the view stays empty.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View implements Ad {
    private AdListener adListener;

    public AdView(Activity activity, AdSize adSize, String publisherId) {
        super(activity);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adListener != null) {
            adListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
        }
    }
}
