package com.selrivio.sdk.utils;

import android.util.Log;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.callback.ClientCallback;

public class SDKLoggingHelper {

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * Reports to the host through ClientCallback.logException once initSDK has set it. e may be null.
     */
    public static void logException(String tag, Exception e) {
        Log.e(tag, String.valueOf(e), e);
        ClientCallback clientCallback = SelriVioSDK.getInstance().getClientCallback();
        if (clientCallback != null && e != null) {
            clientCallback.logException(tag, e);
        }
    }
}
