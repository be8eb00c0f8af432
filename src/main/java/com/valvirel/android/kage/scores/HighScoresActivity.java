package com.valvirel.android.kage.scores;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.valvirel.android.alphamixr.Analytics;
import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.AppConfig;
import com.valvirel.android.kage.util.JSONObjectWrapper;

import java.util.List;

/**
 * All functionality for displaying a list of high scores.  Handles the fetching of the high scores, locally or from
 * the server, and shows them as a table or on a map.
 */
public abstract class HighScoresActivity extends MapActivity {
    /**
     * Flag to allow a caller to specify the user has "just come" from the game.
     */
    public static final String EXTRA_COMING_FROM_GAME_PARAM = "comingFromGame";
    /**
     * URL value used when looking up local high scores.
     */
    public static final String LOCAL_SCORES_URL = "local";
    /**
     * Keeps track of whether this activity was launched "straight from a game".
     */
    private boolean comingFromGame;
    /**
     * Displays modal feedback to the user while waiting for a response from the ranking service.
     */
    private ProgressDialog progressDialog;
    /**
     * Handles the actual persistence and retrieval of high scores, both locally and via the remote ranking service.
     */
    private HighScoresStore store;

    /**
     * Order matters: requestWindowFeature must be called before setContentView or Android throws,
     * and the store must exist before populateScoreView reads local scores. Subclasses must return
     * a usable context from getHighScoresContext by the time onCreate runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag defaults to false when the launching intent does not carry the extra.
        comingFromGame = getIntent().getBooleanExtra(EXTRA_COMING_FROM_GAME_PARAM, false);

        // Turn off the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Grab the ranking store
        this.store = new HighScoresStore(this);

        // Show the XML based on the concrete class's layout id
        setContentView(getHighScoresContext().getContentViewId());

        // Render the local high score table initially
        populateScoreView(LOCAL_SCORES_URL, "Local");
    }

    /**
     * Returns whether the user has "just come" from a game.
     *
     * @return whether the user has "just come" from a game.
     */
    public boolean isComingFromGame() {
        return comingFromGame;
    }

    /**
     * @see MapActivity#isRouteDisplayed()
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Starts an analytics session on each start, paired with the endSession call in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Track when we start showing a high scores page
        String analyticsId = AppConfig.getInstance().getAnalyticsId();
        // Without an analytics id no session is started, but the event below is still tracked.
        if (analyticsId != null) {
            Analytics.startSession(this, analyticsId);
        }
        Analytics.trackEvent("highScoresStarted");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Called on every stop, even when onStart had no analytics id and started no session.
        Analytics.endSession(this);
    }

    /**
     * Returns the object responsible for all persistence operations.  This can be used by subclasses if they implement
     * their own submitting of high scores.
     *
     * @return the object responsible for all persistence operations.
     */
    public HighScoresStore getHighScoresStore() {
        return store;
    }

    /**
     * Shows an indeterminate progress dialog with the given message text.
     *
     * @param text the text to show, cannot be null.
     */
    public void showIndeterminateProgressDialog(String text) {
        // Make sure there isn't an already-active progress dialog
        hideIndeterminateProgressDialog();

        // The anonymous subclass exists only so the search key cannot interrupt the modal dialog.
        progressDialog = new ProgressDialog(this) {
            @Override
            public boolean onSearchRequested() {
                // Disable searching while we are displaying this modal dialog
                return false;
            }
        };
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the dialog goes away only through hideIndeterminateProgressDialog,
        // which the listener callbacks call on both success and failure.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(text);
        progressDialog.setOwnerActivity(this);
        AndroidUtils.show(progressDialog);
    }

    /**
     * Hides the progress dialog if it's currently showing.
     */
    public void hideIndeterminateProgressDialog() {
        // The reference is cleared only after a dismiss; a dialog that is not showing or is owned
        // by another activity is left as it is.
        if (progressDialog != null) {
            if (progressDialog.isShowing() && progressDialog.getOwnerActivity() == HighScoresActivity.this) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Renders the map, with markers showing a map for the requested type of high scores.
     *
     * @param url     the URL to get the high score data from, cannot be null.
     * @param logName the name to use in log statements, cannot be null.
     */
    public void populateMapView(final String url, final String logName) {
        // Track this event
        Analytics.trackEvent("highScoresMap", logName, "");

        // Show the map view
        configureWebOrMapView(false);

        // Use the right implementation, local or remote
        if (LOCAL_SCORES_URL.equals(url)) {
            // Local scores are read directly, so no progress dialog is shown.
            renderMap(store.getLocalHighScores());
        } else {
            // Show the dialog indicating an action is being performed
            showIndeterminateProgressDialog("Loading " + logName + "...");

            // Invoke the service asynchronously
            store.getGlobalHighScores(url, new HighScoresStore.OnCompletionListener() {
                // Hide before rendering so the dialog goes away whatever the render then does.
                public void onScoresReceived(JSONObjectWrapper scoreObject) {
                    // Hide the modal dialog
                    hideIndeterminateProgressDialog();

                    // Render
                    renderMap(scoreObject);
                }

                // The failure message goes through updateWebView, which switches back to the web
                // view even though a map was requested.
                public void onScoresNotReceived() {
                    // Hide the modal dialog
                    hideIndeterminateProgressDialog();

                    // Render an inline error message
                    updateWebView("<html><body>Could not retrieve " + logName + ". Try again later.</body></html>");
                }
            });
        }
    }

    /**
     * Renders the high score map, with markers showing the requested scores.
     *
     * @param scoreObject the JSON scores object.
     */
    private void renderMap(final JSONObjectWrapper scoreObject) {
        // Map work is posted to the UI thread so renderMap can be called from whichever thread the
        // listener runs on.
        runOnUiThread(new Runnable() {
            public void run() {
                updateMap(scoreObject);
            }
        });
    }

    /**
     * Spans passed to zoomToSpan are in microdegrees: 18,000,000 is 18 degrees of latitude and
     * 180,000,000 is 180 degrees of longitude. Nothing is drawn or replaced while the map is not
     * shown.
     */
    private void updateMap(JSONObjectWrapper scoreObject) {
        configureWebOrMapView(false);
        MapView mapView = getMapView();
        if (mapView.isShown()) {
            mapView.setBuiltInZoomControls(true);

            // Display the map zoomed out
            mapView.getController().zoomToSpan(18000000, 180000000);

            // Render and show an overlay with markers
            Overlay overlay = store.generateMapOverlay(scoreObject);
            // The overlay list is the map's own list, so changes to it take effect on the map.
            List<Overlay> overlays = mapView.getOverlays();
            // Clearing first leaves exactly one marker overlay, so repeated calls do not stack
            // markers.
            overlays.clear();
            overlays.add(overlay);
        }
    }

    /**
     * Renders the list of high scores.
     *
     * @param url     the URL to get the high score data from, cannot be null.
     * @param logName the name to use in log statements, cannot be null.
     */
    public void populateScoreView(final String url, final String logName) {
        // Track this event
        Analytics.trackEvent("highScores", logName, "");

        // Enable the web view
        configureWebOrMapView(true);

        // Use the right implementation, local or remote
        if (LOCAL_SCORES_URL.equals(url)) {
            // Local scores skip the dialog and go straight to HTML generation.
            renderScores(store.getLocalHighScores());
        } else {
            // Show the dialog indicating an action is being performed
            showIndeterminateProgressDialog("Loading " + logName + "...");

            // Invoke the service asynchronously
            store.getGlobalHighScores(url, new HighScoresStore.OnCompletionListener() {
                // Hide before rendering so the dialog does not stay up over the new table.
                public void onScoresReceived(JSONObjectWrapper scoreObject) {
                    // Hide the modal dialog
                    hideIndeterminateProgressDialog();

                    // Render
                    renderScores(scoreObject);
                }

                // Same inline error page as the map path, built from the caller's logName.
                public void onScoresNotReceived() {
                    // Hide the modal dialog
                    hideIndeterminateProgressDialog();

                    // Render an inline error message
                    updateWebView("<html><body>Could not retrieve " + logName + ". Try again later.</body></html>");
                }
            });
        }
    }

    /**
     * Renders the high score page, showing the requested scores.
     *
     * @param scoreObject the JSON scores object.
     */
    private void renderScores(final JSONObjectWrapper scoreObject) {
        // HTML is generated on the calling thread; only the WebView update is posted to the UI
        // thread.
        String html = store.generateHtml(scoreObject);
        updateWebView(html);
    }

    /**
     * All WebView access is posted to the UI thread because this is reached from listener
     * callbacks.
     */
    private void updateWebView(final String html) {
        runOnUiThread(new Runnable() {
            public void run() {
                configureWebOrMapView(true);
                WebView webView = getWebView();
                // If the web view is missing or hidden, the HTML is dropped silently. Before the
                // screen is attached (in onCreate) it is not shown yet, but still takes the page.
                if (webView != null && webView.getVisibility() == View.VISIBLE) {
                    // The asset base URL lets the generated HTML and CSS refer to files under the
                    // app's assets folder by relative paths.
                    webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);

                    // Additional settings
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setBuiltInZoomControls(true);
                    webSettings.setJavaScriptEnabled(true);
                }
            }
        });
    }

    /**
     * Enables either the web view or the map view, and disables the other.  In order for the other methods of this
     * class to work as expected, they should always be calling this with the right parameters.
     *
     * @param webViewEnabled true to show web view, false to show map view.
     */
    private void configureWebOrMapView(boolean webViewEnabled) {
        // Both views are shown or hidden only when the web view exists. getMapView creates the map
        // view as a side effect, even when switching to the web view.
        final WebView webView = getWebView();
        if (webView != null) {
            webView.setVisibility(webViewEnabled ? View.VISIBLE : View.GONE);

            final MapView mapView = getMapView();
            if (mapView != null) {
                mapView.setVisibility(webViewEnabled ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Returns the web view to be used for displayed the high score table.
     *
     * @return the web view to be used for displayed the high score table.
     */
    private WebView getWebView() {
        HighScoresContext highScoresContext = getHighScoresContext();
        return (WebView) findViewById(highScoresContext.getWebViewId());
    }

    /**
     * Returns the map view to be used for displayed the high score map.
     *
     * @return the map view to be used for displayed the high score map.
     */
    private MapView getMapView() {
        // The container looked up by getMapViewId is cast to FrameLayout, so that layout id must
        // name a FrameLayout.
        HighScoresContext highScoresContext = getHighScoresContext();

        // The map view is created on first use and added to the container layout
        FrameLayout mapContainer = (FrameLayout) findViewById(highScoresContext.getMapViewId());
        // The map view is built once and then reused as child 0, so the activity only ever holds
        // one MapView.
        if (mapContainer.getChildCount() == 0) {
            MapView mapView = new MapView(this, highScoresContext.getMapsApiKey());
            mapView.setClickable(true);
            mapView.setEnabled(true);
            mapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            mapContainer.addView(mapView);
        }
        // Assumes nothing else is ever added to the container ahead of the MapView.
        return (MapView) mapContainer.getChildAt(0);
    }

    /**
     * Returns the context for a specific implementation of this activity.
     *
     * @return the context for a specific implementation of this activity.
     */
    protected abstract HighScoresContext getHighScoresContext();
}
