package com.brivovia.payment.face;

import android.app.Activity;
import android.os.Bundle;

import com.brivovia.payment.sdk.SDKCallbackListener;

/** Stand-in for the payment SDK's ICall: how the SDK hands a command to a module. */
public interface ICall {
    Bundle call(Commands commands, Bundle param, Activity activity, SDKCallbackListener callbackListener);
}
