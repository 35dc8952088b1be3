package com.brivovia.apmsdk.common.webtools;

import java.util.Map;

/** Stand-in for the payment SDK's ParameterUtil: the sorted sign string of the params. */
public class ParameterUtil {
    public static String getSignData(Map<String, String> params) {
        return HttpSecurityUtil.getSignData(params, null, true);
    }
}
