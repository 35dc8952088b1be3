package com.brivovia.apmsdk.common.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Stand-in for the payment SDK's FileUtil: files of the SDK. */
public class FileUtil {
    /** The assets file that holds the SDK shell's version. */
    public static final String VERSION_ASSET = "sdk_version";

    public static String getVersionFromAssetsFile(Context context) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(VERSION_ASSET), StandardCharsets.UTF_8))) {
            return reader.readLine().trim();
        } catch (IOException e) {
            return null;
        }
    }

    /** Deletes a file, or a folder with all that it holds. */
    public static void delete(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Moves a file, replacing the target; does nothing when the source is missing. */
    public static void moveFile(String from, String to) {
        File source = new File(from);
        if (!source.exists()) {
            return;
        }
        File target = new File(to);
        target.getParentFile().mkdirs();
        delete(target);
        source.renameTo(target);
    }

    /** The file's md5 in lowercase hex, or null when it can't be read. */
    public static String fileToMD5(String path) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(path).toPath()));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
