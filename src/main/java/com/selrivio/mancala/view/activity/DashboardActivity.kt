/*
 * Runs the game's home screen. It wires the menu buttons to their screens, shows a banner,
 * preloads an interstitial that plays on the confirming back press, and manages the settings
 * panel, the startup nudges and a remove-ads purchase sheet. Every popup sits under the
 * rlPopupWindow overlay. That overlay's visibility is the shared flag that back handling, startup
 * popups and billing callbacks test, and hidePopups resets it together with everything inside.
 * Billing results reach the sheet through the BillingManager callbacks, and removeAdsSkuDetails
 * caches the product details between them. The popup layout is added on the first onResume. After
 * that, each resume rechecks purchases, may show a startup popup and refreshes the signed-in
 * user's name and picture.
 */
package com.selrivio.mancala.view.activity

import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.TaskStackBuilder

import com.selrivio.mancala.R
import com.selrivio.mancala.ads.AdLoader
import com.selrivio.mancala.analytics.Analytics
import com.selrivio.mancala.billing.BillingManager
import com.selrivio.mancala.billing.SubscriptionSkus
import com.selrivio.mancala.database.dao.PrefDao
import com.selrivio.mancala.dao.SubscriptionDao
import com.selrivio.mancala.helpers.AppHelper
import com.selrivio.mancala.helpers.CalendarUtils
import com.selrivio.mancala.helpers.ImageLoader
import com.selrivio.mancala.helpers.SoundManager
import com.selrivio.mancala.helpers.ThreadPools
import com.selrivio.mancala.model.Callback
import com.selrivio.mancala.model.Deeplink
import com.selrivio.mancala.model.SoundType
import com.selrivio.mancala.model.Subscription
import com.selrivio.mancala.model.setting.SettingStatus
import com.selrivio.mancala.model.setting.SettingType
import com.selrivio.mancala.util.CrashLogger
import com.selrivio.mancala.util.FontUtils
import com.selrivio.mancala.view.utils.PopupHelper
import com.selrivio.sdk.SelriVioSDK
import com.selrivio.sdk.utils.SDKConstants
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import java.util.Calendar

/**
 * Registers itself as the click listener for every dashboard control wired in onCreate and the
 * settings overlay. It is also the BillingManager listener whenever onCreate creates a manager.
 */
class DashboardActivity : BaseActivity(), android.view.View.OnClickListener,
    BillingManager.BillingUpdatesListener {

    /**
     * Holds the loaded interstitial. It is null while loading, after a failed load, and from the
     * moment the ad is shown; onBackPressed shows it only when it is non-null.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Armed by the first back press while the overlay is closed, so the next press exits. Every
     * onClick branch clears it, so any tap in between restarts the two-press count.
     */
    private var backPressedOnce = false

    /**
     * Cached sound setting, read from PrefDao in setupSoundToggle and flipped by the sound icon,
     * which writes each new value back under the same key.
     */
    private var soundStatus: SettingStatus? = null

    /**
     * Created in onCreate only when the remove_ads subscription is not active, and null otherwise.
     * checkPurchaseStatus and showRemoveAdsOffer return early on null, while getBillingManager and
     * onPurchaseConsumed assume it exists.
     */
    private var billingManager: BillingManager? = null
    /**
     * SKU details for remove_ads, kept from the last successful queryRemoveAdsSku so that
     * showRemoveAdsOffer can bind the sheet without another query.
     */
    private var removeAdsSkuDetails: SkuDetails? = null
    /**
     * Starts true and is set to false by every sound toggle click; the toggle plays its sound only
     * while this is already false.
     */
    private var soundEnabled = true
    /**
     * True until the first posted resize of the settings panel has run, so the panel is resized
     * once per activity instance.
     */
    private var settingsLayoutPending = true
    /**
     * True until the end of the first onResume. It gates the popup layout inflation and the sound
     * setup, and it is passed to showStartupPopup as its first-launch flag.
     */
    private var firstResume = true

    /**
     * Sets the layout, then starts SDK alarm rescheduling and leaderboard sync, prepares billing,
     * wires fonts and clicks, starts ad loading, logs open and network events, and finally
     * forwards any launch URI to handleDeeplink. setContentView must come first because every
     * later lookup depends on it.
     */
    public override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_dashboard)

        // reschedule the alarms
        SelriVioSDK.getInstance().rescheduleAlarms()

        // leaderboard sync
        SelriVioSDK.getInstance().leaderboardClient(this)
            .checkForLeaderboardUpSyncDownSync()

        // init purchase
        val isSubscribed = SubscriptionDao.isSubscriptionActive("remove_ads")
        // A manager is only needed to buy or verify remove_ads, so active subscribers get none and
        // billingManager stays null.
        if (!isSubscribed) {
            val billingManager = BillingManager(this, this)
            this.billingManager = billingManager
        }

        // check for purchase record
        val isSubscriptionPurchased = SubscriptionDao.hasPurchaseRecord("remove_ads")
        // This tests for any stored purchase record, a different check from the
        // active-subscription test above. A record that is not active can therefore hide the icon
        // while a billing manager is still created.
        if (isSubscriptionPurchased) {
            val imgRemoveAds =
                findViewById<android.widget.ImageView>(R.id.ivRemoveAds)
            imgRemoveAds.visibility = android.view.View.GONE
        }


        //bold font for textview
        val singlePlayerTextView =
            findViewById<android.widget.TextView>(R.id.tvSinglePlayer)
        FontUtils.applyBoldFontToTextView(singlePlayerTextView, this)
        val multiPlayerTextView =
            findViewById<android.widget.TextView>(R.id.tvMultiPlayer)
        FontUtils.applyBoldFontToTextView(multiPlayerTextView, this)
        val playOnlineTextView =
            findViewById<android.widget.TextView>(R.id.tvPlayOnline)
        FontUtils.applyBoldFontToTextView(playOnlineTextView, this)
        val moreGamesTextView =
            findViewById<android.widget.TextView>(R.id.tvMoreGames)
        FontUtils.applyBoldFontToTextView(moreGamesTextView, this)
        val userNameTextView =
            findViewById<android.widget.TextView>(R.id.tvUserName)
        FontUtils.applyBoldFontToTextView(userNameTextView, this)


        val singlePlayerLayout =
            findViewById<android.widget.LinearLayout>(R.id.llSinglePlayer)
        singlePlayerLayout.setOnClickListener(this)
        val multiPlayerLayout =
            findViewById<android.widget.LinearLayout>(R.id.llMultiPlayer)
        multiPlayerLayout.setOnClickListener(this)
        val onlineLayout =
            findViewById<android.widget.LinearLayout>(R.id.llOnline)
        onlineLayout.setOnClickListener(this)
        val moreGamesLayout =
            findViewById<android.widget.LinearLayout>(R.id.llMoreGames)
        moreGamesLayout.setOnClickListener(this)


        val howToPlayImageView =
            findViewById<android.widget.ImageView>(R.id.ivHowToPlay)
        howToPlayImageView.setOnClickListener(this)
        val rateImageView =
            findViewById<android.widget.ImageView>(R.id.ivRate)
        rateImageView.setOnClickListener(this)
        val settingsImageView =
            findViewById<android.widget.ImageView>(R.id.ivSettings)
        settingsImageView.setOnClickListener(this)
        val shareImageView =
            findViewById<android.widget.ImageView>(R.id.ivShare)
        shareImageView.setOnClickListener(this)
        val userIconLayout =
            findViewById<android.widget.LinearLayout>(R.id.llUser)
        userIconLayout.setOnClickListener(this)
        moreGamesTextView.setOnClickListener(this)
        val imageViewRemoveAds =
            findViewById<android.widget.ImageView>(R.id.ivRemoveAds)
        imageViewRemoveAds.setOnClickListener(this)
        val ivIndia = findViewById<android.widget.ImageView>(R.id.ivIndia)
        // The flag image is shown or removed solely by AppHelper.isIndianOperator.
        ivIndia.visibility = if (AppHelper.isIndianOperator) android.view.View.VISIBLE else android.view.View.GONE
        // show the ads
        loadInterstitialAd()

        // analytics events

        // first time the app is open
        if (!Analytics.readFlag(this, "FIRSTTIME_APP_OPEN")) {
            // Logged only while the saved FIRSTTIME_APP_OPEN flag is unset; saving the flag right
            // after keeps later launches from logging it again.
            Analytics.logCustomEvent(
                "FirstAppOpen",
                "FirstAppOpen",
                "FirstAppOpen",
                "FirstAppOpen"
            )
            Analytics.saveFlag(this, "FIRSTTIME_APP_OPEN", true)
        }


        // is network available
        if (ImageLoader.isNetworkAvailable(this)) {
            // Exactly one of the two network events is logged on each create, chosen by
            // ImageLoader.isNetworkAvailable.
            Analytics.logCustomEvent("NetworkAvailable", "NetworkAvailable", "NetworkAvailable", "NetworkAvailable")
        } else {
            Analytics.logCustomEvent("NetworkNotAvailable", "NetworkNotAvailable", "NetworkNotAvailable", "NetworkNotAvailable")
        }


        // deeplink handling
        val uri = intent.data
        // Links that open the activity arrive here. Links delivered to a running instance come
        // through onNewIntent, and both take the same path.
        if (uri != null) {
            handleDeeplink(uri)
        }
    }

    /**
     * Releases the banner and the billing connection before the base class tears down; the safe
     * call tolerates a layout without adView.
     */
    override fun onDestroy() {
        val adView = findViewById<com.google.android.gms.ads.AdView>(R.id.adView)
        adView?.destroy()
        billingManager?.endConnection()
        super.onDestroy()
    }

    /**
     * Besides the interstitial, this loads the banner and logs the screen view. A null request
     * from AdLoader skips the interstitial, which leaves interstitialAd null, so back presses then
     * exit without an ad.
     */
    private fun loadInterstitialAd() {
        val adView = findViewById<com.google.android.gms.ads.AdView>(R.id.adView)
        AdLoader.loadBanner(adView, DashboardActivity::class.java.simpleName)

        Analytics.logItemSelected("DashboardActivity")

        val adRequest = AdLoader.buildAdRequest()
        adRequest?.let {
            InterstitialAd.load(
                this,
                resources.getString(R.string.full_screen_ad_unit_id),
                it,
                object : InterstitialAdLoadCallback() {
                    // A failed load leaves no ad and is not retried, so onBackPressed takes its
                    // normal exit path.
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        interstitialAd = null
                    }

                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                        Analytics.logSelectContent(
                            "HomeScreen_Interstitial_onAdLoaded",
                            "HomeScreen_Interstitial_onAdLoaded",
                            "HomeScreen_Interstitial_onAdLoaded"
                        )
                        // These callbacks finish the back-press exit that showed the ad. Both
                        // dismissal and a failure to show complete the exit from here.
                        interstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                Analytics.logSelectContent(
                                    "HomeScreen_Interstitial_onAdClosed",
                                    "HomeScreen_Interstitial_onAdClosed",
                                    "HomeScreen_Interstitial_onAdClosed"
                                )
                                // super@DashboardActivity targets BaseActivity's onBackPressed, so
                                // the exit completes without passing through this class's
                                // two-press check or logging ExitConfirmClick.
                                super@DashboardActivity.onBackPressed()
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                super@DashboardActivity.onBackPressed()
                            }

                            override fun onAdShowedFullScreenContent() {
                                Analytics.logSelectContent(
                                    "HomeScreen_Interstitial_onAdOpened",
                                    "HomeScreen_Interstitial_onAdOpened",
                                    "HomeScreen_Interstitial_onAdOpened"
                                )
                                // Clearing the reference once the ad is shown means each load is
                                // shown at most once; later back presses exit without an ad.
                                interstitialAd = null
                            }
                        })
                    }
                })
        }
    }

    /**
     * Runs on every return to the screen. The popup layout and sound toggle are set up only on the
     * first pass, while the purchase check, banner resume, startup popup and user info run each
     * time.
     */
    override fun onResume() {
        super.onResume()

        // initialize the settings_panel
        if (firstResume) {
            // Because inflate is called with attachToRoot true, it returns the coordinator root
            // rather than the inflated view, so the lookup below searches the whole screen.
            val popupLayout =
                layoutInflater.inflate(
                    R.layout.dashboard_popup_view,
                    findViewById<CoordinatorLayout>(R.id.coordinatorLayout),
                    true
                )
            // Taps on the overlay go to onClick, which has no branch for rlPopupWindow, so they
            // are consumed without closing anything.
            popupLayout.findViewById<android.widget.RelativeLayout>(R.id.rlPopupWindow)
                .setOnClickListener(this)
            // Runs after the inflation, so the views it wires are looked up with the popup layout
            // already attached.
            setupSoundToggle()
        }
        checkPurchaseStatus()

        val adView = findViewById<com.google.android.gms.ads.AdView>(R.id.adView)
        adView?.resume()

        // showStartupPopup receives firstResume before it is cleared below, so its first-launch
        // branches can run only on this instance's first resume.
        showStartupPopup(firstResume)
        refreshUserInfo()
        firstResume = false
    }

    /**
     * Verifies remove_ads in priority order. An unacknowledged purchase is consumed, a pending one
     * is re-queried on every resume, and any other record is re-queried at most once per few days.
     * Nothing happens without a billing manager, a setup result of 0 and a stored record.
     */
    private fun checkPurchaseStatus() {
        val billingManager = this.billingManager ?: return

        // A setupResponseCode of 0 is the Play Billing OK code. Any other value, whether setup
        // failed or has not finished, skips the check until the next onResume, because
        // onBillingReady does not call back here.
        if (billingManager.setupResponseCode != 0) {
            return
        }

        val subscription = SubscriptionDao.getSubscription("remove_ads")
        if (subscription != null) {
            // Built up front so that every branch logs the same order, e-mail, state and
            // acknowledgement fields.
            val bundle = buildPurchaseBundle(subscription)

            // State 1 is PURCHASED, as buildPurchaseBundle maps it. Acknowledging is done by
            // consuming the token, and the result arrives in onPurchaseConsumed.
            if (subscription.purchaseState == 1 && !subscription.isAcknowledged) {
                // Acknowledge the purchase

                Analytics.logEvent("PURCHASE_ACKNOWLEDGE_STARTED", bundle)
                billingManager.consumePurchase(subscription.purchaseToken)
                return
            }

            // State 2 is PENDING. The stored query time is refreshed here, so the timed branch
            // below later measures from this query.
            if (subscription.purchaseState == 2) {
                // Purchase pending

                Analytics.logEvent("PURCHASE_PENDING_QUERY_STARTED", bundle)
                billingManager.queryPurchases()
                PrefDao.putLong(this, "PREF_LAST_PURCHASE_QUERY_TIME", Calendar.getInstance().timeInMillis)
                return
            }

            val lastQueryTime = PrefDao.getLong(this, "PREF_LAST_PURCHASE_QUERY_TIME")
            // A stored time of 0 or less is treated as never queried and sends control to the else
            // branch, which queries at once.
            val lastQueryCalendar = if (lastQueryTime > 0) CalendarUtils.calendarOf(lastQueryTime) else null
            if (lastQueryCalendar != null) {
                val currentCalendar = Calendar.getInstance()
                val daysBetween = CalendarUtils.daysBetween(
                    lastQueryCalendar,
                    currentCalendar
                )
                // The test is strictly greater than 2: a daysBetween result of 2 skips the query,
                // while 3 queries and restarts the clock.
                if (daysBetween > 2) {
                    Analytics.logEvent("PURCHASE_TIMED_QUERY_STARTED", bundle)
                    billingManager.queryPurchases()
                    PrefDao.putLong(this, "PREF_LAST_PURCHASE_QUERY_TIME", Calendar.getInstance().timeInMillis)
                }
            } else {
                Analytics.logEvent("PURCHASE_TIMED_QUERY_STARTED", bundle)
                billingManager.queryPurchases()
                PrefDao.putLong(this, "PREF_LAST_PURCHASE_QUERY_TIME", Calendar.getInstance().timeInMillis)
            }
        }
    }

    /**
     * Closes any other popup first, then shows the overlay and the settings panel, queuing the
     * resize only while settingsLayoutPending is still true.
     */
    private fun showSettingsPanel() {
        hidePopups()

        val rlPopupWindow =
            findViewById<android.widget.RelativeLayout>(R.id.rlPopupWindow)
        rlPopupWindow.visibility = android.view.View.VISIBLE

        val clSettingsLayout =
            findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.clSettingsLayout)
        clSettingsLayout.visibility = android.view.View.VISIBLE

        // once only: keep the measured height and narrow the width to 6/7
        if (settingsLayoutPending) {
            // Posting defers the resize until the panel has been laid out after becoming VISIBLE,
            // so height and width hold measured values rather than 0.
            findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.clSettingsLayout).post(object : Runnable {
                override fun run() {
                    val params =
                        findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.clSettingsLayout).layoutParams
                    params.height =
                        findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.clSettingsLayout).height
                    // Uses integer arithmetic: a measured width of 700 gives 700 * 6 / 7 = 600,
                    // and 701 also gives 600 because the remainder is dropped.
                    params.width =
                        findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.clSettingsLayout).width * 6 / 7
                    findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.clSettingsLayout).layoutParams =
                        params

                    // Cleared only when the runnable runs, not when it is posted.
                    settingsLayoutPending = false
                }
            })
        }
    }

    /**
     * Wires the settings panel's close icon, privacy link and sound toggle, and shows the icon for
     * the stored sound setting. Any exception is logged to CrashLogger, and the remaining setup
     * steps are skipped.
     */
    private fun setupSoundToggle() {
        try {
            val imageView = findViewById<android.widget.ImageView>(R.id.ivClose)
            imageView.setOnClickListener { hidePopups() }

            // The setting is stored as an int id under the SOUND description key and defaults to
            // ON's id when nothing is stored.
            val soundValue = PrefDao.getInt(
                this,
                SettingType.SOUND.description(),
                SettingStatus.ON.id()
            )
            // SettingStatus.valueOf is called here with the stored int id, not an enum name.
            soundStatus = SettingStatus.valueOf(soundValue)

            val tvSettingsHeading =
                findViewById<android.widget.TextView>(R.id.tvSettingsHeading)
            FontUtils.applyBoldFontToTextView(tvSettingsHeading, this)
            val tvPrivacy = findViewById<android.widget.TextView>(R.id.tvPrivacy)
            FontUtils.applyBoldFontToTextView(tvPrivacy, this)
            // Opens the privacy policy page through an ACTION_VIEW intent, then logs the click.
            findViewById<android.view.View>(R.id.tvPrivacy).setOnClickListener { v ->
                val myIntent = android.content.Intent(
                    android.content.Intent.ACTION_VIEW, Uri.parse("http://www.games.example/policy.html"
                    )
                )
                startActivity(myIntent)
                Analytics.logCustomEvent("PrivacyPolicyClick", "PrivacyPolicyClick", "PrivacyPolicyClick", "PrivacyPolicyClick")
            }

            // Flips soundStatus between ON and OFF, saves it under the key read above, and swaps
            // the icon between music and music_mute.
            findViewById<android.view.View>(R.id.ivSound).setOnClickListener {
                Analytics.logCustomEvent("SoundClick", "SoundClick", "SoundClick", "SoundClick")
                // Any status other than OFF counts as on, so a click from that state turns sound
                // off.
                if (soundStatus === SettingStatus.OFF) {
                    soundStatus = SettingStatus.ON
                    PrefDao.putInt(
                        this,
                        SettingType.SOUND.description(),
                        SettingStatus.ON.id()
                    )
                    val ivSound =
                        findViewById<android.widget.ImageView>(R.id.ivSound)
                    ivSound.setImageDrawable(
                        resources.getDrawable(R.drawable.music)
                    )
                    // Plays FREE_TURN as feedback only when soundEnabled is already false. That
                    // holds after any earlier toggle click, because both branches set it to false.
                    if (!soundEnabled) SoundManager.playSound(SoundType.FREE_TURN)
                    soundEnabled = false
                } else {
                    soundStatus = SettingStatus.OFF
                    PrefDao.putInt(
                        this,
                        SettingType.SOUND.description(),
                        SettingStatus.OFF.id()
                    )
                    val ivSound =
                        findViewById<android.widget.ImageView>(R.id.ivSound)
                    ivSound.setImageDrawable(
                        resources.getDrawable(R.drawable.music_mute)
                    )
                    soundEnabled = false
                }
            }

            // Initialize the image resource based on current setting
            if (soundStatus === SettingStatus.ON) {
                // Matches the icon to the stored value; any status other than ON shows the muted
                // icon.
                findViewById<android.widget.ImageView>(R.id.ivSound).setImageDrawable(
                    resources.getDrawable(R.drawable.music)
                )
            } else {
                findViewById<android.widget.ImageView>(R.id.ivSound).setImageDrawable(
                    resources.getDrawable(R.drawable.music_mute)
                )
            }
        } catch (e: Exception) {
            // Logs the failure instead of letting it propagate out of onResume.
            CrashLogger.logException(DashboardActivity::class.java.simpleName, e)
        }
    }

    /**
     * Resets every popup at once: it clears whatever was added to the bottom popup and hides the
     * overlay, the central popup, the settings panel and the purchase progress loader. Methods
     * that open a popup call this first, so only one is visible at a time.
     */
    private fun hidePopups() {
        val llBottomPopup =
            findViewById<android.widget.LinearLayout>(R.id.llBottomPopup)
        // Removing the children discards the subscription sheet or rate dialog. Later calls to
        // bindSubscriptionDetails or onBillingReady then find no rl_subscription_view and do
        // nothing.
        llBottomPopup.removeAllViews()
        llBottomPopup.visibility = android.view.View.GONE

        // INVISIBLE rather than GONE keeps the views laid out; the VISIBLE checks elsewhere treat
        // either state as closed.
        findViewById<android.widget.RelativeLayout>(R.id.rlPopupWindow).visibility =
            android.view.View.INVISIBLE
        findViewById<android.widget.RelativeLayout>(R.id.rlPopup).visibility =
            android.view.View.INVISIBLE
        findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.clSettingsLayout).visibility =
            android.view.View.INVISIBLE

        findViewById<android.widget.ProgressBar>(R.id.progressLoader).visibility =
            android.view.View.INVISIBLE
    }

    /**
     * Every segment is tried with the same parsed query options. With segments a and b where only
     * b resolves, b's task stack is started; when none resolves, the link is ignored.
     */
    private fun handleDeeplink(uri: Uri) {
        val pathSegments = uri.pathSegments
        val queryParams = Deeplink.parseOptions(uri)

        // the first path segment that resolves to a deeplink wins
        var deeplink: TaskStackBuilder? = null
        if (pathSegments != null && pathSegments.size > 0) {
            for (segment in pathSegments) {
                // The last argument, -1, is passed through unchanged for every segment.
                deeplink = Deeplink.parseDeeplink(this, segment, queryParams, -1)
                if (deeplink != null) {
                    break
                }
            }
        }

        deeplink?.startActivities()
    }

    /**
     * Every branch first clears backPressedOnce, so tapping anything cancels a pending exit
     * confirmation. Views with no branch here do nothing.
     */
    override fun onClick(view: android.view.View) {
        when (view.id) {
            R.id.ivHowToPlay -> {
                backPressedOnce = false
                startActivity(
                    android.content.Intent(
                        this,
                        HowToPlayActivity::class.java
                    )
                )
                Analytics.logCustomEvent("HowtoplayClick", "HowtoplayClick", "HowtoplayClick", "HowtoplayClick")
            }

            R.id.ivRate -> {
                backPressedOnce = false

                // The rate dialog is placed in the bottom popup with the overlay shown, and its
                // callback closes all popups however it is invoked.
                hidePopups()
                findViewById<android.widget.RelativeLayout>(R.id.rlPopupWindow).visibility =
                    android.view.View.VISIBLE
                val llBottomPopup =
                    findViewById<android.widget.LinearLayout>(R.id.llBottomPopup)
                PopupHelper.showRateDialog(
                    this,
                    llBottomPopup,
                    "btnRate",
                    object : Callback {
                        override fun call(vararg args: Any?) {
                            hidePopups()
                        }
                    })
                Analytics.logCustomEvent("AppRateClick", "AppRateClick", "AppRateClick", "AppRateClick")
            }

            // Logged before showRemoveAdsOffer, which opens the sheet even when billing is not
            // ready yet.
            R.id.ivRemoveAds -> {
                backPressedOnce = false

                Analytics.logSelectContent(
                    "RemoveAdsClick",
                    "RemoveAdsClick",
                    "RemoveAdsClick"
                )
                showRemoveAdsOffer()
            }
            R.id.ivSettings -> {
                backPressedOnce = false
                showSettingsPanel()
                Analytics.logCustomEvent("SettingsClick", "SettingsClick", "SettingsClick", "SettingsClick")
            }

            R.id.ivShare -> {
                backPressedOnce = false
                // startActivity throws when no app handles the intent. The catch logs that instead
                // of crashing, and the click event is logged only when the launch succeeds.
                try {
                    val sendIntent = android.content.Intent()
                    sendIntent.action = android.content.Intent.ACTION_SEND
                    sendIntent.putExtra(
                        android.content.Intent.EXTRA_TEXT,
                        resources.getString(R.string.share_text)
                    )
                    sendIntent.type = "text/plain"
                    startActivity(sendIntent)
                    Analytics.logCustomEvent("AppShareClick", "AppShareClick", "AppShareClick", "AppShareClick")
                } catch (e: Exception) {
                    CrashLogger.logException(DashboardActivity::class.java.simpleName, e)
                }
            }

            R.id.llMoreGames, R.id.tvMoreGames -> {
                backPressedOnce = false
                // As with share, a failed launch is logged to CrashLogger and skips the click
                // event.
                try {
                    val myIntent = android.content.Intent(
                        android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID&referrer=utm_source%3Dmancala%26utm_medium%3Dmgc%26utm_campaign%3Dhp")
                    )
                    startActivity(myIntent)
                    Analytics.logCustomEvent("MoreGameClick", "MoreGameClick", "MoreGameClick", "MoreGameClick")
                } catch (e: Exception) {
                    CrashLogger.logException(DashboardActivity::class.java.simpleName, e)
                }
            }

            R.id.llMultiPlayer -> {
                backPressedOnce = false
                startActivity(
                    android.content.Intent(
                        this,
                        MultiPlayerActivity::class.java
                    )
                )
                Analytics.logCustomEvent("MultiPlayerClick", "MultiPlayerClick", "MultiPlayerClick", "MultiPlayerClick")

                // The FIRSTTIME flag is saved, so the first-click event is logged once, while the
                // plain click event above is logged on every tap; the online and single-player
                // branches follow the same pattern.
                if (!Analytics.readFlag(this, "FIRSTTIME_MULTIPLAYER_CLICKED")) {
                    Analytics.logCustomEvent("FirstMultiPlayerClick", "FirstMultiPlayerClick", "FirstMultiPlayerClick", "FirstMultiPlayerClick")
                    Analytics.saveFlag(this, "FIRSTTIME_MULTIPLAYER_CLICKED", true)
                }
            }

            R.id.llOnline -> {
                backPressedOnce = false
                startActivity(
                    android.content.Intent(
                        this,
                        OnlineDashboardActivity::class.java
                    )
                )
                Analytics.logCustomEvent("OnlineModeClick", "OnlineModeClick", "OnlineModeClick", "OnlineModeClick")

                if (!Analytics.readFlag(this, "FIRSTTIME_ONLINEPLAYER_CLICKED")) {
                    Analytics.logCustomEvent("FirstOnlineModeClick", "FirstOnlineModeClick", "FirstOnlineModeClick", "FirstOnlineModeClick")
                    Analytics.saveFlag(this, "FIRSTTIME_ONLINEPLAYER_CLICKED", true)
                }
            }

            R.id.llSinglePlayer -> {
                backPressedOnce = false
                startActivity(
                    android.content.Intent(
                        this,
                        DifficultySelectionActivity::class.java
                    )
                )
                Analytics.logCustomEvent("SinglePlayerClick", "SinglePlayerClick", "SinglePlayerClick", "SinglePlayerClick")

                if (!Analytics.readFlag(this, "FIRSTTIME_SINGLEPLAYER_CLICKED")) {
                    Analytics.logCustomEvent("FirstSinglePlayerClick", "FirstSinglePlayerClick", "FirstSinglePlayerClick", "FirstSinglePlayerClick")
                    Analytics.saveFlag(this, "FIRSTTIME_SINGLEPLAYER_CLICKED", true)
                }
            }

            R.id.llUser -> {
                backPressedOnce = false
                handleLoginClick()
            }
        }
    }

    /**
     * With no signed-in user this starts the SDK sign-in screen, and onActivityResult refreshes
     * the header when sign-in succeeds. A signed-in user only triggers an analytics event.
     */
    private fun handleLoginClick() {
        val user = SelriVioSDK.getInstance().user
        if (user == null) {
            Analytics.logCustomEvent("DashboardLoginClick", "DashboardLoginClick", "DashboardLoginClick", "DashboardLoginClick")
            val userClient = SelriVioSDK.getInstance().userClient(this)
            // The request code must match the one checked in onActivityResult.
            startActivityForResult(userClient.signInIntent, SDKConstants.REQUEST_CODE_SIGN_IN)
        } else {
            Analytics.logCustomEvent("DashboardAfterLoginClick", "DashboardAfterLoginClick", "DashboardAfterLoginClick", "DashboardAfterLoginClick")
        }
    }

    /**
     * Links sent to the running instance take the same path as at creation; a null intent or null
     * data is ignored.
     */
    override fun onNewIntent(intent: android.content.Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            val uri = intent.data
            if (uri != null) {
                handleDeeplink(uri)
            }
        }
    }

    /**
     * Pauses the banner before the base class, matching the resume in onResume.
     */
    override fun onPause() {
        val adView = findViewById<com.google.android.gms.ads.AdView>(R.id.adView)
        adView?.pause()
        super.onPause()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: android.content.Intent?
    ) {
        // Only a successful sign-in with this request code refreshes the header; every result
        // still reaches the base class.
        if (requestCode == SDKConstants.REQUEST_CODE_SIGN_IN && resultCode == RESULT_OK) {
            refreshUserInfo()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * An open overlay is closed first. Otherwise the first press arms backPressedOnce and shows a
     * toast, and the second press exits, passing through the interstitial when one is loaded and
     * no remove_ads purchase record exists.
     */
    override fun onBackPressed() {
        val rlPopupWindow =
            findViewById<android.widget.RelativeLayout>(R.id.rlPopupWindow)
        if (rlPopupWindow.visibility == android.view.View.VISIBLE) {
            hidePopups()
        } else {
            if (backPressedOnce) {
                if (!SubscriptionDao.hasPurchaseRecord("remove_ads") && interstitialAd != null) {
                    // Showing the ad does not exit yet; the FullScreenContentCallback set in
                    // loadInterstitialAd finishes the exit on dismissal or failure to show.
                    interstitialAd?.show(this)
                } else {
                    Analytics.logCustomEvent("ExitConfirmClick", "ExitConfirmClick", "ExitConfirmClick", "ExitConfirmClick")
                    super.onBackPressed()
                }
            } else {
                // Stays armed until a click clears it, so the second press can come at any later
                // time.
                backPressedOnce = true
                Toast.makeText(
                    this,
                    resources.getString(R.string.press_back_again_to_exit),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Shows the signed-in user's name and starts loading the picture when the image URL is
     * non-empty. With no user, it clears the picture and shows the guest string. It runs on every
     * resume and after a successful sign-in.
     */
    private fun refreshUserInfo() {
        val user = SelriVioSDK.getInstance().user
        if (user != null) {
            val textView = findViewById<android.widget.TextView>(R.id.tvUserName)
            textView.text = user.userName

            // A user without an image URL keeps whatever bitmap the view already holds.
            if (user.userImageUrl != null && user.userImageUrl != "") {
                loadUserImage(user.userImageUrl)
            }
        } else {
            val ivUserImage = findViewById<android.widget.ImageView>(R.id.ivUserImage)
            ivUserImage.setImageBitmap(null)

            val textView = findViewById<android.widget.TextView>(R.id.tvUserName)
            textView.text = resources.getString(R.string.guest)
        }
    }

    /**
     * Each call creates a fresh LiveData observed with this activity as lifecycle owner. A bitmap
     * that arrives while the activity is stopped is delivered on the next start, and the observer
     * is removed on destroy. Repeated calls start separate downloads, and each download sets the
     * image when it finishes.
     */
    private fun loadUserImage(url: String?) {
        if (url != null && url != "") {
            val resData = androidx.lifecycle.MutableLiveData<Bitmap>()
            resData.observe(this, object : androidx.lifecycle.Observer<Bitmap?> {
                override fun onChanged(value: Bitmap?) {
                    val imageView =
                        findViewById<android.widget.ImageView>(R.id.ivUserImage)
                    imageView.setImageBitmap(value)
                }
            })
            // The task runs off the main thread and uses postValue, which hands the bitmap to the
            // main thread for the observer above.
            ThreadPools.cachedThreadPool.execute(BitmapLoadTask(url, resData))
        }
    }

    /**
     * Chooses at most one startup popup per resume and leaves an already open popup in place. The
     * first resume of a first launch opens the how-to-play screen instead. Otherwise it tries the
     * remove-ads popup, then the rate nudge, then the more-games popup, which is tried only on the
     * first resume.
     */
    private fun showStartupPopup(isFirstLaunch: Boolean) {
        val rlPopupWindow =
            findViewById<android.widget.RelativeLayout>(R.id.rlPopupWindow)
        // An open popup, such as a purchase sheet left open across a pause, is kept rather than
        // replaced.
        if (rlPopupWindow.visibility == android.view.View.VISIBLE) {
            return
        }

        hidePopups()

        // Shared by all three popups: action 0 closes them, 1 opens the remove-ads offer, and any
        // other value does nothing.
        val callback = object : Callback {
            override fun call(vararg args: Any?) {
                var buttonAction = 0
                if (args.isNotEmpty()) {
                    // A missing argument counts as 0; a first argument that is not an Int throws
                    // ClassCastException.
                    buttonAction = args[0] as Int
                }
                if (buttonAction == 0) {
                    hidePopups()
                } else if (buttonAction == 1) {
                    showRemoveAdsOffer()
                }
            }
        }

        // Needs both the first resume of this instance and a stored launch flag that is still
        // true, which defaults to true when never saved. Saving the flag sends later launches to
        // the popup branch.
        if (isFirstLaunch && PrefDao.getBooleanOrDefault(
                this,
                "PREF_IS_FIRST_APP_LAUNCH", true
            )
        ) {
            startActivity(android.content.Intent(this, HowToPlayActivity::class.java))
            PrefDao.putBoolean(this, "PREF_IS_FIRST_APP_LAUNCH", false)
            PrefDao.putLong(this, "PREF_FIRST_APP_OPEN_TIME", Calendar.getInstance().timeInMillis)
        } else {
            var popupDisplayed = false
            val rlPopup = findViewById<android.view.ViewGroup>(R.id.rlPopup)
            // Each PopupHelper call reports whether it displayed, so the chain stops at the first
            // popup shown.
            if (PopupHelper.showRemoveAdsPopup(this, rlPopup, callback)) {
                popupDisplayed = true
            } else {
                val llBottomPopup = findViewById<android.widget.LinearLayout>(R.id.llBottomPopup)
                if (PopupHelper.showRateNudge(this, llBottomPopup, callback)) {
                    popupDisplayed = true
                } else if (isFirstLaunch) {
                    if (PopupHelper.showMoreGamesPopup(this, rlPopup, callback)) {
                        popupDisplayed = true
                    }
                }
            }

            // With no popup shown, the overlay stays as hidePopups above left it, invisible.
            if (popupDisplayed) {
                val layout = findViewById<android.widget.RelativeLayout>(R.id.rlPopupWindow)
                layout.visibility = android.view.View.VISIBLE
            }
        }
    }

    /**
     * Opens the remove-ads sheet in the bottom popup with a loader in place of its details. Once
     * SKU details are known, bindSubscriptionDetails fills in and reveals the details, driven by
     * showRemoveAdsOffer or onBillingReady.
     */
    private fun showSubscriptionPopup() {
        hidePopups()

        val rlPopupWindow =
            findViewById<android.widget.RelativeLayout>(R.id.rlPopupWindow)
        rlPopupWindow.visibility = android.view.View.VISIBLE

        Analytics.logSelectContent(
            "SubscribePopupShown",
            "SubscribePopupShown",
            "SubscribePopupShown"
        )

        val llBottomPopup =
            findViewById<android.widget.LinearLayout>(R.id.llBottomPopup)

        // inflate the subscription view, showing the loader until the details arrive
        val view = layoutInflater.inflate(R.layout.subscription_view, llBottomPopup, false)

        // View.findViewById returns the view itself when its id matches, so the lookup below
        // yields this same cv_child view.
        val subscriptionView = view.findViewById<android.view.View>(R.id.cv_child)
        val childSubscriptionView =
            subscriptionView.findViewById<android.view.View>(R.id.cv_child)
        // Starts hidden so that SlideUpAnimator can make it visible as the slide begins.
        childSubscriptionView.visibility = android.view.View.INVISIBLE

        // The loader starts shown and the details hidden; bindSubscriptionDetails reverses both.
        val pbPurchase = view.findViewById<android.view.View>(R.id.pb_purchase)
        pbPurchase.visibility = android.view.View.VISIBLE

        val clSubscriptions = view.findViewById<android.view.View>(R.id.cl_subscription)
        clSubscriptions.visibility = android.view.View.INVISIBLE

        // Buying swaps the sheet for the full-screen progress loader over the overlay. Any value
        // posted to isPurchased closes everything again.
        view.findViewById<android.view.View>(R.id.tv_buy).setOnClickListener {
            Analytics.logSelectContent(
                "PurchaseCTAClick",
                "PurchaseCTAClick",
                "PurchaseCTAClick"
            )

            hidePopups()

            findViewById<android.widget.RelativeLayout>(R.id.rlPopupWindow).visibility =
                android.view.View.VISIBLE
            findViewById<android.widget.ProgressBar>(R.id.progressLoader).visibility =
                android.view.View.VISIBLE
            val isPurchased = androidx.lifecycle.MutableLiveData<Boolean>()
            isPurchased.observe(this, object : androidx.lifecycle.Observer<Boolean?> {
                override fun onChanged(value: Boolean?) {
                    hidePopups()
                }
            })
            // Needs a billing manager, because getBillingManager throws when none was created.
            getBillingManager().launchPurchaseFlow(removeAdsSkuDetails, isPurchased)
        }
        view.findViewById<android.view.View>(R.id.iv_close).setOnClickListener {
            hidePopups()
            Analytics.logSelectContent(
                "SubscribePopupCloseClick",
                "SubscribePopupCloseClick",
                "SubscribePopupCloseClick"
            )
        }

        // Any previous bottom popup is dropped, so the sheet is the only child.
        llBottomPopup.removeAllViews()
        llBottomPopup.visibility = android.view.View.VISIBLE
        llBottomPopup.addView(view)

        // Posted so the slide runs after the sheet is laid out and its height is known.
        subscriptionView.post(SlideUpAnimator(subscriptionView))
    }

    /**
     * Precondition: billingManager must be set, meaning onCreate found remove_ads inactive;
     * otherwise the !! throws NullPointerException.
     */
    fun getBillingManager(): BillingManager {
        return billingManager!!
    }

    /**
     * Queries SKU details only when the purchase sheet is still open. showRemoveAdsOffer leaves
     * the sheet in that state when billing was not ready yet.
     */
    override fun onBillingReady() {
        val llBottomPopup = findViewById<android.widget.LinearLayout>(R.id.llBottomPopup)
        if (llBottomPopup.visibility == android.view.View.VISIBLE) {
            val rlPopupWindow =
                findViewById<android.widget.RelativeLayout>(R.id.rlPopupWindow)
            if (rlPopupWindow.visibility == android.view.View.VISIBLE) {
                val findViewById =
                    findViewById<android.widget.LinearLayout>(R.id.llBottomPopup).findViewById<android.view.View>(
                        R.id.rl_subscription_view
                    )
                if (findViewById != null) {
                    queryRemoveAdsSku()
                }
            }
        }
    }

    /**
     * Reads the stored remove_ads record. A purchased or pending record hides the banner and the
     * remove-ads icon, and the update is logged whenever a record exists.
     */
    override fun onPurchasesRestored(purchases: List<Purchase>) {
        val subscription = SubscriptionDao.getSubscription("remove_ads")
        if (subscription != null) {
            if (subscription.purchaseState == 2 ||
                subscription.purchaseState == 1
            ) {

                val adView = findViewById<com.google.android.gms.ads.AdView>(R.id.adView)
                adView.visibility = android.view.View.GONE

                val ivRemoveAds =
                    findViewById<android.widget.ImageView>(R.id.ivRemoveAds)
                ivRemoveAds.visibility = android.view.View.GONE
            }

            val bundle = buildPurchaseBundle(subscription)
            Analytics.logEvent("ON_PURCHASE_UPDATED", bundle)
        }
    }

    override fun onPurchaseConsumed(billingResult: BillingResult) {
        // The purchases are re-queried only when billingResult.responseCode is 0.
        if (billingResult != null && billingResult.responseCode == 0) {
            billingManager!!.queryPurchases()
        }
    }

    /**
     * Fetches in-app SKU details for SubscriptionSkus.subscriptionSkus and handles the result on
     * the main thread, because it updates views. An OK response with no entries always closes
     * popups with an error toast, while a failed response does so only if the sheet is still open.
     */
    private fun queryRemoveAdsSku() {
        getBillingManager().querySkuDetails(
            "inapp",
            SubscriptionSkus.subscriptionSkus,
            SkuDetailsResponseListener { billingResult, skuDetailsList ->
                ThreadPools.mainThreadExecutor.execute(object : Runnable {
                    override fun run() {
                        val llBottomPopupView =
                            findViewById<android.widget.LinearLayout>(R.id.llBottomPopup)
                        if (billingResult.responseCode == 0) {
                            if (skuDetailsList != null && skuDetailsList.size > 0) {
                                // When no entry has the sku remove_ads, removeAdsSkuDetails keeps
                                // its earlier value.
                                for (skuDetails in skuDetailsList) {
                                    // Keeps the entry whose sku equals "remove_ads". If several
                                    // match, the last one wins.
                                    if (skuDetails.sku == "remove_ads") {
                                        removeAdsSkuDetails = skuDetails
                                    }
                                }

                                // The sheet may have been closed while the query ran, so binding
                                // happens only if the bottom popup and the overlay are both still
                                // visible.
                                if (llBottomPopupView.visibility == android.view.View.VISIBLE) {
                                    val rlPopupWindow =
                                        findViewById<android.widget.RelativeLayout>(R.id.rlPopupWindow)
                                    if (rlPopupWindow.visibility == android.view.View.VISIBLE) {
                                        bindSubscriptionDetails()
                                    }
                                }
                            } else {
                                // Closes the sheet, since there are no details to show.
                                llBottomPopupView.removeAllViews()
                                hidePopups()
                                android.widget.Toast.makeText(
                                    this@DashboardActivity,
                                    resources.getString(R.string.purchase_error),
                                    android.widget.Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        } else if (llBottomPopupView.visibility == android.view.View.VISIBLE) {
                            val rlPopupWindow =
                                findViewById<android.widget.RelativeLayout>(R.id.rlPopupWindow)
                            if (rlPopupWindow.visibility == android.view.View.VISIBLE) {
                                llBottomPopupView.removeAllViews()
                                hidePopups()
                                android.widget.Toast.makeText(
                                    this@DashboardActivity,
                                    resources.getString(R.string.purchase_error),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                })
            }
        )
    }

    /**
     * Fills the sheet's title, description and price from removeAdsSkuDetails, then swaps the
     * loader for the details. It does nothing once the sheet is gone, but when the sheet is
     * present removeAdsSkuDetails must be set, or the !! throws.
     */
    private fun bindSubscriptionDetails() {
        val llBottomPopup = findViewById<android.widget.LinearLayout>(R.id.llBottomPopup)
        val subscriptionView =
            llBottomPopup.findViewById<android.view.View>(R.id.rl_subscription_view)
        if (subscriptionView != null) {
            llBottomPopup.findViewById<android.widget.TextView>(R.id.tv_title).text =
                resources.getString(R.string.align_it_pro)
            val sku = removeAdsSkuDetails
            llBottomPopup.findViewById<android.widget.TextView>(R.id.tv_description).text =
                sku!!.description
            llBottomPopup.findViewById<android.widget.TextView>(R.id.tv_price).text =
                sku.price
            llBottomPopup.findViewById<android.view.View>(R.id.pb_purchase).visibility =
                android.view.View.GONE
            llBottomPopup.findViewById<android.view.View>(R.id.cl_subscription).visibility =
                android.view.View.VISIBLE
        }
    }

    /**
     * Builds the analytics payload for purchase events. purchaseState 1 maps to PURCHASED, 2 to
     * PENDING, and any other value, such as 0, to UNSPECIFIED_STATE; the e-mail is added only for
     * a signed-in user.
     */
    private fun buildPurchaseBundle(subscription: Subscription): android.os.Bundle {
        val bundle = android.os.Bundle()
        bundle.putString("order", subscription.orderId)
        val user = SelriVioSDK.getInstance().user
        if (user != null) {
            bundle.putString("email_id", user.emailId)
        }
        bundle.putString(
            "purchase_state", when (subscription.purchaseState) {
                1 -> "PURCHASED"
                2 -> "PENDING"
                else -> "UNSPECIFIED_STATE"
            }
        )
        bundle.putString("is_acknowledged", if (subscription.isAcknowledged) "YES" else "NO")
        return bundle
    }

    /**
     * The sheet is shown before any billing check, so with no billing manager it stays on its
     * loader until closed.
     */
    private fun showRemoveAdsOffer() {
        showSubscriptionPopup()
        val billingManager = this.billingManager ?: return

        // A setup code at or below UNSET_VALUE means setup has not finished, and onBillingReady
        // fills the sheet later. Any other code binds cached details at once or fetches them.
        if (billingManager.setupResponseCode <= BillingManager.UNSET_VALUE) {
            // not ready to purchase - wait for billing ready
        } else {
            if (removeAdsSkuDetails != null)
                bindSubscriptionDetails()
            else
                queryRemoveAdsSku()
        }
    }
}
