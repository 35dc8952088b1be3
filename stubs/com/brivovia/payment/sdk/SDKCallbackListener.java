package com.brivovia.payment.sdk;

/** Stand-in for the payment SDK's SDKCallbackListener: how a module answers the SDK. */
public interface SDKCallbackListener {
    void onSuccessful(int code, Object result);

    void onErrorResponse(SDKError error);
}
