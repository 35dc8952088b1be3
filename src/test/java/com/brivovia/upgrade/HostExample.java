/*
 * Plays the host app inside a Robolectric activity, with the keys loaded by GatewayServer.keys.
 * After the check it reports whether a file exists at NativeApi.getSoFullPath, which shows whether
 * a package was applied.
 */
package com.brivovia.upgrade;

import android.app.Activity;
import android.os.Bundle;

import com.brivovia.gateway.GatewayServer;
import com.brivovia.payment.face.Commands;
import com.brivovia.payment.sdk.NativeApi;
import com.brivovia.payment.sdk.SDKCallbackListener;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.upgrade.dispatch.UpgradeCommandHandler;

import java.io.File;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, as the payment SDK plays it: hands CheckAndDownload to the module, prints its answers,
 * and stays alive a few seconds, as a running app would. Not run by mvn test; see README:
 * mvn -B test -Dtest=HostExample -Dupgrade.gateway.url=http://127.0.0.1:PORT/sdk/api.htm [-Dupgrade.sdk.version=1.0.0]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The host's params, as the SDK hands them in. */
    public static Bundle hostParams(String sdkVersion, String privateKey, String publicKey) {
        // Callers pass the app's private key and the gateway's public key. UpgradeControllerTest
        // makes the check fail by swapping in a wrong key on either side.
        Bundle params = new Bundle();
        params.putString("GAME_ID", "1001");
        // The tests vary only SDK_VERSION, the version the host reports as loaded. Against the
        // gateway's version, this chooses between an update, no change and a rollback.
        params.putString("SDK_VERSION", sdkVersion);
        params.putString("APP_ID", "app-1001");
        params.putString("PRIVATE_KEY", privateKey);
        params.putString("PUBLIC_KEY", publicKey);
        params.putString("APP_VERSION_CODE", "10");
        params.putString("CountryCode", "86");
        params.putString("CHANNEL_ID", "official");
        params.putString("SIM_OPERATOR", "46000");
        params.putString("PHONE_NUMBER", "13800000000");
        params.putString("PHONE_IMSI", "460001234567890");
        params.putString("EQUIPMENT_IMEI", "860000000000001");
        params.putString("NETWORK_TYPE", "WIFI");
        return params;
    }

    @Test
    public void run() throws Exception {
        // setup() drives the activity up to resumed, so the dialogs and runOnUiThread calls have a
        // live activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Properties keys = GatewayServer.keys();
        // The default, 1.0.0, is the shell's version in the test assets, so a gateway also at
        // 1.0.0 offers no update.
        Bundle params = hostParams(System.getProperty("upgrade.sdk.version", "1.0.0"),
                keys.getProperty("app.private"), keys.getProperty("gateway.public"));
        new UpgradeCommandHandler().call(Commands.CheckAndDownload, params, activity, new SDKCallbackListener() {
            @Override
            public void onSuccessful(int code, Object result) {
                System.out.println("onSuccessful: " + code);
            }

            @Override
            public void onErrorResponse(SDKError error) {
                System.out.println("onErrorResponse: " + error.getMessage());
            }
        });
        // Download and unpacking can go on after call returns, as the optional-update test shows
        // by polling. The five seconds give them time before the file check below.
        Thread.sleep(5000);
        File so = new File(NativeApi.getSoFullPath(activity));
        System.out.println("native library " + so + (so.exists() ? ": in place" : ": not there"));
    }
}
