// Stand-in for Google Mobile Ads: com.google.android.gms.ads.LoadAdError. The stand-in serves no
// ads, so every load ends with noFill().
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad to show (ads are not served by this build).",
                "com.google.android.gms.ads");
    }
}
