package com.brivovia.apmsdk.common.security;

import java.io.Closeable;
import java.io.IOException;

/** Stand-in for the payment SDK's StreamUtil: closes streams quietly. */
public class StreamUtil {
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
