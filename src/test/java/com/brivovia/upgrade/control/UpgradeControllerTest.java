/*
 * Runs the upgrade check end to end against a local GatewayServer that serves a zip built for each
 * test. The listener records every answer in order: success codes as Integers and error messages
 * as Strings. Each test must call startGateway, because that is where the module's
 * upgrade.gateway.url property is set and where the gateway that stopGateway stops is created.
 * Results are read from files under the activity's files dir, such as the backup and download
 * zips, the UCPaySDK folder and the native library at so.
 */
package com.brivovia.upgrade.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.brivovia.apmsdk.common.CommonVars;
import com.brivovia.apmsdk.common.SharePreferenceCustom;
import com.brivovia.apmsdk.log.Logger;
import com.brivovia.gateway.GatewayServer;
import com.brivovia.payment.face.Commands;
import com.brivovia.payment.lib.global.GlobalContext;
import com.brivovia.payment.sdk.NativeApi;
import com.brivovia.payment.sdk.SDKCallbackListener;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.upgrade.HostExample;
import com.brivovia.upgrade.dispatch.UpgradeCommandHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The upgrade check end to end, against the gateway stand-in; the shell's version (assets) is 1.0.0. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeControllerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Object> answers = new ArrayList<>(); // codes of onSuccessful, messages of onErrorResponse
    private final SDKCallbackListener listener = new SDKCallbackListener() {
        @Override
        public void onSuccessful(int code, Object result) {
            answers.add(code);
        }

        @Override
        public void onErrorResponse(SDKError error) {
            answers.add(error.getMessage());
        }
    };
    private Activity activity;
    private Properties keys;
    private File so;
    private HttpServer gateway;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        keys = GatewayServer.keys();
        // Tests read this file's text to see which package version was applied.
        so = new File(NativeApi.getSoFullPath(activity));
    }

    @After
    public void stopGateway() {
        gateway.stop(0);
    }

    /**
     * Builds a package with two entries, the native library's load path and UCPaySDK/res.txt, each
     * holding only the version text. Reading either one after an upgrade therefore shows the
     * version applied, e.g. "1.1.0".
     */
    private File zipPackage(String version) throws Exception {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {NativeApi.getLoadSDKPath(), "UCPaySDK/res.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(version.getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    private File startGateway(String version, int updateType) throws Exception {
        File zip = zipPackage(version);
        // Port 0 lets the system pick a free port. The URL the module reads is then built from the
        // port actually bound.
        gateway = GatewayServer.start(0, zip, version, updateType);
        System.setProperty("upgrade.gateway.url", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/sdk/api.htm");
        return zip;
    }

    private Bundle params(String sdkVersion) {
        return HostExample.hostParams(sdkVersion, keys.getProperty("app.private"), keys.getProperty("gateway.public"));
    }

    /** What UpgradeCommandHandler does, without its once-only guard. */
    private void check(Bundle params) {
        // Logger.init opens its file under CommonVars.context, so initVars has to run before it.
        GlobalContext.init(activity, params);
        CommonVars.initVars(activity, params);
        Logger.init("logs");
        new UpgradeController(activity, listener).checkUpgrade();
    }

    private File file(String path) {
        return new File(activity.getFilesDir(), path);
    }

    /**
     * The tests treat a non-null onlineUpdateTime as the sign that an upgrade has finished.
     */
    private String updateTime() {
        return activity.getSharedPreferences(SharePreferenceCustom.PREFS_NAME, Context.MODE_PRIVATE)
                .getString("onlineUpdateTime", null);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void handlerRunsTheCheckOnce() throws Exception {
        startGateway("1.0.0", 0);
        new UpgradeCommandHandler().call(Commands.CheckAndDownload, params("1.0.0"), activity, listener);
        new UpgradeCommandHandler().call(Commands.CheckAndDownload, params("1.0.0"), activity, listener);
        // The first call answers 0, because both sides are at 1.0.0. The second call comes from a
        // new handler and is still refused, so the once-only guard holds across handler instances.
        assertEquals(Arrays.asList(0, "已经运行过检查升级流程!"), answers);
    }

    @Test
    public void forcedUpdateAppliesThePackageBehindTheProgressDialog() throws Exception {
        // A package already in the download folder must end up in the backup folder, which the
        // last assertion checks.
        write(file("ucpaysdk/download/resource.zip"), "previous package");
        startGateway("1.1.0", 1);
        check(params("1.0.0"));
        // With update_type 1, all the work is done by the time check returns: the answer is 1, the
        // library holds 1.1.0 and the dialog is closed.
        assertEquals(Arrays.asList(1), answers);
        assertEquals("1.1.0", read(so));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(updateTime());
        assertEquals("previous package", read(file("ucpaysdk/backup/resource.zip")));
    }

    @Test
    public void optionalUpdateAppliesThePackageInTheBackground() throws Exception {
        startGateway("1.1.0", 0);
        check(params("1.0.0"));
        // An optional update answers 0 at once and applies the package in the background. The loop
        // waits up to 200 × 50 ms = 10 s for onlineUpdateTime before the library is read.
        assertEquals(Arrays.asList(0), answers);
        for (int i = 0; i < 200 && updateTime() == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("1.1.0", read(so));
    }

    @Test
    public void rollbackAboveTheShellComesFromTheBackupOrADownload() throws Exception {
        File zip = startGateway("1.1.0", 0);
        // Only the 1.2.0 install has this file. Its absence afterwards shows that the UCPaySDK
        // folder is replaced rather than merged.
        write(file("UCPaySDK/old.txt"), "1.2.0");
        file("ucpaysdk/backup").mkdirs();
        Files.copy(zip.toPath(), file("ucpaysdk/backup/resource.zip").toPath());
        // The gateway's 1.1.0 is older than 1.2.0, so it answers check_result 2. A backup
        // identical to the gateway's package is unpacked without a download, so no dialog appears.
        check(params("1.2.0"));
        assertEquals(Arrays.asList(1), answers);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("1.1.0", CommonVars.SDK_VERSION);
        assertEquals("1.1.0", read(file("UCPaySDK/res.txt")));
        assertFalse(file("UCPaySDK/old.txt").exists());

        // A backup that differs from the gateway's package leads to a download behind the dialog
        // instead.
        write(file("ucpaysdk/backup/resource.zip"), "another package");
        // The library is deleted so that finding it afterwards proves the download put it back.
        so.delete();
        answers.clear();
        check(params("1.2.0"));
        assertEquals(Arrays.asList(1), answers);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals("1.1.0", CommonVars.SDK_VERSION);
        assertEquals("1.1.0", read(file("UCPaySDK/res.txt")));
        assertEquals("1.1.0", read(so));
    }

    @Test
    public void rollbackToTheShellDeletesTheUpgrade() throws Exception {
        // The gateway's 1.0.0 equals the shell's version while 1.2.0 is loaded. The rollback
        // therefore removes the upgraded UCPaySDK folder and native library instead of unpacking
        // anything.
        startGateway("1.0.0", 0);
        write(file("UCPaySDK/res.txt"), "1.2.0");
        write(so, "1.2.0");
        check(params("1.2.0"));
        assertEquals(Arrays.asList(1), answers);
        assertEquals("1.0.0", CommonVars.SDK_VERSION);
        assertFalse(file("UCPaySDK").exists());
        assertFalse(so.exists());
    }

    @Test
    public void errorsAnswerOnErrorResponse() throws Exception {
        File zip = startGateway("1.1.0", 1);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the check answers the network error at once. The saved
        // NetworkInfo is restored for the later checks.
        shadowOf(cm).setActiveNetworkInfo(null);
        check(params("1.0.0"));
        shadowOf(cm).setActiveNetworkInfo(network);
        // the app signs with a key that the gateway doesn't know; then the answer is checked with another key
        check(HostExample.hostParams("1.0.0", keys.getProperty("gateway.private"), keys.getProperty("gateway.public")));
        check(HostExample.hostParams("1.0.0", keys.getProperty("app.private"), keys.getProperty("app.public")));
        // The gateway took the md5 and size when it started, but it reads the bytes at each
        // download. Overwriting the zip therefore makes the downloaded file fail the md5 check.
        write(zip, "not the package that the gateway checked");
        check(params("1.0.0"));

        // Both key mix-ups give the same message, whether the gateway rejects the request's sign
        // or the app rejects the answer's.
        assertEquals(Arrays.asList("网络不可用!", "检查版本失败:response==null", "检查版本失败:response==null"),
                answers.subList(0, 3));
        assertTrue(((String) answers.get(3)).startsWith("校验md5失败"));
        assertEquals(4, answers.size());
        // A failed md5 check leaves neither the downloaded zip nor a native library behind.
        assertFalse(file("ucpaysdk/download/resource.zip").exists());
        assertFalse(so.exists());
    }
}
