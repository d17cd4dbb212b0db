/*
 * Read-only record of one purchase: skuId, order id, token, time, state, and acknowledgement and
 * renewal flags.
 */
package com.selrivio.mancala.model

class Subscription (
    val skuId:String,
    val orderId:String,
    val purchaseToken: String,
    val purchaseTime:Long,
    val purchaseState:Int,
    val isAcknowledged:Boolean,
    val autoRenewing:Boolean
)
