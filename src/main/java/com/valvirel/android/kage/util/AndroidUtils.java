package com.valvirel.android.kage.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Class with useful android utility methods
 */
public class AndroidUtils {

    /**
     * Tag for the Log.e calls below; readFromFile logs through FilteredLog instead.
     */
    private static final String LOG_TAG = AndroidUtils.class.getSimpleName();

    private AndroidUtils() {
    }


    /**
     * Get the last known location from the best enabled provider with coarse
     * accuracy. If no such provider is available, null is returned.
     */
    public static Location getLastKnownLocation(Context applicationContext) {
        Criteria c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_COARSE); // wifi or cell only
        LocationManager lm = (LocationManager) applicationContext.getSystemService(
                Context.LOCATION_SERVICE);
        // Only enabled providers are considered, so null comes back when none is on. The chosen
        // provider can still have no last fix and return null.
        String bestProvider = lm.getBestProvider(c, true /* enabledOnly */);
        return bestProvider == null ? null : lm.getLastKnownLocation(bestProvider);
    }

    /**
     * Get the android_id unique id.
     * Will return 0000000000000000 if it is missing or empty.
     */

    public static String getUniqueId(Context applicationContext) {
      String uid = Settings.Secure.getString(applicationContext.getContentResolver(),
          Settings.Secure.ANDROID_ID);
      // Missing and empty IDs are both replaced, so callers never receive null or an empty string.
      if (uid == null || uid.length() == 0) {
        uid = "0000000000000000";
      }
      return uid;
    }

    /**
     * Get the app's version name from its manifest, or the passed-in defaultValue
     *  if it can't be located.
     */
    public static String getAppVersionName(
        Context applicationContext, String defaultValue) {
      String appVersionName = defaultValue;
      try {
        PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(
            applicationContext.getPackageName(), 0);
        appVersionName = packageInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {
      }
      return appVersionName;
    }

    /**
     * Get the app's package name from its manifest, or the passed-in defaultValue
     *  if it can't be located.
     */
    public static String getAppPackageName(
        Context applicationContext, String defaultValue) {
      String appPackageName = defaultValue;
      try {
        PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo(
            applicationContext.getPackageName(), 0);
        appPackageName = packageInfo.packageName;
      } catch (PackageManager.NameNotFoundException e) {
      }
      return appPackageName;
    }

    /**
     * Get a handler for the main UI thread.
     */
    public static Handler getHandlerForUI() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Is this code running on the UI thread?
     */
    public static boolean isUIThread() {
        return (Thread.currentThread() == Looper.getMainLooper().getThread());
    }

    /**
     * Run a Runnable. If we are already on the UI thread, run it immediately;
     * otherwise add it to the UI thread's queue.
     */
    public static void runOnUIThread(Runnable runnable) {
        // On the UI thread the runnable finishes before this returns. From any other thread this
        // returns at once and the runnable runs later.
        if (isUIThread()) {
            runnable.run();
        } else {
            runOnUIThreadAsync(runnable);
        }
    }

    /**
     * Run a Runnable. If we are already on the UI thread, run it immediately;
     * otherwise add it to front of the UI thread's queue.
     */
    public static void runOnUIThreadNext(Runnable runnable) {
        if (isUIThread()) {
            runnable.run();
        } else {
            runOnUIThreadAsyncNext(runnable);
        }
    }

    /**
     * Add a Runnable to the UI thread's queue.
     */
    public static void runOnUIThreadAsync(Runnable runnable) {
        getHandlerForUI().post(runnable);
    }

    /**
     * Add a Runnable to the front of the UI thread's queue.
     */
    public static void runOnUIThreadAsyncNext(Runnable runnable) {
        // Jumps ahead of messages already queued, so it can run before runnables posted earlier.
        getHandlerForUI().postAtFrontOfQueue(runnable);
    }

    /**
     * Converts dips to pixels.
     */
    public static int convertDipsToPixels(Context context, int dips) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float density = metrics.density;
        // Rounds up, so any positive dips gives at least one pixel: 3 dips at density 1.5 is 4.5,
        // returned as 5.
        return (int) Math.ceil(dips * density);
    }

    /**
     * Calculate the HEX sha'ed string using SHA1.
     */
    public static String calculateSha1Hex(String theString) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        byte[] sha1bytes = md.digest(theString.getBytes());
        // Signum 1 reads the digest as unsigned. toString(16) drops leading zeros, so a digest
        // starting 0x00 0x1f yields only 38 digits.
        BigInteger number = new BigInteger(1, sha1bytes);
        String result = number.toString(16);
        // Left-pads to the 40 hex digits of a 20-byte SHA-1. The substring supplies exactly the
        // shortfall, so the loop body runs at most once.
        while (result.length() < 40) result = "0000000000000000000000000000000000000000".substring(0,
                40 - result.length()) + result;
        return result;
    }

    /**
     * Read all characters from an InputStream into a String.
     */
    public static String readStreamToString(
            InputStream inputStream, String encoding) throws IOException {
        // The stream is not closed here; the caller owns it.
        Reader input = new InputStreamReader(inputStream, encoding);
        char[] buf = new char[8192];
        StringBuilder stringBuilder = new StringBuilder();
        for (; ; ) {
            // read returns a count of chars, not bytes, and -1 at end of stream.
            int numBytesRead = input.read(buf);
            if (numBytesRead < 0) break;
            stringBuilder.append(buf, 0, numBytesRead);
        }
        return stringBuilder.toString();
    }

    /**
     * Get the last-modified time of a file in the app's private storage.
     */
    public static long getFileTimestamp(Context context, String fileName) {
        File fileStreamPath = context.getFileStreamPath(fileName);
        // File.lastModified returns 0 when the file does not exist.
        return fileStreamPath.lastModified();
    }

    /**
     * Read a file from the file system.
     */
    public static String readFromFile(Context context, String fileName) {
        String result = null;
        try {
            // A missing file is an IOException too, so any read failure is logged and gives null.
            InputStream in = context.openFileInput(fileName);
            try {
                result = readStreamToString(in, "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            FilteredLog.e(LOG_TAG, "cannot read file " + fileName, e);
        }
        return result;
    }

    /**
     * Display a Dialog from any thread.
     */
    public static void showDialog(final Dialog dialog) {
        // When called off the UI thread this returns before the dialog is shown.
        runOnUIThread(new Runnable() {
            public void run() {
                AndroidUtils.show(dialog);
            }
        });
    }

    public static void show(AlertDialog.Builder dialog) {
        // BadTokenException comes when the window token is no longer valid, e.g. the owning
        // activity is gone. The dialog is then simply not shown.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e(LOG_TAG, "Caught and ignoring", e);
        }
    }

    public static void show(Dialog dialog) {
        // Same handling as the Builder overload: an invalid window token is logged and the dialog
        // is not shown.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e(LOG_TAG, "Caught and ignoring", e);
        }
    }

    /**
     * Get the resource ID for a name identifying a resource value.
     *
     * @param name - the fully qualified class name followed by the field name,
     * e.g. com.example.R$raw.foo
     *
     * @return The resource ID (an int) or -1 on failure.
     */
    public static final int getResourceInt(String name) {
        // A null name gives -1, which is what AppConfig gets when defaultAdDrawable is absent.
        if (name == null) return -1;
        int lastDot = name.lastIndexOf('.');
        // Splits at the last dot: com.example.R$raw.foo gives class com.example.R$raw and field
        // foo.
        String constant = name.substring(0, lastDot);
        String field = name.substring(lastDot + 1);
        int result = -1;
        try {
            Class<?> clas = Class.forName(constant);
            Field f = clas.getField(field);
            // Resource IDs are public static fields, hence get(null). Any reflection or cast
            // failure leaves -1.
            result = (Integer) f.get(null);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error getting resource int for " + name, e);
        }
        return result;
    }
}
