package com.selrivio.sdk.utils;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.selrivio.sdk.SelriVioSDK;

/**
 * Banner ads of the SDK screens, with the host's banner ad unit id (initSDK).
 */
public class SDKGoogleAdManager {

    public static AdView initAdView(Activity activity) {
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(SelriVioSDK.getInstance().getBannerAdUnitId());
        return adView;
    }

    /**
     * Loads an ad only while the host allows ads (ClientCallback.canShowAds); otherwise the banner is hidden.
     */
    public static void refreshAd(AdView adView, Activity activity) {
        if (SelriVioSDK.getInstance().getClientCallback().canShowAds()) {
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(new AdRequest.Builder().build());
        } else {
            adView.setVisibility(View.GONE);
        }
    }
}
