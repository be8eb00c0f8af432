/*
 * Stand-in for the AdMob SDK (no registry serves it): the settings of one ad request.
 */
package com.google.ads;

import android.location.Location;

public class AdRequest {
    public enum ErrorCode {
        NO_FILL
    }

    private Location location;
    private boolean testing;

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }
}
