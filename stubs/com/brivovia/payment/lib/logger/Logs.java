package com.brivovia.payment.lib.logger;

import android.util.Log;

/** Stand-in for the payment SDK's Logs: debug lines to logcat. */
public class Logs {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
