/*
 * Gates app logging behind two static flags that both start false. debug, info, warn and error
 * write to Logcat only after setLogEnabled(true), and all but debug add a level prefix to the
 * message. logException and logErrorTrace send a breadcrumb and an exception to Crashlytics when
 * setCrashlyticsEnabled(true); otherwise they fall back to error() and print a stack trace.
 */
package com.solrodex.sgp.log;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * A logger for app
 */
public class SgpLogger {
    private static boolean logEnabled;
    private static boolean crashlyticsEnabled;

    public static void debug(String tag, String message) {
        if (logEnabled) {
            Log.d(tag, message);
        }
    }

    public static void error(String tag, String message) {
        if (logEnabled) {
            Log.e(tag, "error: " + message);
        }
    }

    public static void info(String tag, String message) {
        if (logEnabled) {
            Log.i(tag, "info: " + message);
        }
    }

    /**
     * Unboxing the Boolean throws NullPointerException when null is passed.
     */
    public static void setLogEnabled(Boolean enabled) {
        logEnabled = enabled;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    public static void logException(Exception e, String logtag, String message) {

        if (crashlyticsEnabled) {

            // The breadcrumb prints Log.ERROR as its integer level, then the tag and message, and
            // is logged before the exception is recorded.
            FirebaseCrashlytics.getInstance().log(Log.ERROR + " / "+ logtag + "：" + message);
            // exception
            FirebaseCrashlytics.getInstance().recordException(e);
        } else {
            // This fallback still depends on logEnabled for the Logcat line, but the stack trace
            // prints either way.
            error(logtag, message);
            e.printStackTrace();
        }

    }
    public static void logErrorTrace(String logtag, String message) {

        if (crashlyticsEnabled) {
            FirebaseCrashlytics.getInstance().log(Log.ERROR + " / "+ logtag + "：" + message);

            // A new exception is created only to capture the current call stack, since there is no
            // real exception to report.
            Exception e = new Exception();
            // exception
            FirebaseCrashlytics.getInstance().recordException(e);
        } else {
            error(logtag, message);
            new Exception().printStackTrace();
        }

    }

    public static void setCrashlyticsEnabled (boolean isEnabled) {
        crashlyticsEnabled = isEnabled;
    }

    public static void warn(String tag, String message) {
        if (logEnabled) {
            Log.w(tag, "warning: " + message);
        }
    }
}
