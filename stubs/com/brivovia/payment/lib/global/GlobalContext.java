package com.brivovia.payment.lib.global;

import android.content.Context;
import android.os.Bundle;

/** Stand-in for the payment SDK's GlobalContext: the app context and the params that the host handed in. */
public class GlobalContext {
    public static Context context;
    public static Bundle params = new Bundle();

    public static void init(Context context, Bundle params) {
        GlobalContext.context = context.getApplicationContext();
        GlobalContext.params = params;
    }
}
