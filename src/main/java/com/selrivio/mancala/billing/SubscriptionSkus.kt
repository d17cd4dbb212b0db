/*
 * Exposes the skus for permanent unlocks, of which remove_ads is the only one.
 */
package com.selrivio.mancala.billing

import java.util.Arrays

/**
 * Holds the permanent unlock skus
 */
object SubscriptionSkus {
    private val SUBSCRIPTIONS_SKUS = arrayOf("remove_ads")

    val subscriptionSkus: List<String>
        get() = Arrays.asList(*SUBSCRIPTIONS_SKUS)
}
