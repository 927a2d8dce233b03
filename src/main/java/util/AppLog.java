/*
 * Static wrappers over android.util.Log: d and log write debug, i and info write info, w and warn
 * write warnings, and e and both error overloads write errors, the three-argument error also
 * logging the throwable's stack trace.
 */
package util;

import android.util.Log;

/**
 * SDK 日志，统一输出到 android.util.Log。
 */
public class AppLog {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
