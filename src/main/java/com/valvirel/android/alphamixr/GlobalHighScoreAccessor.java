/*
 * Exchanges high scores with a remote service over HTTP POST and keeps a local SQLite queue of
 * scores that are waiting to be sent. Listing runs on its own thread: listScores hands a Context
 * to list, which posts an optional time cutoff and parses one serialized HighScore per response
 * line. The caller's Runnable is then posted to the UI thread. Submitting is done in two steps:
 * queueScoreForSubmission stores a serialized score as a row, and submitPendingScores later walks
 * every row, posts each one with a SHA-1 key built from its fields, and deletes the rows the
 * server accepted or reported as duplicates. Both queue methods open the same database through
 * getOpenHelper.
 */
package com.valvirel.android.alphamixr;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateUtils;
import android.util.Log;

import com.valvirel.android.http.HttpAccessor;
import com.valvirel.android.kage.util.AndroidUtils;
import com.valvirel.android.kage.util.FilteredLog;

import java.io.BufferedReader;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class GlobalHighScoreAccessor
{
    private static final String TAG = GlobalHighScoreAccessor.class.getSimpleName();


    /**
     * Values for Context.globalType. list adds a time cutoff only for DAILY and WEEKLY, so
     * ALL_TIME, like any other value, posts no cutoff.
     */
    public static final int GLOBAL_TYPE_DAILY = 0;
    public static final int GLOBAL_TYPE_WEEKLY = 1;
    public static final int GLOBAL_TYPE_ALL_TIME = 2;

    /**
     * Local queue database. The table holds one row per pending score: an integer id and the
     * serialized score text in the entry column.
     */
    private static final String GHS_QUEUE_DB_NAME = "ghsQ.db";
    private static final int GHS_QUEUE_DB_VERSION = 1;
    private static final String GHS_QUEUE_TABLE_NAME = "qhsQ";

    private static final String LOG_TAG = "GlobalHighScores";
    private static final String POST_URL = "http://highscores.example/scramble/highscores/hspost.pl";
    private static final String LIST_URL = "http://highscores.example/scramble/highscores/hslist.pl";

    // Debug-level logging
    static
    {
        // Runs once when the class is first loaded, before any method here logs through
        // FilteredLog.
        FilteredLog.setLevel(Log.DEBUG);
    }
        
    public GlobalHighScoreAccessor()
    {
    }
    
    /**
     * Request and result holder shared between the caller and the listing thread. The caller sets
     * globalType before calling listScores. The thread writes success, scores and statusCode, and
     * the caller reads them in its completion Runnable.
     */
    public static final class Context
    {
        /**
         * Reset to true at the start of every listScores run and cleared only when list throws.
         */
        private boolean success = true;
        /**
         * Keeps its previous value if list throws before setScores is reached.
         */
        private List<HighScore> scores;
        private int globalType;
        /**
         * Last HTTP status from the accessor, recorded even when the request fails.
         */
        private int statusCode;
        
        public boolean isSuccessful()
        {
            return success;
        }
        
        public List<HighScore> getScores()
        {
            return scores;
        }
        
        public void setScores(List<HighScore> aScores)
        {
            scores = aScores;
        }
    
        public void setGlobalType(int selection)
        {
            globalType = selection;
        }

        public int getGlobalType()
        {
            return globalType;
        }

        public void setStatusCode(int httpStatusCode)
        {
            statusCode = httpStatusCode;
        }

        public int getStatusCode()
        {
            return statusCode;
        }
    }
    
    /**
     * Starts a worker thread so the network call stays off the caller's thread, and returns at
     * once.
     */
    public static final void listScores(final Context aContext, final Runnable notifyAfterCompleteMsg)
    {
        final Thread t = new Thread("GHSAList")
        {
            @Override
            public void run()
            {
                final HttpAccessor accessor = new HttpAccessor();
                // Reset here so a reused Context does not carry a failure over from an earlier
                // run.
                aContext.success = true;
                
                try
                {
                    list(accessor, aContext);
                }
                catch (Exception e)
                {
                    // Any exception from the network, from parsing or from the status check is
                    // logged and turned into success false, so it does not end the thread.
                    Log.e(LOG_TAG, "Exception while processing high scores", e);
                    aContext.success = false;
                }
                finally
                {
                    // Placed in finally so the status code is recorded for failed requests too. On
                    // success list has already set it.
                    aContext.setStatusCode(accessor.getLastStatusCode());
                }
                
                // Runs after success, scores and status are written, so the Runnable sees their
                // final values. It is posted whether or not the listing succeeded.
                AndroidUtils.runOnUIThread(notifyAfterCompleteMsg);
            }
        };
        
        t.start();
    }
    
    private static void list(HttpAccessor accessor, Context aContext) throws Exception
    {
        // Stays null for ALL_TIME or an unknown type, which sends an empty form. For DAILY at a
        // current time of 1,000,000,000 ms the cutoff is 1,000,000,000 − 86,400,000 = 913,600,000.
        Long cutoff = null;

        switch (aContext.getGlobalType())
        {
            case GLOBAL_TYPE_DAILY:
                cutoff = new Date().getTime() - DateUtils.DAY_IN_MILLIS;
                break;

            case GLOBAL_TYPE_WEEKLY:
                cutoff = new Date().getTime() - DateUtils.WEEK_IN_MILLIS;
                break;
        }

        final HttpPost httppost = new HttpPost(LIST_URL);

        final List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        if (cutoff != null)
        {
            nvps.add(new BasicNameValuePair("cutoff", cutoff.toString()));
        }

        final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nvps);
        httppost.setEntity(formEntity);

        final String response = accessor.submitRequest(httppost);
        // Recorded before parsing, so the code is kept even if a line below fails to parse.
        aContext.setStatusCode(accessor.getLastStatusCode());

        final BufferedReader br = new BufferedReader(new StringReader(response));

        final ArrayList<HighScore> scores = new ArrayList<HighScore>();
                    
        // Each line of the response body is one serialized HighScore, and reading stops at the end
        // of the string.
        while (true)
        {
            final String nextLine = br.readLine();
                        
            if (nextLine == null)
            {
                break;
            }

            // deserialize returns null for a line with fewer than eight fields, and that null goes
            // into the list as it is. A date field that does not parse throws, which ends the
            // listing through the catch in listScores.
            scores.add(HighScore.deserialize(nextLine));
        }
                    
        aContext.setScores(scores);
    }
    
    /**
     * Posts one score as form fields plus a key field, which is the SHA-1 hex of the fields joined
     * with a fixed token. The mode is sent as a field but is not part of the key string.
     * Exceptions from HttpAccessor.submitRequest pass through to the caller.
     */
    private static void submit(HttpAccessor accessor,
            String deviceId,
            HighScore highScoreToSubmit) throws Exception
    {
        final HttpPost httppost = new HttpPost(POST_URL);

        final List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        nvps.add(new BasicNameValuePair("device_id", deviceId));

        // The date is sent as epoch milliseconds in decimal, the same text that goes into the key.
        final String gmtDateString = String.valueOf(highScoreToSubmit.getGmtDate());
        nvps.add(new BasicNameValuePair("gmt_date", gmtDateString));

        final String nameString = highScoreToSubmit.getName();
        nvps.add(new BasicNameValuePair("name", nameString));

        final String scoreString = String.valueOf(highScoreToSubmit.getScore());
        nvps.add(new BasicNameValuePair("score", scoreString));

        final String roundsString = String.valueOf(highScoreToSubmit.getRounds());
        nvps.add(new BasicNameValuePair("rounds", roundsString));

        final String accumGameString = String.valueOf(highScoreToSubmit.getAccumulatedPlayTimeInSeconds());
        nvps.add(new BasicNameValuePair("accum_play_time", accumGameString));

        final String swVersionString = highScoreToSubmit.getSwVersion();
        nvps.add(new BasicNameValuePair("sw_version", swVersionString));

        final String latString = String.valueOf(highScoreToSubmit.getLatitude());
        nvps.add(new BasicNameValuePair("latitude", latString));

        final String lonString = String.valueOf(highScoreToSubmit.getLongitude());
        nvps.add(new BasicNameValuePair("longitude", lonString));
        
        final String modeString = String.valueOf(highScoreToSubmit.getMode());
        nvps.add(new BasicNameValuePair("mode", modeString));

        final String token = "YOUR_SUBMIT_TOKEN";
        
        // The fields are joined with no separators, in this order, using the same strings placed
        // in the form, and the token comes last.
        final String keyString =
            deviceId
            + gmtDateString
            + highScoreToSubmit.getName()
            + scoreString
            + roundsString
            + accumGameString
            + swVersionString
            + latString
            + lonString
            + token;
        
        final String keyStringSha1 = calculateSha1Hex(keyString);
        
        nvps.add(new BasicNameValuePair("key", keyStringSha1));
        
        final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nvps);
        httppost.setEntity(formEntity);

        // The response body is ignored. The caller reads the status code through the accessor.
        accessor.submitRequest(httppost);
    }
    
    /**
     * Returns the SHA-1 digest of the string as 40 lowercase hex digits.
     */
    private static String calculateSha1Hex(String inputString) throws NoSuchAlgorithmException
    {
        final MessageDigest sha1Digest = MessageDigest.getInstance("SHA1");
        
        // getBytes uses the platform default charset, so non-ASCII names are hashed in that
        // encoding.
        final byte[] digestBytes = sha1Digest.digest(inputString.getBytes());
        
        // Hex-encode the digest
        final BigInteger bi = new BigInteger(1, digestBytes);
        // The sign value 1 above makes BigInteger treat the digest as unsigned, so toString(16)
        // never yields a minus sign.
        String bigIntString = bi.toString(16);

        if (bigIntString.length() < 40)
        {
            // BigInteger drops leading zeros; pad back to 40 hex digits
            final String leadingZeros = "0000000000000000000000000000000000000000";
            // Example: a digest whose first byte is 0x00 prints as 38 digits, so 2 zeros are
            // prepended.
            bigIntString = leadingZeros.substring(0, 40 - bigIntString.length()) + bigIntString;
        }
        
        return bigIntString;
    }
    
    /**
     * Inserts the serialized score as one queue row on the calling thread. Database errors are
     * logged and swallowed, so the caller gets no sign of failure.
     */
    public static void queueScoreForSubmission(android.content.Context aContext, HighScore scoreToQueue)
    {
        SQLiteOpenHelper openHelper = null;
        SQLiteDatabase db = null;

        try
        {
            openHelper = getOpenHelper(aContext);

            db = openHelper.getWritableDatabase();
            
            ContentValues data = new ContentValues();
            // The id column is INTEGER PRIMARY KEY, so SQLite assigns it when the column is left
            // out of the insert.
            data.put("entry", scoreToQueue.serialize());
            db.insert(GHS_QUEUE_TABLE_NAME, null, data);
        }
        catch (SQLiteException e)
        {
            Log.e(TAG, "Error queuing score", e);
        }
        finally
        {
            if (db != null)
            {
                // Closed in finally so the handle is released on the error path too.
                db.close();
            }
        }
    }

    /**
     * Builds a new helper on each call. onCreate creates the queue table the first time the
     * database file is opened.
     */
    private static SQLiteOpenHelper getOpenHelper(final android.content.Context aContext)
    {
        return new SQLiteOpenHelper(aContext, GHS_QUEUE_DB_NAME, null, GHS_QUEUE_DB_VERSION)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                db.execSQL("CREATE TABLE " + GHS_QUEUE_TABLE_NAME + " (id INTEGER PRIMARY KEY, entry TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
                Log.w(TAG, "Upgrading database...");
            }
        };
    }
    
    /**
     * Runs the queue drain on a new thread and returns at once. No completion is reported to the
     * caller.
     */
    public static void submitPendingScoresInBackground(final android.content.Context aContext)
    {
        new Thread("GHSA")
        {
            @Override
            public void run()
            {
                submitPendingScores(aContext);
            }
        }.start();
    }
    
    /**
     * Synchronized on the class, so two background threads cannot drain the queue at the same time
     * and submit the same row twice.
     */
    private static synchronized void submitPendingScores(final android.content.Context aContext)
    {
        // The same device id is used for every score in this pass.
        final String uniqueId = AndroidUtils.getUniqueId(aContext);

        Cursor c = null;
        SQLiteOpenHelper openHelper = null;
        SQLiteDatabase db = null;

        try
        {
            openHelper = getOpenHelper(aContext);

            db = openHelper.getWritableDatabase();

            // Reads every queued row, with no ordering requested.
            c = db.query(GHS_QUEUE_TABLE_NAME, null, null, null, null, null, null);

            final int idIndex = c.getColumnIndex("id");
            final int entryIndex = c.getColumnIndex("entry");

            // Each row is submitted on its own, so a failure leaves only that row queued.
            for (boolean hasRecord = c.moveToFirst(); hasRecord; hasRecord = c.moveToNext())
            {
                String entryStr = c.getString(entryIndex);
                HighScore highScore = HighScore.deserialize(entryStr);
                
                // Try to process and submit it
                HttpAccessor accessor = new HttpAccessor();
                // A fresh accessor is made for each row, so getLastStatusCode reflects only this
                // row's request.
                boolean submittedOk = false;
                try
                {
                    submit(accessor, uniqueId, highScore);
                    submittedOk = true;
                }
                catch (Exception e)
                {
                    FilteredLog.e(TAG, "Error submitting", e);
                    // The accessor throws on any status of 300 or more, so a duplicate shows here
                    submittedOk = (accessor.getLastStatusCode() == HttpStatus.SC_METHOD_NOT_ALLOWED);
                }

                // True on success or on a 405 reply. In either case the row is removed, while any
                // other failure keeps it for a later pass.
                if (submittedOk)
                {
                    int responseCode = accessor.getLastStatusCode();
                    if (responseCode == HttpStatus.SC_METHOD_NOT_ALLOWED)
                    {
                        FilteredLog.d(TAG, "Dup score " + highScore);
                    }
                    else
                    {
                        FilteredLog.d(TAG, "Successfully submitted score " + highScore);
                    }
                    
                    // Deleted by its own id, so only this row is removed even if several rows hold
                    // the same entry text.
                    String id = String.valueOf(c.getInt(idIndex));
                    FilteredLog.d(TAG, "Deleting queued score " + highScore);
                    db.delete(GHS_QUEUE_TABLE_NAME, "id = ?", new String[] {id});
                }
                else
                {
                    FilteredLog.d(TAG, "Leaving score for next time: " + highScore);
                    // Leave it for next time
                }
            }
        }
        catch (SQLiteException e)
        {
            // A database error ends the whole pass, and rows not yet reached stay queued.
            Log.e(TAG, "Error submitting pending scores", e);
        }
        finally
        {
            // The cursor is closed before the database it came from.
            if (c != null)
            {
                c.close();
            }

            if (db != null)
            {
                db.close();
            }
        }
    }
}
