/*
 * Stand-in for the Google Maps add-on (no registry serves it): the activity that hosts a map.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
