/*
 * Receives the ad SDK's initialization result and does nothing with the status it is given.
 */
package com.selrivio.mancala

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object AdInitListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(status: InitializationStatus) {
    }
}
