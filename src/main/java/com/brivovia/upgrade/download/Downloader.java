/*
 * Streams a URL into a file, guarding against duplicate work with a set of active URLs and an
 * exclusive lock on the target file. The file is opened for append, locked, and only then
 * truncated. Each chunk read is written, passed to the optional DataListener, and the running
 * total sent to the ProgressCallback. onFinish runs on every return path when a callback is given,
 * but DataListener.onComplete runs only after a full download. On any exception the partial file
 * is deleted and false is returned; finally releases the URL, lock, streams and connection.
 */
package com.brivovia.upgrade.download;

import com.brivovia.apmsdk.common.security.StreamUtil;
import com.brivovia.upgrade.ErrorCodes;
import com.brivovia.upgrade.util.UpgradeLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * ClassName: Downloader
 * Function: 下载器
 */
public class Downloader {

    public static final String TAG = "Downloader";

    /**
     * add fails for a URL already present, so a concurrent call for it returns false; finally
     * removes the entry on every path after a successful add.
     */
    private static Set<String> activeUrls = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Download with no progress or data callbacks.
     */
    public static boolean download(String url, String savePath, String saveFullPath) {
        return download(url, savePath, saveFullPath, null, null);
    }

    public static boolean download(String url, String savePath, String saveFullPath,
                                   ProgressCallback progressCallback, DataListener dataListener) {
        UpgradeLogger.info(TAG, String.format("HTTP后台下载：url=%s,saveTo: %s", url, saveFullPath));
        if (progressCallback != null) {
            progressCallback.onStart();
        }
        boolean result;
        File savePathFile = new File(savePath);
        // savePath is the folder that should hold saveFullPath; failing to create it ends the
        // download before any URL is marked active.
        if (!savePathFile.exists() && !savePathFile.mkdirs()) {
            UpgradeLogger.warn(TAG, ErrorCodes.ERR_DOWNLOAD_DIR, "创建下载目录失败");
            if (progressCallback != null) {
                progressCallback.onFinish();
            }
            return false;
        }
        if (!activeUrls.add(url)) {
            UpgradeLogger.info(TAG, "已经存在下载");
            if (progressCallback != null) {
                progressCallback.onFinish();
            }
            return false;
        }
        FileOutputStream saveFileStream = null;
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        File saveFileObject = new File(saveFullPath);
        FileLock lock = null;
        try {
            // Append mode keeps opening from truncating a file that another holder is writing;
            // truncation waits until the lock is held.
            saveFileStream = new FileOutputStream(saveFileObject, true);

            try {
                // tryLock returns null when another process holds the file and throws
                // OverlappingFileLockException when this JVM already does; both lead to the
                // locked-out branch.
                lock = saveFileStream.getChannel().tryLock();
            } catch (OverlappingFileLockException e) {
                // 本进程内其他线程持有锁
            }
            if (null == lock || !lock.isValid()) {
                UpgradeLogger.info(TAG, "下载文件已经被其他线程/进程锁定");
                if (progressCallback != null) {
                    progressCallback.onFinish();
                }
                return false;
            }
            UpgradeLogger.info(TAG, "获取下载文件锁成功");
            saveFileStream.getChannel().truncate(0);
            connection = (HttpURLConnection) new URL(url).openConnection();
            UpgradeLogger.info(TAG, "下载开始: " + saveFullPath);
            inputStream = connection.getInputStream();
            int total = 0;
            int count;

            byte[] buffer = new byte[4096];
            // Example: chunks of 4096, 4096 and 100 bytes give onProgress(4096), (8192), (8292).
            // The buffer is reused, so onData must consume the bytes before returning.
            while ((count = inputStream.read(buffer)) != -1) {
                total += count;
                saveFileStream.write(buffer, 0, count);
                if (dataListener != null)
                    dataListener.onData(buffer, 0, count);
                if (progressCallback != null)
                    progressCallback.onProgress(total);
            }

            saveFileStream.flush();

            if (progressCallback != null) {
                progressCallback.onFinish();
            }
            if (dataListener != null) {
                dataListener.onComplete();
            }
            UpgradeLogger.info(TAG, "下载成功: " + saveFullPath);
            result = true;
        } catch (Exception e) {
            if (progressCallback != null) {
                progressCallback.onFinish();
            }
            e.printStackTrace();
            // The partial file is deleted while the lock is still held; finally releases the lock
            // after this.
            saveFileObject.delete();
            UpgradeLogger.error(TAG, ErrorCodes.ERR_DOWNLOAD, e.getMessage());
            result = false;
        } finally {
            activeUrls.remove(url);
            // Cleanup errors are logged and swallowed, so they never change the returned result.
            try {
                if (null != lock) {
                    lock.release();
                }
                StreamUtil.close(saveFileStream);
                StreamUtil.close(inputStream);
                if (null != connection) {
                    connection.disconnect();
                }
            } catch (Throwable t) {
                UpgradeLogger.error(TAG, ErrorCodes.ERR_DOWNLOAD, t.getMessage());
                t.printStackTrace();
            }
        }
        return result;
    }

    /**
     * onStart is called before any check; onProgress receives the cumulative byte count.
     */
    public interface ProgressCallback {
        void onStart();

        void onProgress(int downloadedBytes);

        void onFinish();
    }

    /**
     * offset and length mark the valid bytes in a buffer that is reused after the call.
     */
    public interface DataListener {
        void onData(byte[] bytes, int offset, int length);

        void onComplete();
    }
}
