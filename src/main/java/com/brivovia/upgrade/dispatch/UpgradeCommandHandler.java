/*
 * Handles the CheckAndDownload command by setting up global SDK state and logging, then running
 * one UpgradeController check for the given Activity and listener. A static counter lets this run
 * once for the class's lifetime; a later call, or a null Activity, gets onErrorResponse. Other
 * commands do nothing, and every call returns null.
 */
package com.brivovia.upgrade.dispatch;

import android.app.Activity;
import android.os.Bundle;

import com.brivovia.apmsdk.common.CommonVars;
import com.brivovia.apmsdk.log.Logger;
import com.brivovia.payment.face.Commands;
import com.brivovia.payment.face.ICall;
import com.brivovia.payment.lib.global.GlobalContext;
import com.brivovia.payment.sdk.SDKCallbackListener;
import com.brivovia.payment.sdk.SDKError;
import com.brivovia.upgrade.control.UpgradeController;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * ClassName: UpgradeCommandHandler
 * Function: 升级指令处理
 */
public class UpgradeCommandHandler implements ICall {

    private static final AtomicInteger runCounter = new AtomicInteger(0);

    @Override
    public Bundle call(Commands commands, Bundle param, Activity activity, SDKCallbackListener callbackListener) {
        switch (commands) {
            case CheckAndDownload:
                if (runCounter.get() != 0 || activity == null) {
                    callbackListener.onErrorResponse(new SDKError("已经运行过检查升级流程!"));
                    break;
                }
                // The counter is incremented before the check and never reset, so a failed check
                // also blocks later runs.
                runCounter.getAndIncrement();
                // Global context and CommonVars are set up before the controller, which reads
                // CommonVars during checkUpgrade.
                GlobalContext.init(activity, param);
                CommonVars.initVars(activity, param);
                Logger.init("logs");
                new UpgradeController(activity, callbackListener).checkUpgrade();
                break;
        }
        return null;
    }
}
