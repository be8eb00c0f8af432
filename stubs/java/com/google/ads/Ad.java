/*
 * Stand-in for the AdMob SDK (no registry serves it): an ad that a listener is told about.
 */
package com.google.ads;

public interface Ad {
}
