package com.brivovia.payment.face;

/** Stand-in for the payment SDK's Commands: the commands that the SDK hands to modules. */
public enum Commands {
    CheckAndDownload
}
