package com.brivovia.apmsdk.common;

import android.content.Context;
import android.os.Bundle;

/** Stand-in for the payment SDK's CommonVars: the SDK's shared values, from the host's params. */
public class CommonVars {
    public static Context context;
    public static String GAME_ID;
    public static String SDK_VERSION;
    public static int INTEGRATION_MODE;

    public static void initVars(Context context, Bundle params) {
        CommonVars.context = context.getApplicationContext();
        GAME_ID = params.getString("GAME_ID");
        SDK_VERSION = params.getString("SDK_VERSION");
        INTEGRATION_MODE = params.getInt("INTEGRATION_MODE");
    }
}
