/*
 * Tests sending a new high score to the studio server from the name-entry screen. open starts
 * EditHighScoreActivity the way the end of a game does. save clicks OK, then waits until no thread
 * named "GHSA" is alive. queued counts the rows of the local submission queue. A test that needs
 * the server starts a StudioServer. tearDown stops it and sets the lite flag back to true, which
 * the free-edition test does not set itself.
 */
package com.valvirel.android.alphamixr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.valvirel.android.kage.util.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StudioServer;

@RunWith(RobolectricTestRunner.class)
public class GlobalSubmissionTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private StudioServer server;

    @After
    public void tearDown() {
        // The server is null when a test never started one.
        if (server != null) {
            server.stop();
        }
        AppConfig.getInstance().setLiteVersion(true);
    }

    /** Opens the name entry for a new high score, as the end of a game does. */
    private static EditHighScoreActivity open(HighScore score) {
        Activity endOfGame = Robolectric.buildActivity(Activity.class).create().get();
        EditHighScoreActivity.startActivityForAdd(endOfGame, score);
        return (EditHighScoreActivity) Screens.follow(endOfGame);
    }

    /** Clicks OK, then waits for the background submission that saving starts. */
    private static void save(EditHighScoreActivity entry) throws InterruptedException {
        ViewGroup root = entry.findViewById(R.id.edit_high_score_view);
        ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0).performClick();
        // Fails the test if the submission thread is still running when Screens.waitFor gives up.
        assertTrue(Screens.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("GHSA"))));
    }

    private long queued() {
        // Opened read-only so that counting leaves the queue as it is.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("ghsQ.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, "qhsQ");
        } finally {
            db.close();
        }
    }

    @Test
    public void aScoreStaysQueuedWhileTheServerIsDownAndLeavesTheQueueOnceSent() throws Exception {
        // Turning lite off enables global submission.
        AppConfig.getInstance().setLiteVersion(false);
        EditHighScoreActivity entry = open(HighScoresTest.score(System.currentTimeMillis(), "Ann", 4200, 5));
        // In this edition the submit box starts checked.
        assertTrue(((CheckBox) entry.findViewById(R.id.high_score_submit_to_global)).isChecked());
        save(entry);
        // With no server running, the score cannot be sent and stays queued.
        assertEquals(1, queued());

        server = StudioServer.start();
        Screens.follow(entry); // the high-score screen it opens sends the pending scores
        assertTrue(Screens.waitFor(() -> server.getScores().size() == 1));
        assertEquals("Ann", server.getScores().get(0).get("name"));
        assertEquals("4200", server.getScores().get(0).get("score"));
        // Once the server holds the score, the queued row is removed.
        assertTrue(Screens.waitFor(() -> queued() == 0));
    }

    @Test
    public void aScoreTheServerAlreadyHasIsDroppedFromTheQueue() throws Exception {
        AppConfig.getInstance().setLiteVersion(false);
        server = StudioServer.start();
        HighScore score = HighScoresTest.score(System.currentTimeMillis(), "Bo", 3000, 4);
        save(open(score));
        // The server is running at the first save, so the score reaches it right away.
        assertEquals(1, server.getScores().size());

        save(open(score)); // answered 405: already submitted
        assertEquals(1, server.getScores().size());
        // The refused duplicate is dropped, not kept for a retry.
        assertEquals(0, queued());
    }

    @Test
    public void theFreeEditionShowsTheTrialNoticeAndPostsNothing() throws Exception {
        server = StudioServer.start();
        EditHighScoreActivity entry = open(HighScoresTest.score(System.currentTimeMillis(), "Cy", 2000, 3));
        // With lite on, the trial notice replaces both the submit box and the location option.
        assertEquals(View.VISIBLE, entry.findViewById(R.id.high_score_trial_submit_to_global).getVisibility());
        assertEquals(View.GONE, entry.findViewById(R.id.high_score_submit_to_global).getVisibility());
        assertEquals(View.GONE, entry.findViewById(R.id.high_score_submit_current_location).getVisibility());
        save(entry);

        // Nothing is queued and nothing is posted, but the score is still saved to the local
        // table.
        assertEquals(0, queued());
        assertTrue(server.getScores().isEmpty());
        assertEquals("Cy", LocalHighScoreAccessor.loadLocalHighScores(context).get(0).getName());
    }
}
