/*
 * Keeps up to 20 high scores in a private app file, one serialized HighScore per line. Saving is
 * load, merge, sort, trim and rewrite, so each save rewrites the whole file in sorted order.
 */
package com.valvirel.android.alphamixr;

import android.content.Context;

import com.valvirel.android.kage.util.FilteredLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class LocalHighScoreAccessor {

    private static final String LOCAL_HIGH_SCORES_FILE_NAME = "localHighScores";

    public static final int MAX_HIGH_SCORES = 20;

    /**
     * Lines that deserialize to null are skipped. A missing file yields an empty list. Any other
     * read error is logged, and the scores read before it are still returned. The result is always
     * sorted.
     */
    public static List<HighScore> loadLocalHighScores(Context context) {
        List<HighScore> highScores = new ArrayList<HighScore>(MAX_HIGH_SCORES);
        BufferedReader bufferedReader = null;
        try {
            FileInputStream fis = context.openFileInput(LOCAL_HIGH_SCORES_FILE_NAME);
            bufferedReader = new BufferedReader(new InputStreamReader(fis));
            while (true) {
                String serializedHighScore = bufferedReader.readLine();
                if (serializedHighScore == null) {
                    break;
                }
                HighScore hiScore = HighScore.deserialize(serializedHighScore);
                if (hiScore != null) {
                    highScores.add(hiScore);
                }
            }
        } catch (FileNotFoundException e) {
            // There are no high scores yet.
        } catch (Exception e) {
            FilteredLog.e("LHSA", "Could not read high scores", e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                }
            }
        }
        Collections.sort(highScores);
        return highScores;
    }

    /**
     * A new score replaces any stored entry with the same GMT date, so saving the same game twice
     * does not duplicate it. If 20 scores are stored and the new one has a fresh date, the list
     * grows to 21, is sorted, and the last entry after sorting is dropped. Write failures are only
     * logged.
     */
    public static void saveHighScore(Context context, HighScore highScore) {
        List<HighScore> highScores = loadLocalHighScores(context);
        // Remove any entries with the same date as the new score.
        Iterator<HighScore> iter = highScores.iterator();
        while (iter.hasNext()) {
            HighScore storedScore = iter.next();
            if (storedScore.getGmtDate() == highScore.getGmtDate()) {
                iter.remove();
            }
        }
        highScores.add(highScore);
        Collections.sort(highScores);
        if (highScores.size() > MAX_HIGH_SCORES) {
            highScores = highScores.subList(0, MAX_HIGH_SCORES);
        }
        PrintStream printStream = null;
        try {
            // MODE_PRIVATE truncates the file, so the trimmed list fully replaces the previous
            // contents.
            FileOutputStream fos = context.openFileOutput(LOCAL_HIGH_SCORES_FILE_NAME, Context.MODE_PRIVATE);
            printStream = new PrintStream(fos);
            for (HighScore score : highScores) {
                String serializedEntry = score.serialize();
                printStream.println(serializedEntry);
            }
        } catch (Exception e) {
            FilteredLog.e("LHSA", "Could not write high scores", e);
        } finally {
            if (printStream != null) {
                try {
                    printStream.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
