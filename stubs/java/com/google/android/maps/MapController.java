/*
 * Stand-in for the Google Maps add-on (no registry serves it): sets the span a map view shows.
 */
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /** Shows at least the given spans, in microdegrees, around the map's centre. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.setSpan(latSpanE6, lonSpanE6);
    }
}
