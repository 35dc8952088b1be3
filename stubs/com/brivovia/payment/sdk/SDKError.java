package com.brivovia.payment.sdk;

/** Stand-in for the payment SDK's SDKError: an error handed back to the SDK. */
public class SDKError {
    private final String message;

    public SDKError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
