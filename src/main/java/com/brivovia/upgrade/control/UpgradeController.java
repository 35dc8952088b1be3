/*
 * Runs one SDK upgrade check for an Activity and applies the result to files under the app's files
 * directory. checkUpgrade posts device and version data through GatewayClient, and
 * handleCheckResult acts on check_result. A value of 1 downloads a new package. A value of 2 rolls
 * back to the server's version, either from the backup zip, by deleting the installed SDK, or by
 * downloading that version again. Downloads go through downloadAndApply, which parks resource.zip
 * as temp.zip, then fetches, MD5-checks and unzips the new package and moves the native library;
 * the caller then moves temp.zip to the backup path on success or restores it on failure.
 */
package com.brivovia.upgrade.control;

import android.app.Activity;
import android.text.TextUtils;

import com.brivovia.apmsdk.common.CommonVars;
import com.brivovia.apmsdk.common.SharePreferenceCustom;
import com.brivovia.apmsdk.common.utils.APNUtil;
import com.brivovia.apmsdk.common.utils.FileUtil;
import com.brivovia.apmsdk.common.utils.VersionUtil;
import com.brivovia.apmsdk.log.utils.LogUtil;
import com.brivovia.payment.lib.protocol.IShareVarsOperater;
import com.brivovia.payment.sdk.NativeApi;
import com.brivovia.payment.sdk.SDKCallbackListener;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.upgrade.ErrorCodes;
import com.brivovia.upgrade.download.Downloader;
import com.brivovia.upgrade.progress.DownloadProgressTracker;
import com.brivovia.upgrade.util.Md5Digester;
import com.brivovia.upgrade.util.UpgradeLogger;
import com.brivovia.upgrade.util.ZipExtractor;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeController {

	private static final String TAG = "UpgradeCtrl";
	
	/**
	 * Service name sent as the gateway's service parameter for the check.
	 */
	private static final String ACTION_UPDATE_CHECK = "com.9game.update.check";

	private final Activity activity;
	private final SDKCallbackListener listener;
	/**
	 * Every path is fixed in the constructor. The temp and download folders and the backup zip sit
	 * inside the SDK_DIR_NAME folder, while sdkFolder sits beside that folder directly under
	 * getFilesDir().
	 */
	private final String tempDir;
	private final String downloadDir;
	private final String resourceZipPath;
	private final String tempZipPath;
	private final String backupZipPath;
	private final String sdkFolder;
	/**
	 * Read from the assets file at construction. Check results are compared against this value,
	 * not against CommonVars.SDK_VERSION, which is what is sent to the server.
	 */
	private final String localVersion;

	/**
	 * These match the server's check_result values; RESULT_NONE and RESULT_UPDATE are also the
	 * result codes passed to onSuccessful.
	 */
	private static final int RESULT_NONE = 0; // result 0 无更新
	private static final int RESULT_UPDATE = 1; // result 1 有更新
	private static final int RESULT_ROLLBACK = 2; // result 2 回滚，并继续清除文件

	/**
	 * Only UPDATE_TYPE_FORCED is tested, so any other update_type runs as an optional background
	 * download.
	 */
	private static final int UPDATE_TYPE_OPTIONAL = 0;
	private static final int UPDATE_TYPE_FORCED = 1;

	private static final int STATE_IDLE = 0;
	private static final int STATE_ACTIVE = 1;

	// 回滚版本的备份包不可用，需要重新下载
	private boolean pendingUpdate = false;
	private static final String SDK_DIR_NAME = "ucpaysdk";

	// 解压临时目录
	private static final String TEMP_DIR_NAME = "temp";

	// 下载保存的资源文件
	private static final String DOWNLOAD_DIR_NAME = "download";

	// 下载保存的名字
	private static final String RESOURCE_ZIP_NAME = "resource.zip";

	// 备份保存升级包的目录
	private static final String BACKUP_DIR_NAME = "backup";

	// SDK解压后的文件夹
	private static final String SDK_FOLDER_NAME = "UCPaySDK";

	// 临时升级包的名字
	private static final String TEMP_ZIP_NAME = "temp.zip";

	/**
	 * Example: with files dir F, tempDir is F/<SDK_DIR_NAME>/temp, resourceZipPath is
	 * F/<SDK_DIR_NAME>/download/resource.zip, backupZipPath is
	 * F/<SDK_DIR_NAME>/backup/resource.zip, and sdkFolder is F/<SDK_FOLDER_NAME>.
	 */
	public UpgradeController(Activity activity, SDKCallbackListener listener) {
		this.activity = activity;
		this.listener = listener;
		String sdkDir = activity.getFilesDir() + File.separator + SDK_DIR_NAME;
		tempDir = sdkDir + File.separator + TEMP_DIR_NAME;
		downloadDir = sdkDir + File.separator + DOWNLOAD_DIR_NAME;
		resourceZipPath = downloadDir + File.separator + RESOURCE_ZIP_NAME;
		tempZipPath = downloadDir + File.separator + TEMP_ZIP_NAME;
		backupZipPath = sdkDir + File.separator + BACKUP_DIR_NAME
				+ File.separator + RESOURCE_ZIP_NAME;
		sdkFolder = activity.getFilesDir() + File.separator + SDK_FOLDER_NAME;
		localVersion = FileUtil.getVersionFromAssetsFile(activity);
	}

	/**
	 * 处理回滚操作
	 * 
	 * @param version
	 *            由后台指定的回滚版本号
	 */
	private void rollback(String version) {

		UpgradeLogger.info(TAG, "handleRollback start...");

		// 删除文件夹 sdkFolder
		FileUtil.delete(sdkFolder);

		// The package must already be unzipped into tempDir and hold a SDK_FOLDER_NAME folder.
		// sdkFolder is deleted first because renameTo onto an existing directory can fail.
		String src = tempDir + File.separator + SDK_FOLDER_NAME;
		boolean rename = (new File(src)).renameTo(new File(sdkFolder));

		UpgradeLogger.info(TAG, "重命名文件夹" + (rename ? "成功" : "失败") + " src:" + src
				+ "  dest" + sdkFolder);

		// SDK_VERSION is set even when the rename failed; the rename result is only logged.
		CommonVars.SDK_VERSION = version;
	}

	/**
	 * 回调上层业务onErrorResponse
	 * 
	 * @param errMsg
	 *            可打印的错误信息
	 */
	private void reportError(String errMsg, boolean hasRspResult) {
		// Always logs with ERR_UPGRADE. Background downloads pass false because the listener has
		// already been answered with RESULT_NONE.
		UpgradeLogger.error(TAG,ErrorCodes.ERR_UPGRADE,errMsg);
		if (hasRspResult) {
			listener.onErrorResponse(new SDKError(errMsg));
		}
	}

	/*
	 * 处理检查更新结果
	 */
	private void handleCheckResult(JSONObject rspData) {

		// optInt and optString give 0 and an empty string for missing fields, so a reply without
		// check_result is treated as no update.
		int checkResult = rspData.optInt("check_result");
		final String md5 = rspData.optString("down_md5");
		final String version = rspData.optString("ver");

		// Reset on every check. It is set only when a rollback's backup zip is missing or fails to
		// verify, which turns the rollback into a forced download below.
		pendingUpdate = false;

		UpgradeLogger.info(TAG, "检查版本成功" + "checkResult:" + checkResult
				+ ";version=" + version);

		if (checkResult == RESULT_ROLLBACK) { // 后台需要回滚

			// Example: if local is 1.0 and the rollback target is 1.2, the package is reinstalled
			// from the backup. If the target is 1.0, the installed folder and library are deleted.
			// If the target is 0.9, nothing happens here, and the final branch answers
			// RESULT_NONE.
			if (VersionUtil.versionCompare(version, localVersion) > 0) {// 指定回滚版本大于当前SDK本地版本

				if (verifyAndExtract(md5, backupZipPath)) {
					rollback(version);

					listener.onSuccessful(RESULT_UPDATE, null);

				} else {
					pendingUpdate = true;
				}
			} else if (VersionUtil.versionCompare(version, localVersion) == 0) {// 指定回滚版本与当前SDK本地版本一致

				FileUtil.delete(sdkFolder);
				FileUtil.delete(NativeApi.getSoFullPath(activity));

				listener.onSuccessful(RESULT_UPDATE, null);

				CommonVars.SDK_VERSION = version;
			}
			// resource.zip is deleted on every rollback, including one that goes on to download,
			// so downloadAndApply then has nothing to park.
			FileUtil.delete(resourceZipPath);// 清除补丁包
		}

		// Runs for a normal update and for a rollback whose backup could not be used.
		if (checkResult == RESULT_UPDATE || pendingUpdate) {// 后台有更新或需下载回滚版本
			int type = rspData.optInt("update_type");
			String url = rspData.optString("down_url");
			int size = rspData.optInt("down_size");

			UpgradeLogger.info(TAG, "检查版本详细参数" + "checkResult:" + checkResult
					+ " version:" + version + " update_type:" + type
					+ " down_url:" + url + " size:" + size + " md5:" + md5);

			// All three download fields are required; size must later equal the downloaded byte
			// count as well.
			if (TextUtils.isEmpty(url) || size <= 0 || TextUtils.isEmpty(md5)) {

				reportError("校验服务器返回的参数失败!", true);
				return;
			}
			// 3.下载流程
			boolean forceUpdate = type == UPDATE_TYPE_FORCED || pendingUpdate;
			// For an optional update the download runs on a new thread with no progress UI and no
			// error callback, and the listener gets RESULT_NONE at once, before the download
			// finishes.
			if (!forceUpdate) {
				// 后台下载跟新，不创建下载进度界面

				new Thread(new Runnable() {

					@Override
					public void run() {

						boolean resp = downloadAndApply(url, size, md5, false,
								version);

						// temp.zip holds the previous resource.zip: on success it becomes the
						// backup for later rollbacks, and on failure it is put back.
						if (resp) {
							FileUtil.moveFile(tempZipPath, backupZipPath);
						} else {
							// 恢复暂存的资源包
							FileUtil.moveFile(tempZipPath, resourceZipPath);
						}

					}
				}).start();
				listener.onSuccessful(RESULT_NONE, null);

				return;
			}

			UpgradeLogger.info(TAG,"升级类型为强制升级或回滚!");
			// Blocks this thread behind a progress tracker; fullScreen true sends any failure to
			// onErrorResponse.
			boolean success = downloadAndApply(url, size, md5, true, version);
			if (success) {
				listener.onSuccessful(RESULT_UPDATE, null);
				// 成功覆盖升级增量包
				if (!pendingUpdate) {
					FileUtil.moveFile(tempZipPath, backupZipPath);
				}
			} else {
				// 恢复暂存的资源包
				FileUtil.moveFile(tempZipPath, resourceZipPath);
			}
		} else if (checkResult != RESULT_ROLLBACK || VersionUtil.versionCompare(version, localVersion) < 0) {// 已回滚的已回调过
			listener.onSuccessful(RESULT_NONE, null);
		}

	}

	/**
	 * Returns true only after the download, the digest and length check and the unzip succeed and
	 * the library has been moved. Each failure calls reportError and leaves restoring temp.zip to
	 * the caller.
	 */
	private boolean downloadAndApply(String url, int size,
			String md5, boolean fullScreen, final String version) {
		// 暂存已有的资源包
		if (!pendingUpdate) {

			// Parks the current package because the download truncates resource.zip before
			// writing.
			FileUtil.moveFile(resourceZipPath, tempZipPath);
		}

		// 下载更新
		DownloadProgressTracker progressTracker = null;
		if (fullScreen) {
			progressTracker = new DownloadProgressTracker(activity,
					size);
		}
		// The digest is built from the streamed bytes as they arrive, so the file is not read
		// again; onComplete is only called after a full download.
		final Md5Digester md5Digester = new Md5Digester();
		Downloader.DataListener dataListener = new Downloader.DataListener() {
			@Override
			public void onComplete() {
				md5Digester.finish();
			}

			@Override
			public void onData(byte[] bytes, int off, int len) {
				md5Digester.update(bytes, off, len);
			}
		};
		// Downloader creates downloadDir if it is missing, and returns false if the same url is
		// already downloading or the file is locked.
		boolean dlResult = Downloader.download(url, downloadDir,
				resourceZipPath, progressTracker, dataListener);

		if (!dlResult) {// 下载失败
			reportError("下载文件失败!", fullScreen);
			return false;
		}

		UpgradeLogger.info(TAG, "完成下载，开始校验数据!");

		// 4.检测MD5值一致性
		UpgradeLogger.info(TAG,"检查版本详细参数getDigest:"+md5Digester.getDigest()+":md5Computer.getLength()="+md5Digester.getLength());
		// The digest is compared case-insensitively and the length exactly, so a file with a
		// matching hash still fails if down_size is off by one byte.
		if (!md5.equalsIgnoreCase(md5Digester.getDigest())
				|| md5Digester.getLength() != size) { // 校验不一致，清除下载的文件
			FileUtil.delete(resourceZipPath);
			reportError("校验md5失败,删除已下载文件 " + resourceZipPath + "!", fullScreen);
			return false;
		}

		UpgradeLogger.info(TAG, "完成数据校验，开始解压缩!");
		boolean unzipResult = ZipExtractor.unzip(activity, resourceZipPath,
				tempDir);
		if (!unzipResult) {
			FileUtil.delete(resourceZipPath);
			reportError("解压失败,删除已下载文件：" + resourceZipPath + " 删除下载文件夹："
					+ downloadDir + "!", fullScreen);
			return false;
		}

		UpgradeLogger.info(TAG, "解压缩成功From:" + resourceZipPath + " To:"
				+ tempDir + " To:" + downloadDir);

		// 把so文件移到相应的目录
		String targetFile = NativeApi.getSoFullPath(activity);// 目标文件
		// The library's path inside the package is relative to tempDir and is moved to the path
		// given by getSoFullPath.
		String soPath = NativeApi.getLoadSDKPath();

		String soFile = tempDir + File.separator + soPath;// 源文件

		UpgradeLogger.info(TAG, "targetFile=" + targetFile + "\n fileFullPath="
				+ soFile);

		FileUtil.moveFile(soFile, targetFile);

		// A downloaded rollback is then installed as sdkFolder and its version recorded, as with a
		// backup rollback.
		if (pendingUpdate) {// 回滚版本下载
			rollback(version);
		}

		// 记录更新成功时间
		SharePreferenceCustom.saveUserdata(activity, "onlineUpdateTime",
				LogUtil.formatDate(new Date()));

		return true;
	}

	/**
	 * Returns false for a missing file, a digest mismatch or a failed unzip. Unlike the download
	 * check, equals here is case-sensitive.
	 */
	private boolean verifyAndExtract(String md5, String verifyZipFilePath) {



		File zipfile = new File(verifyZipFilePath);
		if(!zipfile.exists()){
			return false;
		}

		// 二次检查
		String backupMd5 = FileUtil.fileToMD5(verifyZipFilePath);

		UpgradeLogger.info(TAG, "serMd5=" + md5 + "\nzipMd5=" + backupMd5);

		if (md5.equals(backupMd5)) {

			// 3.1 解压文件更新补丁包
			boolean unzipResult = ZipExtractor.unzip(
					activity, verifyZipFilePath, tempDir);
			
			
			// 把so文件移到相应的目录
			String targetFile = NativeApi.getSoFullPath(activity);// 目标文件
			String soPath = NativeApi.getLoadSDKPath();

			String soFile = tempDir + File.separator + soPath;// 源文件

			UpgradeLogger.info(TAG, "targetFile=" + targetFile + "\n fileFullPath="
					+ soFile);

			// The library is moved only when the unzip succeeded.
			if (unzipResult) {
				FileUtil.moveFile(soFile, targetFile);
			}

			return unzipResult;
		} else {
			return false;
		}
	}

	/**
	 * 检查升级接口
	 */
	public void checkUpgrade() {
		UpgradeLogger.info(TAG, "检查网络状态...");
		// Without a network, the listener gets onErrorResponse and the gateway is not called.
		if (!APNUtil.isNetworkAvailable(activity)) {
			listener.onErrorResponse(new SDKError("网络不可用!"));
			return;
		}
		UpgradeLogger.info(TAG, "开始检查版本:当前版本="
				+ IShareVarsOperater.getSDK_VERSION());
		// A synchronous network call, so the caller's thread waits for the reply, and also for any
		// forced download in handleCheckResult.
		JSONObject rspData = GatewayClient.request(CommonVars.context,
				CommonVars.GAME_ID,
				new GatewayClient.RequestBuilder() {

					@Override
					public String getService() {
						return ACTION_UPDATE_CHECK;
					}

					@Override
					public void fillData(JSONObject jsonObject)
							throws JSONException {

						// Sends CommonVars.SDK_VERSION, which rollbacks update, rather than
						// localVersion.
						jsonObject.put("sdk_ver", CommonVars.SDK_VERSION);
						jsonObject.put("app_ver",
								IShareVarsOperater.getAPP_VERSION_CODE());
						jsonObject.put("country_id",
								IShareVarsOperater.getCountryCode());
						jsonObject.put("channel_id",
								IShareVarsOperater.getCHANNEL_ID());
						jsonObject.put("operator",
								IShareVarsOperater.getSIM_OPERATOR());
						jsonObject.put("phone",
								IShareVarsOperater.getPHONE_NUMBER());// 电话号码
						jsonObject.put("imsi",
								IShareVarsOperater.getPHONE_IMSI());
						jsonObject.put("imei",
								IShareVarsOperater.getEQUIPMENT_IMEI());
						// A null network type throws NullPointerException here, which
						// GatewayClient logs as ERR_OTHER and turns into a null reply.
						jsonObject.put("network", IShareVarsOperater
								.getNETWORK_TYPE().toLowerCase(Locale.US)
								.trim());

						UpgradeLogger.info(TAG,
								"构建检查升级业务参数：" + jsonObject.toString());

					}

					@Override
					public String getSecureMode() {
						// INTEGRATION_MODE 1 selects RSA_BIZ; any other value selects RSA.
						return CommonVars.INTEGRATION_MODE == 1 ? GatewayClient.ALGO_RSA_BIZ
								: GatewayClient.ALGO_RSA;
					}
				});

		UpgradeLogger.info(TAG, "mShellVersion=" + localVersion);

		// A null reply covers every gateway failure; the listener is told through onErrorResponse.
		if (null == rspData) {// 检查版本失败，回调上级业务
			reportError("检查版本失败:response==null", true);
		} else {
			handleCheckResult(rspData);
		}

	}

}
