/*
 * Unpacks every entry of a zip under destDir, creating folders as needed and replacing files
 * already there. It reports the outcome as a boolean instead of throwing: any IOException is
 * logged with ERR_UPGRADE and gives false, and entries written before the failure stay on disk.
 */
package com.brivovia.upgrade.util;

import android.content.Context;

import com.brivovia.upgrade.ErrorCodes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ClassName: ZipExtractor
 * Function: 解压升级包
 */
public class ZipExtractor {

    private static final String TAG = "ZipExtractor";

    public static boolean unzip(Context context, String zipPath, String destDir) {
        try (ZipFile zip = new ZipFile(zipPath)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // File entries can come without a directory entry for their folder, so the parent
                // folder is created for each file.
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        } catch (IOException e) {
            UpgradeLogger.error(TAG, ErrorCodes.ERR_UPGRADE, "解压失败:" + e);
            return false;
        }
    }
}
