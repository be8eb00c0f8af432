/*
 * Tests the high-scores screen's table and map. The table is read as the HTML last loaded into its
 * WebView, and ranked checks the order of two names in it. Local scores are saved directly. Global
 * scores are queued with chosen ages and then sent by the screen to a StudioServer. Each choice of
 * the type spinner is then checked against the list it fetches. stopServer stops any server a test
 * started.
 */
package com.valvirel.android.alphamixr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import server.StudioServer;

@RunWith(RobolectricTestRunner.class)
public class HighScoresScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StudioServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static String table(HighScoresActivity screen) {
        // Returns "" when nothing has been loaded yet, so the waitFor conditions can call contains
        // without a null check.
        ShadowWebView.LoadDataWithBaseURL page =
                shadowOf((WebView) screen.findViewById(R.id.high_scores_web_view)).getLastLoadDataWithBaseURL();
        return page == null ? "" : page.data;
    }

    /** Whether both names are in the table, the first ranked above the second. */
    private static boolean ranked(String html, String first, String second) {
        // Matches a name as cell text, between a tag's "'>" and "<". If the second name is
        // missing, indexOf gives -1 and the comparison fails, so both names must be present.
        int above = html.indexOf("'>" + first + "<");
        return above >= 0 && above < html.indexOf("'>" + second + "<");
    }

    @Test
    public void theLocalTableComesFirstThenTheServersListsEachLeavingOutScoresOlderThanItsPeriod() throws Exception {
        // Local scores, dated 1 ms and 2 ms after the epoch.
        LocalHighScoreAccessor.saveHighScore(context, HighScoresTest.score(1, "Low", 100, 2));
        LocalHighScoreAccessor.saveHighScore(context, HighScoresTest.score(2, "High", 900, 2));
        // The table is in the page from onCreate on, before the screen is shown.
        HighScoresActivity created = Robolectric.buildActivity(HighScoresActivity.class).create().get();
        assertTrue(table(created), ranked(table(created), "High", "Low"));
        long now = System.currentTimeMillis();
        // Aged now, 3 days and 10 days, using 86400000 ms per day. No server runs yet, so all
        // three wait in the queue.
        GlobalHighScoreAccessor.queueScoreForSubmission(context, HighScoresTest.score(now, "Today", 500, 3));
        GlobalHighScoreAccessor.queueScoreForSubmission(context, HighScoresTest.score(now - 3 * 86400000L, "Old", 700, 3));
        GlobalHighScoreAccessor.queueScoreForSubmission(context, HighScoresTest.score(now - 10 * 86400000L, "Ancient", 800, 3));
        server = StudioServer.start();

        HighScoresActivity screen = Screens.start(HighScoresActivity.class); // it also sends the queued scores
        assertTrue(table(screen), ranked(table(screen), "High", "Low"));
        // All three queued scores reach the server.
        assertTrue(Screens.waitFor(() -> server.getScores().size() == 3));

        Spinner type = screen.findViewById(R.id.high_scores_type);
        type.setSelection(1); // Global, all time
        // All time ranks by score: Ancient 800, Old 700, Today 500.
        assertTrue(Screens.waitFor(() -> ranked(table(screen), "Ancient", "Old") && ranked(table(screen), "Old", "Today")));
        // The global lists hold only server scores, not the local "High".
        assertTrue(table(screen), !table(screen).contains("'>High<"));

        type.setSelection(2); // Global, last day
        // The last day drops Old, aged 3 days, and keeps Today.
        assertTrue(Screens.waitFor(() -> !table(screen).contains("'>Old<")));
        assertTrue(table(screen), table(screen).contains("'>Today<"));

        type.setSelection(3); // Global, last week
        // The last week keeps Old, aged 3 days, and drops Ancient, aged 10 days.
        assertTrue(Screens.waitFor(() -> ranked(table(screen), "Old", "Today")));
        assertTrue(table(screen), !table(screen).contains("'>Ancient<"));
    }

    @Test
    public void withTheServerDownTheGlobalTableAndMapShowAnErrorPage() throws Exception {
        // No server is started, so fetching the global list fails and the error page names the
        // period.
        HighScoresActivity screen = Screens.start(HighScoresActivity.class);
        ((Spinner) screen.findViewById(R.id.high_scores_type)).setSelection(1);
        assertTrue(Screens.waitFor(() -> table(screen).contains("Could not retrieve All time")));

        screen.findViewById(R.id.high_scores_map_button).performClick(); // hides the table
        // Without scores the map falls back to the WebView, which still shows the same error page.
        assertTrue(Screens.waitFor(() -> screen.findViewById(R.id.high_scores_web_view).isShown()));
        assertTrue(table(screen), table(screen).contains("Could not retrieve All time"));
    }

    @Test
    public void theMapMarksTheScoresATapOnOneNamesItAndHomeLeaves() {
        // Arguments: date, name, score, rounds, play seconds, version, latitude, longitude,
        // submittable, mode. Near lies at 0.5, 0.5 and Far at -40, 120.
        LocalHighScoreAccessor.saveHighScore(context, new HighScore(1, "Near", 900, 2, 90, "2.0.0", 0.5, 0.5, true, HighScore.MODE_TIMED));
        LocalHighScoreAccessor.saveHighScore(context, new HighScore(2, "Far", 100, 2, 90, "2.0.0", -40, 120, true, HighScore.MODE_TIMED));
        HighScoresActivity screen = Screens.start(HighScoresActivity.class);
        screen.findViewById(R.id.high_scores_map_button).performClick();
        // Idling lets the map view lay itself out before its size is read.
        Screens.idle(100);

        MapView map = (MapView) ((ViewGroup) screen.findViewById(R.id.high_scores_map_view)).getChildAt(0);
        assertTrue(map.isShown());
        // A single overlay holds every marker.
        assertEquals(1, map.getOverlays().size());
        // "Near" lies at about the map's centre, and its marker stands just above its point.
        float x = map.getWidth() / 2f;
        float y = map.getHeight() / 2f - 3;
        Screens.touch(map, x, y);
        // Near is ranked 1 because its 900 is the higher score.
        assertEquals("1. Near", ((TextView) Screens.latestDialog().findViewById(R.id.dialog_title)).getText().toString());

        screen.findViewById(R.id.high_scores_next_button).performClick();
        // The next button starts Home and finishes this screen.
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
