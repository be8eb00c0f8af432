package com.valvirel.android.alphamixr;

import android.content.Context;
import android.util.Log;

import com.valvirel.android.http.HttpAccessor;
import com.valvirel.android.kage.util.AndroidUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Uncaught exception handler that sends stack trace to server, then passes on
 * all stack traces to previous exception handler
 */
public class UncaughtExceptionHandler implements
		Thread.UncaughtExceptionHandler {
	/**
	 * Static, so every installed handler instance shares it; once it is non-null, later install
	 * calls keep it rather than capturing this class's own instance.
	 */
	private static Thread.UncaughtExceptionHandler previousHandler = null;
	/**
	 * Keeps "???" until initFromContext runs; the report message reads these fields only when a
	 * crash occurs.
	 */
	private static String appVersionName = "???";
	private static String appPackage = "???";

	/** Installs a new handler as the default, remembering the previous one */
	public static void install() {
		if (previousHandler == null) {
			previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
	}

	public static void initFromContext(Context context) {
		appVersionName = AndroidUtils.getAppVersionName(context, "not set");
		appPackage = AndroidUtils.getAppPackageName(context, "not set");
	}

	@Override
	public void uncaughtException(final Thread thread, final Throwable ex) {
		StringWriter w = new StringWriter(1000);
		PrintWriter pw = new PrintWriter(w);
		ex.printStackTrace(pw);
		pw.flush();
		String msg = "App: " + appPackage + " Version: " + appVersionName
				+ " Thread: " + thread.getName() + "\n"
				+ w.getBuffer().toString();
		// Posts the report on a separate thread, so this method does not wait for it, and a failed
		// post is only logged by HttpAccessor.
		new HttpAccessor()
				.submitRequestInBackground(
						"http://crash-reports.example/server/uncaught-exception.pl",
						msg);
		Log.e(UncaughtExceptionHandler.class.getSimpleName(), msg);
		// When there was no earlier default handler, an Error wrapping the original exception is
		// thrown instead.
		if (previousHandler == null) {
			throw new Error("UncaughtExceptionHandler: " + ex.toString(), ex);
		}
		previousHandler.uncaughtException(thread, ex);
	}
}
