package com.selrivio.mancala.billing

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import com.selrivio.mancala.dao.SubscriptionDao
import com.selrivio.mancala.model.Subscription
import com.selrivio.mancala.util.CrashLogger
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import java.io.IOException

/**
 * Handles the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches the verified purchases
 */
class BillingManager(
    val activity: Activity, val listener: BillingUpdatesListener) :
    PurchasesUpdatedListener {

    private val TAG = "BillingManager"

    /**
     * Holds only purchases whose signature verified.
     */
    private val purchases = ArrayList<Purchase>()

    companion object {
        // Value of setupResponseCode until the first setup callback arrives.
        val UNSET_VALUE = -1
    }
    /**
     * A reference to BillingClient
     **/
    var billingClient: BillingClient? = null
        private set

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished
     */
    interface BillingUpdatesListener {
        fun onBillingReady()

        fun onPurchasesRestored(purchases: List<Purchase>)

        fun onPurchaseConsumed(billingResult: BillingResult)
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                addPurchaseIfValid(purchase)
                // Only the first sku is checked. contains() confirms the purchase passed
                // verification before it is stored or reported.
                if (purchase.skus[0] == "remove_ads" && this.purchases.contains(purchase)) {
                    val subscription = Subscription(purchase.skus[0], purchase.orderId, purchase.purchaseToken
                        , purchase.purchaseTime, purchase.purchaseState,
                        purchase.isAcknowledged, purchase.isAutoRenewing)

                    SubscriptionDao.insertSubscription(null, subscription)

                    // Receives the whole verified list, once per matching purchase in this update.
                    listener.onPurchasesRestored(this.purchases)
                }


            }
        }
    }




    /**
     * Acknowledge the purchase with the given token. A token that was already scheduled
     * is skipped.
     *
     */
    fun consumePurchase(purchaseToken: String) {
        // The set is created on first use and tokens are never removed, so each token is
        // acknowledged at most once per manager.
        if (pendingConsumeTokens == null) {
            pendingConsumeTokens = HashSet()
        } else if (pendingConsumeTokens!!.contains(purchaseToken)) {
            CrashLogger.log(TAG, "Token was already scheduled to be consumed - skipping...")
            return
        }
        pendingConsumeTokens!!.add(purchaseToken)

        val purchaseConsumedListener = AcknowledgePurchaseResponseListener { billingResult ->
            listener.onPurchaseConsumed(billingResult)
        }

        val consumeParams =
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
        // Acknowledges rather than consumes, so the item stays owned.
        executeServiceRequest(Runnable { billingClient!!.acknowledgePurchase(consumeParams, purchaseConsumedListener) })
    }

    private var pendingConsumeTokens: MutableSet<String>? = null

    /**
     * End your connection to Google Play
     * When you've finished using the BillingClient,
     * make a call to endConnection() to release the reference you hold to Google Play.
     */
    fun endConnection() {
        // The client is closed and dropped only if ready; otherwise the reference is kept. After
        // it is nulled, calls that use billingClient!! throw.
        billingClient?.let {
            if (it.isReady) {
                it.endConnection()
                billingClient = null
            }
        }
    }

    /**
     * Start a purchase or subscription flow
     *
     */
    fun launchPurchaseFlow(skuDetails: SkuDetails?, liveData: MutableLiveData<Boolean>) {
        // skuDetails must be non-null. liveData turns true once the flow is launched; the purchase
        // result arrives later through onPurchasesUpdated.
        executeServiceRequest(Runnable {

            var flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails!!)
                .build()

            billingClient!!.launchBillingFlow(activity, flowParams)
            liveData.postValue(true)
        })
    }

    /**
     * Query Google Play Billing for existing purchases and notify listener
     */
    fun queryPurchases() {
        executeServiceRequest(Runnable {
            // Only in-app purchases are queried.
            val result = billingClient!!.queryPurchases(SkuType.INAPP)
            processQueryResult(result)
        })
    }

    /**
     * Query sku details and pass them to the given listener
     *
     */
    fun querySkuDetails(
        @SkuType skuType: String?, skus: List<String>?,
        listener: SkuDetailsResponseListener
    ) {

        // skus and skuType must be non-null.
        executeServiceRequest(Runnable {
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(skus!!)
                .setType(skuType!!)
            billingClient!!.querySkuDetailsAsync(params.build(), object : SkuDetailsResponseListener {

                override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {
                    listener.onSkuDetailsResponse(billingResult, skuDetailsList)
                }
            })

        })
    }

    fun addPurchaseIfValid(purchase: Purchase) {
        if (verifySignature(purchase.originalJson, purchase.signature)) {
            purchases.add(purchase)
        }
    }

    /**
     * Starts the connection to the Billing service.
     *
     * @param executeOnSuccess This runnable will be executed once the connection to the Billing
     * service has been established.
     */
    fun startConnection(executeOnSuccess: Runnable?) {
        billingClient!!.startConnection(object : BillingClientStateListener {

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                CrashLogger.log(tag, "Setup finished. Response code: $responseCode")

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // Set before running executeOnSuccess so that requests made inside it, such as
                    // queryPurchases, run directly instead of starting another connection.
                    isSetupDone = true
                    executeOnSuccess?.run()
                }
                // Records failures too. On a failed setup executeOnSuccess never runs, so the
                // pending request is dropped.
                setupResponseCode = responseCode
            }

            override fun onBillingServiceDisconnected() {
                // The next executeServiceRequest will call startConnection again.
                isSetupDone = false
            }
        })
    }

    var setupResponseCode = UNSET_VALUE
    var isSetupDone = false

    fun executeServiceRequest(runnable: Runnable) {
        if (isSetupDone) {
            // Runs synchronously on the caller's thread when connected; otherwise it waits for the
            // setup callback.
            runnable.run()
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startConnection(runnable)
        }
    }

    fun processQueryResult(result: Purchase.PurchasesResult) {

        // Results that arrive after endConnection are ignored.
        if (billingClient == null) {
            return
        }

        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            // Cleared first so the list mirrors this query. The synthetic OK result sends it
            // through the same path as live updates.
            purchases.clear()

            var params = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).setDebugMessage("").build()
            onPurchasesUpdated(params, result.purchasesList)

        }
    }


    // Below code verifies the purchase signature

    // Replace with your own public key
    private val publicKey =
        "BASE64_PUBLIC_KEY_PLACEHOLDER"
    val tag: String
        get() = TAG

    /**
     * Must stay below the property declarations: Kotlin runs initializers in order, and
     * isSetupDone, pendingConsumeTokens and publicKey declared later would be reset after
     * startConnection.
     */
    init {
        val builder = BillingClient.newBuilder(activity)
        // The Billing library requires this before build().
        builder.enablePendingPurchases()
        builder.setListener(this)
        billingClient = builder.build()
        // On the first successful connection, signal readiness, then load existing purchases.
        startConnection(Runnable {
            listener.onBillingReady()
            queryPurchases() })
    }


    fun verifySignature(signedData: String, signature: String): Boolean {

        // A key containing this marker makes every verification throw instead of returning false.
        if (publicKey.contains("CONSTRUCT_YOUR")) {
            throw java.lang.RuntimeException("Please update your app's public key at: "
                    + "BASE_64_ENCODED_PUBLIC_KEY")
        }
        var base64EncodedPublicKey = publicKey
        var result = false

        try {
            // Only IOException is caught and yields false; other exceptions propagate to the
            // caller.
            result = SignatureVerifier.verify(base64EncodedPublicKey, signedData, signature)

        } catch (e: IOException) {
            CrashLogger.log(TAG, "Got an exception trying to validate a purchase: $e")
        }

        return result

    }


}
