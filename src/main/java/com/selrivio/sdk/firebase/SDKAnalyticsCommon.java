/*
 * Sends events to Firebase Analytics with a bundle of Category, Action and Label strings. Both
 * methods are synchronized on the class and share one lazily created FirebaseAnalytics instance,
 * made from the first context passed in. Any exception is logged through SDKLoggingHelper and
 * never reaches the caller.
 */
package com.selrivio.sdk.firebase;

import android.content.Context;
import android.os.Bundle;

import com.selrivio.sdk.utils.SDKLoggingHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

public class SDKAnalyticsCommon {
    private static FirebaseAnalytics mFirebaseAnalytics;

    public static synchronized void sendCustomEvent(Context appContext, String eventName, String category, String action, String label) {
        try {
            // Created once on the first call; later calls reuse it and ignore their own context.
            if (mFirebaseAnalytics == null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
            }

            Bundle bundle = new Bundle();
            bundle.putString("Category", category);
            bundle.putString("Action", action);
            bundle.putString("Label", label);

            mFirebaseAnalytics.logEvent(eventName, bundle);

        } catch (Exception e) {
            SDKLoggingHelper.logException(SDKAnalyticsCommon.class.getSimpleName(), e);
        }

    }

    public static synchronized void sendEvent(Context appContext, String category, String action, String label) {
        try {
            if (mFirebaseAnalytics == null) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
            }
            Bundle bundle = new Bundle();
            bundle.putString("Category", category);
            bundle.putString("Action", action);
            bundle.putString("Label", label);

            // Logs the same bundle twice: once as the standard select-content event and once under
            // an event named by the label itself.
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            mFirebaseAnalytics.logEvent(label, bundle);
        } catch (Exception e) {
            SDKLoggingHelper.logException(SDKAnalyticsCommon.class.getSimpleName(), e);
        }
    }
}
