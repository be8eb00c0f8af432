/*
 * In-game news cached in a local file. A background download fills the file, and readers then take
 * either the latest cached text or, through a stored checksum, only text not returned as updated
 * before.
 */
package com.valvirel.android.alphamixr;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvirel.android.http.HttpAccessor;

public class News {
    private static final String NEWS_URL = "http://studio.example/index.php/in-game-news?template=blank_j15";
    private static final String NEWS_FILE_NAME = "news";
    private static final String NEWS_CHECKSUM_PREF_NAME = "news.checksum";

    public static void checkForNewsInBackground(Context context) {
        HttpAccessor httpAccessor = new HttpAccessor();
        httpAccessor.writeToFileInBackground(context, NEWS_URL, NEWS_FILE_NAME, null);
    }

    /**
     * Returns the cached news only when its checksum differs from the stored one, and stores the
     * new checksum at the same time. A second call on unchanged content therefore returns null,
     * and so does a missing file.
     */
    public static String getUpdatedNews(Context context) {
        HttpAccessor httpAccessor = new HttpAccessor();
        String result = httpAccessor.readFromFile(context, NEWS_FILE_NAME);
        if (result != null) {
            int newChecksum = httpAccessor.calculateChecksum(result);
            SharedPreferences preferences = Utils.getPreferences(context);
            int oldChecksum = preferences.getInt(NEWS_CHECKSUM_PREF_NAME, 0);
            if (oldChecksum == newChecksum) {
                result = null;
            } else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(NEWS_CHECKSUM_PREF_NAME, newChecksum);
                editor.commit();
            }
        }
        return result;
    }

    /**
     * Returns the cached text whether or not it was seen before, without touching the stored
     * checksum.
     */
    public static String getLastNews(Context context) {
        HttpAccessor httpAccessor = new HttpAccessor();
        return httpAccessor.readFromFile(context, NEWS_FILE_NAME);
    }
}
