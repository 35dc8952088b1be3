/*
 * All getters except getSDK_VERSION read GlobalContext.params by key, so before GlobalContext.init
 * they answer null, as they do for any key the host left out.
 */
package com.brivovia.payment.lib.protocol;

import com.brivovia.apmsdk.common.CommonVars;
import com.brivovia.payment.lib.global.GlobalContext;

/** Stand-in for the payment SDK's IShareVarsOperater: each getter answers the host's param of its name. */
public class IShareVarsOperater {
    private static String get(String name) {
        return GlobalContext.params.getString(name);
    }

    public static String getSDK_VERSION() {
        return CommonVars.SDK_VERSION;
    }

    public static String getAPP_ID() {
        return get("APP_ID");
    }

    public static String getPRIVATE_KEY() {
        return get("PRIVATE_KEY");
    }

    public static String getPUBLIC_KEY() {
        return get("PUBLIC_KEY");
    }

    public static String getAPP_VERSION_CODE() {
        return get("APP_VERSION_CODE");
    }

    public static String getCountryCode() {
        return get("CountryCode");
    }

    public static String getCHANNEL_ID() {
        return get("CHANNEL_ID");
    }

    public static String getSIM_OPERATOR() {
        return get("SIM_OPERATOR");
    }

    public static String getPHONE_NUMBER() {
        return get("PHONE_NUMBER");
    }

    public static String getPHONE_IMSI() {
        return get("PHONE_IMSI");
    }

    public static String getEQUIPMENT_IMEI() {
        return get("EQUIPMENT_IMEI");
    }

    public static String getNETWORK_TYPE() {
        return get("NETWORK_TYPE");
    }
}
