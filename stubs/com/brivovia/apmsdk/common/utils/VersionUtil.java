package com.brivovia.apmsdk.common.utils;

/** Stand-in for the payment SDK's VersionUtil: compares dotted version numbers. */
public class VersionUtil {
    /** Negative, 0 or positive as a is older than, the same as or newer than b; missing parts count as 0. */
    public static int versionCompare(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int na = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
            int nb = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
            if (na != nb) {
                return Integer.compare(na, nb);
            }
        }
        return 0;
    }
}
