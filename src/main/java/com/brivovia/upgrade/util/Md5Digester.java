/*
 * Computes an MD5 and a byte count over chunks fed in as they arrive. Call finish once, after the
 * last update, because MessageDigest.digest also resets the digest.
 */
package com.brivovia.upgrade.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ClassName: Md5Digester
 * Function: 边下载边计算md5
 */
public class Md5Digester {

    private final MessageDigest md5;
    private long length;
    private String digest;

    public Md5Digester() {
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(byte[] bytes, int off, int len) {
        md5.update(bytes, off, len);
        length += len;
    }

    public void finish() {
        // %032x puts back the leading zeros that the unsigned BigInteger drops, so the result is
        // always 32 lowercase hex digits.
        digest = String.format("%032x", new BigInteger(1, md5.digest()));
    }

    /** 小写十六进制md5，finish之前为null */
    public String getDigest() {
        return digest;
    }

    public long getLength() {
        return length;
    }
}
