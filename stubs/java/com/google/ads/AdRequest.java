/*
 * Stand-in for the AdMob SDK (no registry serves it): the settings of one ad request.
 */
package com.google.ads;

import android.location.Location;

public class AdRequest {
    public enum ErrorCode {
        NO_FILL
    }

    /** No ad network is asked, so where and how it would be asked is not kept. */
    public void setLocation(Location location) {
    }

    public void setTesting(boolean testing) {
    }
}
