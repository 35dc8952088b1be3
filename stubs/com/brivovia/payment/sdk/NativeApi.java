package com.brivovia.payment.sdk;

import android.content.Context;

import java.io.File;

/** Stand-in for the payment SDK's NativeApi: where the SDK's native library lies. */
public class NativeApi {
    private static final String LIB_NAME = "libucpaysdk.so";

    /** Where the SDK loads its native library from. */
    public static String getSoFullPath(Context context) {
        return context.getFilesDir() + File.separator + getLoadSDKPath();
    }

    /** The native library's path inside an upgrade package. */
    public static String getLoadSDKPath() {
        return "libs" + File.separator + LIB_NAME;
    }
}
