/*
 * Sends each message both to logcat at the given priority and to Logger.write as "tag: msg". warn
 * and error put the numeric code in parentheses ahead of the text, e.g. "(3) text".
 */
package com.brivovia.upgrade.util;

import android.util.Log;

import com.brivovia.apmsdk.log.Logger;

/**
 * ClassName: UpgradeLogger
 * Function: 升级日志，写到logcat和SDK日志文件
 */
public class UpgradeLogger {

    public static void info(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void warn(String tag, int code, String msg) {
        log(Log.WARN, tag, "(" + code + ") " + msg);
    }

    public static void error(String tag, int code, String msg) {
        log(Log.ERROR, tag, "(" + code + ") " + msg);
    }

    private static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
        Logger.write(tag + ": " + msg);
    }
}
