package com.brivovia.apmsdk.common.webtools;

import java.util.Map;
import java.util.TreeMap;

/** Stand-in for the payment SDK's HttpSecurityUtil: the string that the gateway's requests and answers sign. */
public class HttpSecurityUtil {
    public static final String SECURE_MODE_RSA = "RSA";

    /**
     * The params other than sign as key=value joined by &amp;, sorted by key when sorted is true.
     * md5Key is the MD5 mode's key; the RSA modes that the module uses pass null, and it is not used here.
     */
    public static String getSignData(Map<String, String> params, String md5Key, boolean sorted) {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> e : (sorted ? new TreeMap<>(params) : params).entrySet()) {
            if (!"sign".equals(e.getKey())) {
                data.append(data.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return data.toString();
    }
}
