/*
 * Stand-in for the AdMob SDK (no registry serves it): the size of a banner.
 */
package com.google.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
