/*
 * Checks that the banner follows the stored remove_ads purchase record and that a purchase failing
 * verification never becomes such a record. The first test writes records through SubscriptionDao
 * and watches AdLoader switch from building ad requests to hiding the banner. The second test
 * hands a purchase to BillingManager's update callback and expects no restore and ads still on.
 */
package com.selrivio.mancala.ads

import android.app.Activity
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.selrivio.mancala.billing.BillingManager
import com.selrivio.mancala.dao.SubscriptionDao
import com.selrivio.mancala.database.DatabaseHelper
import com.selrivio.mancala.model.Subscription
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AdLoaderTest {

    /** The database helper is a process-wide singleton: each test gets its own database. */
    @Before
    @After
    fun dropDatabase() = ReflectionHelpers.setStaticField(DatabaseHelper::class.java, "instance", null)

    /**
     * Every call writes a remove_ads record with the same order id and token, differing only in
     * state and acknowledged; the asserts after each call show the latest one deciding.
     */
    private fun record(state: Int, acknowledged: Boolean) = SubscriptionDao.insertSubscription(
        null, Subscription("remove_ads", "GPA.1", "token", 1L, state, acknowledged, false))

    @Test
    fun removeAdsPurchaseRecordStopsTheBanner() {
        val context = RuntimeEnvironment.getApplication()
        val shown = AdView(context)
        // With no record yet, the banner is shown and gets an AdLoadListener.
        AdLoader.loadBanner(shown, "Dashboard")
        assertEquals(View.VISIBLE, shown.visibility)
        assertTrue(shown.adListener is AdLoadListener)

        record(0, false)
        assertNotNull(AdLoader.buildAdRequest())
        record(2, false)
        // Traced by the asserts: state 0 unacknowledged still builds a request, state 2
        // unacknowledged stops requests without counting as active, and state 1 acknowledged
        // counts as active.
        assertNull(AdLoader.buildAdRequest())
        assertFalse(SubscriptionDao.isSubscriptionActive("remove_ads"))
        record(1, true)
        assertTrue(SubscriptionDao.isSubscriptionActive("remove_ads"))

        val hidden = AdView(context)
        AdLoader.loadBanner(hidden, "Dashboard")
        // With the subscription active, a new banner is set to GONE instead of being loaded.
        assertEquals(View.GONE, hidden.visibility)
    }

    @Test
    fun unverifiedPurchaseIsNotRecorded() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var restored = false
        val manager = BillingManager(activity, object : BillingManager.BillingUpdatesListener {
            override fun onBillingReady() {}
            override fun onPurchasesRestored(purchases: List<Purchase>) { restored = true }
            override fun onPurchaseConsumed(billingResult: BillingResult) {}
        })
        // Built from its JSON and a signature string; the test treats this purchase as unverified.
        val purchase = Purchase("""{"orderId":"GPA.1","productId":"remove_ads","purchaseToken":"t","purchaseState":0}""", "c2lnbmF0dXJl")
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // Handed straight to the purchases-updated callback with an OK result, as the billing
        // library would report it.
        manager.onPurchasesUpdated(ok, mutableListOf(purchase))

        // No restore is reported and no record is written, so ad requests are still built.
        assertFalse(restored)
        assertNotNull(AdLoader.buildAdRequest())
    }
}
