/*
 * Declares the hooks the host app gives the SDK through initSDK: notification icons, theme,
 * game-variant images and titles, deep-link parsing into a task stack, ad permission, sign-in and
 * sign-out events, share text, debug mode and exception logging.
 */
package com.selrivio.sdk.callback;

import android.os.Bundle;

import androidx.core.app.TaskStackBuilder;

import com.selrivio.sdk.entity.PushNotification;
import com.selrivio.sdk.entity.SDKTheme;

public interface ClientCallback {
    int notificationIconId(String imageUrl);

    int notificationSmallIconId(String imageUrl);

    boolean debugMode();

    void onSignInSuccess();

    void logException(String tag, Exception e);

    SDKTheme sdkTheme();

    int gameVariantImage(int variant);

    String gameVariantTitle(int variant);

    TaskStackBuilder parseDeeplink(PushNotification pushNotification, Bundle bundle);

    boolean canShowAds();

    void onSignOut();

    String appShareText();
}
