// Stand-in for Google Mobile Ads: com.google.android.gms.ads.initialization.InitializationStatus
// (the stand-in has no mediation adapters, so the map is empty).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
