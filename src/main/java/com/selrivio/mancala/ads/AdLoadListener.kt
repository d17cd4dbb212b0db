/*
 * Reports banner ad events to analytics as select_content events. Category, action and label all
 * equal the activity name joined to the callback name, so with activityName "Main" a click logs
 * Main_onAdClicked. Closing and failed loads report nothing.
 */
package com.selrivio.mancala.ads

import com.selrivio.mancala.analytics.Analytics
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

/**
 * AdLoader.loadBanner attaches one instance to each banner it loads.
 */
class AdLoadListener(private val activityName: String) : AdListener() {
    override fun onAdClicked() {
        Analytics.logSelectContent(
            "${activityName}_onAdClicked",
            "${activityName}_onAdClicked",
            "${activityName}_onAdClicked"
        )
    }

    override fun onAdOpened() {
        Analytics.logSelectContent(
            "${activityName}_onAdOpened",
            "${activityName}_onAdOpened",
            "${activityName}_onAdOpened"
        )
    }

    override fun onAdLoaded() {
        Analytics.logSelectContent(
            "${activityName}_onAdLoaded",
            "${activityName}_onAdLoaded",
            "${activityName}_onAdLoaded"
        )
    }

    override fun onAdClosed() {
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
    }
}
