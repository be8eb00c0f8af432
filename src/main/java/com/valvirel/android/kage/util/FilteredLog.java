/*
 * Wraps android.util.Log with one process-wide threshold. Each method emits only when its priority
 * is at or above the threshold, compared using the standard Log priority constants.
 */
package com.valvirel.android.kage.util;

import android.util.Log;

public class FilteredLog {
    
    /**
     * Defaults to WARN, so with no setLevel call d, v and i are dropped while w and e still log.
     */
    private static int level = Log.WARN;
    
    private FilteredLog() {
    }
    
    public static void setLevel(int level) {
        FilteredLog.level = level;
    }
    
    /**
     * The parameter shadows the field, hence the qualified name. This also returns true when
     * Android enables the tag itself. The logging methods consult only the threshold, so a tag can
     * be reported loggable while d() stays silent.
     */
    public static boolean isLoggable(String tag, int level) {
        return FilteredLog.level <= level || Log.isLoggable(tag, level);
    }

    public static void d(String tag, String msg) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable t) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg, t);
        }
    }

    public static void v(String tag, String msg) {
        if (level <= Log.VERBOSE) {
            Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable t) {
        if (level <= Log.VERBOSE) {
            Log.v(tag, msg, t);
        }
    }

    public static void i(String tag, String msg) {
        if (level <= Log.INFO) {
            Log.i(tag, msg);
        }
    }
    
    public static void i(String tag, String msg, Throwable t) {
        if (level <= Log.INFO) {
            Log.i(tag, msg, t);
        }
    }

    public static void w(String tag, String msg) {
        if (level <= Log.WARN) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable t) {
        if (level <= Log.WARN) {
            Log.w(tag, msg, t);
        }
    }

    public static void e(String tag, String msg) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg, t);
        }
    }
}
