/*
 * Stand-in for the Google Maps add-on (no registry serves it): not a map renderer, just a plain
 * area that holds its overlays and controller, draws the overlays over a flat world projection
 * and hands a tap on to them.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private int latSpanE6 = 180000000;
    private int lonSpanE6 = 360000000;

    public MapView(Context context, String apiKey) {
        super(context);
        setBackgroundColor(Color.rgb(40, 90, 140));
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    void setSpan(int latSpanE6, int lonSpanE6) {
        this.latSpanE6 = latSpanE6;
        this.lonSpanE6 = lonSpanE6;
        invalidate();
    }

    /** Pixels per microdegree, so that both spans fit the view. */
    private double scale() {
        return Math.min(getWidth() / (double) lonSpanE6, getHeight() / (double) latSpanE6);
    }

    Point toPixels(GeoPoint point) {
        return new Point((int) Math.round(getWidth() / 2.0 + point.getLongitudeE6() * scale()),
                (int) Math.round(getHeight() / 2.0 - point.getLatitudeE6() * scale()));
    }

    private GeoPoint fromPixels(float x, float y) {
        return new GeoPoint((int) Math.round((getHeight() / 2.0 - y) / scale()),
                (int) Math.round((x - getWidth() / 2.0) / scale()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint point = fromPixels(event.getX(), event.getY());
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i).onTap(point, this)) {
                    break;
                }
            }
        }
        return true;
    }
}
