package com.brivovia.apmsdk.common;

import android.content.Context;

/** Stand-in for the payment SDK's SharePreferenceCustom: the SDK's SharedPreferences. */
public class SharePreferenceCustom {
    public static final String PREFS_NAME = "apmsdk";

    public static void saveUserdata(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
