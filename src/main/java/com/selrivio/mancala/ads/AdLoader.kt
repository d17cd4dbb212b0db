/*
 * Loads a banner into a given AdView unless the remove_ads purchase is on record, in which case
 * the view is hidden instead. A null view is ignored.
 */
package com.selrivio.mancala.ads

import android.view.View
import com.selrivio.mancala.dao.SubscriptionDao
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

object AdLoader {

    fun loadBanner(view: AdView?, activityName: String) {
        if (view != null) {
            val adRequest = buildAdRequest()

            if (adRequest == null)
                view.visibility = View.GONE
            else {
                view.loadAd(adRequest)
                // Each event that AdLoadListener logs is tagged with activityName.
                view.adListener = AdLoadListener(activityName)
            }
        }
    }

    fun buildAdRequest(): AdRequest? {
        // No ads once the remove_ads purchase is recorded
        return if (SubscriptionDao.hasPurchaseRecord("remove_ads"))
            null
        else
            AdRequest.Builder().build()
    }
}
