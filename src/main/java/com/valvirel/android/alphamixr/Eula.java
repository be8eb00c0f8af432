/*
 * Shows the licence text from the app's assets in a dialog and records the user's answer in the
 * app's preferences under one boolean key. show skips the dialog when that flag is already true
 * unless forced. Accepting sets the flag; refusing clears it and finishes the calling activity.
 * readEula supplies the message and falls back to an empty text when the asset can't be read.
 */
package com.valvirel.android.alphamixr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.valvirel.android.kage.util.AndroidUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * The end-user licence agreement. It is shown until the user accepts it, and always when forced;
 * refusing it takes the acceptance back and finishes the activity.
 */
public class Eula {
    private static final String TAG = Eula.class.getSimpleName();
    private static final String EULA_ASSET = "EULA";
    private static final String PREF_KEY_EULA_ACCEPTED = "eula.accepted";

    private Eula() {
    }

    public static void show(final Activity activity, boolean force) {
        // A missing key counts as not accepted, so the dialog shows on a first run.
        if (!force && Utils.getPreferences(activity).getBoolean(PREF_KEY_EULA_ACCEPTED, false)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.eula_title);
        // The dialog can't be cancelled, so it closes only through accept or refuse, and each of
        // those writes the flag.
        builder.setCancelable(false);
        builder.setMessage(readEula(activity));
        builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Utils.getPreferences(activity).edit().putBoolean(PREF_KEY_EULA_ACCEPTED, true).commit();
            }
        });
        builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Utils.getPreferences(activity).edit().putBoolean(PREF_KEY_EULA_ACCEPTED, false).commit();
                activity.finish();
            }
        });
        AndroidUtils.show(builder);
    }

    private static String readEula(Activity activity) {
        try {
            InputStream in = activity.getAssets().open(EULA_ASSET);
            try {
                return AndroidUtils.readStreamToString(in, "UTF-8");
            } finally {
                // The stream is closed even when reading fails; an IOException from opening,
                // reading or closing is logged, and the message is then empty.
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + EULA_ASSET, e);
            return "";
        }
    }
}
