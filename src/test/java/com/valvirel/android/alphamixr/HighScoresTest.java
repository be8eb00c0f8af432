/*
 * Tests HighScore serialization and ordering, and the local table kept by LocalHighScoreAccessor
 * and rendered by HighScoresStore. The score helper builds timed, submittable scores in which only
 * the date, name, score and rounds vary; other test classes use it too.
 */
package com.valvirel.android.alphamixr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvirel.android.kage.scores.HighScoresStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HighScoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static HighScore score(long date, String name, int score, int rounds) {
        // Fixed fields: 90 seconds of play, version "2.0.0", location 0,0, submittable, timed.
        return new HighScore(date, name, score, rounds, 90, "2.0.0", 0, 0, true, HighScore.MODE_TIMED);
    }

    @Test
    public void serializedScoresReadBack() {
        HighScore original = new HighScore(1234L, "Ann, Bo", 5000, 3, 250, "2.0.0", 12.5, -3.25, false, HighScore.MODE_UNTIMED);
        Locale locale = Locale.getDefault();
        // Reading back under this locale checks that numbers are written and parsed without the
        // locale's decimal separator.
        Locale.setDefault(Locale.GERMANY); // a decimal comma
        HighScore copy;
        try {
            copy = HighScore.deserialize(original.serialize());
        } finally {
            Locale.setDefault(locale);
        }
        // The comma in the name becomes a space, since commas separate the fields: "Ann, Bo" reads
        // back as "Ann  Bo".
        assertEquals("Ann  Bo", copy.getName());
        assertEquals(1234L, copy.getGmtDate());
        assertEquals(5000, copy.getScore());
        assertEquals(3, copy.getRounds());
        assertEquals(250, copy.getAccumulatedPlayTimeInSeconds());
        assertEquals(12.5, copy.getLatitude(), 1e-9);
        assertEquals(-3.25, copy.getLongitude(), 1e-9);
        assertEquals(false, copy.isSubmittable());
        assertEquals(HighScore.MODE_UNTIMED, copy.getMode());

        // Older lines lack the flag and the mode: submittable and timed.
        HighScore old = HighScore.deserialize("1,Cy,10,1,5,1.0,0,0");
        assertTrue(old.isSubmittable());
        assertEquals(HighScore.MODE_TIMED, old.getMode());
        // Seven fields are too few, so deserialize returns null.
        assertNull(HighScore.deserialize("1,Cy,10,1,5,1.0,0"));
    }

    @Test
    public void higherScoresThenFewerRoundsThenNewerDatesComeFirst() {
        // Expected order: higher score first, then fewer rounds, then the newer date. "newer"
        // (date 4) beats "older" (date 1); both have 100 and 2 rounds.
        List<HighScore> scores = new ArrayList<HighScore>();
        scores.add(score(1, "older", 100, 2));
        scores.add(score(2, "more rounds", 100, 3));
        scores.add(score(3, "best", 200, 9));
        scores.add(score(4, "newer", 100, 2));
        Collections.sort(scores);
        assertEquals("best", scores.get(0).getName());
        assertEquals("newer", scores.get(1).getName());
        assertEquals("older", scores.get(2).getName());
        assertEquals("more rounds", scores.get(3).getName());
    }

    @Test
    public void theLocalTableKeepsTheBestTwentyAndOneScorePerDate() {
        // Twenty-five scores, 10 to 250, dated 1 to 25.
        for (int i = 1; i <= 25; i++) {
            LocalHighScoreAccessor.saveHighScore(context, score(i, "p" + i, i * 10, 1));
        }
        // Same date as p25, so it replaces that score instead of adding another.
        LocalHighScoreAccessor.saveHighScore(context, score(25, "renamed", 250, 1));
        List<HighScore> scores = LocalHighScoreAccessor.loadLocalHighScores(context);
        assertEquals(LocalHighScoreAccessor.MAX_HIGH_SCORES, scores.size());
        assertEquals("renamed", scores.get(0).getName());
        // The best 20 are dates 6 to 25, so the lowest kept score is 60.
        assertEquals(60, scores.get(19).getScore());
    }

    @Test
    public void theTableIsSortedRankedAndEscaped() {
        // Markup and an ampersand in the name check escaping. Di ties Al at 300 but has fewer
        // rounds, so Di ranks above.
        LocalHighScoreAccessor.saveHighScore(context, score(1, "<b>Al & Bo</b>", 300, 2));
        LocalHighScoreAccessor.saveHighScore(context, score(2, "Cy", 900, 4));
        LocalHighScoreAccessor.saveHighScore(context, score(3, "Di", 300, 1));
        HighScoresStore store = new HighScoresStore(context);
        String html = store.generateHtml(store.getLocalHighScores());

        int cy = html.indexOf("<td class='column_userName'>Cy<");
        int di = html.indexOf("<td class='column_userName'>Di<");
        int al = html.indexOf("&lt;b&gt;Al &amp; Bo&lt;/b&gt;");
        assertTrue(html, cy > 0 && cy < di && di < al);
        assertTrue(html, html.contains("<td class='column_rank number'>3</td><td class='column_userName'>&lt;b&gt;Al"));
        assertTrue(html, html.contains("<td class='column_ghsScore number'>900</td>"));
        assertTrue(html, html.contains("<th class='column_timePlayed number'>Time</th>"));
        // The helper's 90 seconds of play is shown as h:mm:ss.
        assertTrue(html, html.contains("<td class='column_timePlayed number'>0:01:30</td>"));
    }
}
