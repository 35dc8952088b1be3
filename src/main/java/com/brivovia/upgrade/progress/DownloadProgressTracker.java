/*
 * Shows a non-cancelable horizontal progress dialog, scaled 0 to 100, while a download runs,
 * acting as the Downloader's progress callback. Each callback posts its work to the activity's UI
 * thread. onStart must come first, since onProgress and onFinish use the dialog it creates.
 */
package com.brivovia.upgrade.progress;

import android.app.Activity;
import android.app.ProgressDialog;

import com.brivovia.upgrade.download.Downloader;

/**
 * ClassName: DownloadProgressTracker
 * Function: 强制升级时显示下载进度对话框
 */
public class DownloadProgressTracker implements Downloader.ProgressCallback {

    private final Activity activity;
    private final int totalBytes;
    private ProgressDialog dialog;

    public DownloadProgressTracker(Activity activity, int totalBytes) {
        this.activity = activity;
        this.totalBytes = totalBytes;
    }

    @Override
    public void onStart() {
        activity.runOnUiThread(() -> {
            dialog = new ProgressDialog(activity);
            dialog.setTitle("正在下载更新");
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(100);
            dialog.setCancelable(false);
            dialog.show();
        });
    }

    @Override
    public void onProgress(int downloadedBytes) {
        // The percentage is computed in long so that bytes times 100 cannot overflow int; e.g.
        // 2500 of 10000 bytes gives 25.
        activity.runOnUiThread(() -> dialog.setProgress((int) (downloadedBytes * 100L / totalBytes)));
    }

    @Override
    public void onFinish() {
        activity.runOnUiThread(() -> dialog.dismiss());
    }
}
