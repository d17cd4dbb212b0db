/*
 * Sets up process-wide state once when the app process starts. It publishes the application
 * context through instance and starts mobile ads and the database. It then hands the SDK a
 * callback object: the SDK asks that object for theme, icons, share text and whether ads may show,
 * and tells it about sign-in, sign-out, exceptions and notification deep links. After the SDK is
 * up, onCreate clears expired rooms, sets up remote config, updates a consecutive-day play streak
 * kept in PrefDao, and loads sounds.
 */
package com.selrivio.mancala

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.TaskStackBuilder
import androidx.multidex.MultiDex
import com.selrivio.mancala.database.DatabaseHelper
import com.selrivio.mancala.database.dao.PrefDao
import com.selrivio.mancala.dao.SubscriptionDao
import com.selrivio.mancala.helpers.AppHelper
import com.selrivio.mancala.helpers.CalendarUtils
import com.selrivio.mancala.helpers.SoundManager
import com.selrivio.mancala.model.Deeplink
import com.selrivio.mancala.util.CrashLogger
import com.selrivio.mancala.util.FontUtils
import com.selrivio.mancala.analytics.Analytics
import com.selrivio.mancala.remoteconfig.RemoteConfigHelper
import com.selrivio.mancala.view.activity.DashboardActivity
import com.selrivio.sdk.SelriVioSDK
import com.selrivio.sdk.callback.ClientCallback
import com.selrivio.sdk.entity.Client
import com.selrivio.sdk.entity.PushNotification
import com.selrivio.sdk.entity.SDKTheme
import com.google.android.gms.ads.MobileAds
import java.util.Calendar

class SelriVioApplication : Application() {

    companion object {
        /**
         * Application context for code without one; being lateinit, reading it before onCreate
         * assigns it throws UninitializedPropertyAccessException, and only this class can assign
         * it.
         */
        lateinit var instance: Context
            private set
    }

    /**
     * Runs before onCreate, so multidex is installed before any onCreate code loads classes.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, because the SDK callbacks and the PrefDao calls below read instance.
        instance = applicationContext

        // The listener passed here ignores the completion status, so nothing below waits for ad
        // initialization to finish.
        MobileAds.initialize(this, AdInitListener)
        DatabaseHelper.ensureInitialized()
        MultiDex.install(this)


        // The callback methods below run later, whenever the SDK calls them, so they rely on
        // instance and resources being set up by then.
        SelriVioSDK.initSDK(
            resources.getString(R.string.web_client_id),
            resources.getString(R.string.banner_ad_unit_id),
            object : ClientCallback {
                override fun debugMode(): Boolean = false

                override fun onSignOut() {
                    AppHelper.restartApp(SelriVioApplication.instance)
                }

                override fun onSignInSuccess() {
                    // A null or empty email is not sent to analytics; the leaderboard call below
                    // runs either way.
                    if (!SelriVioSDK.getInstance().user.emailId.isNullOrEmpty()) {
                        Analytics.setUserEmail(
                            SelriVioSDK.getInstance().user.emailId
                        )
                    }
                    SelriVioSDK.getInstance().leaderboardClient(applicationContext)
                        .checkForLeaderboardUpSyncDownSync()
                }

                override fun logException(message: String?, exception: Exception?) {
                    // Only calls with both a message and an exception are logged; if either is
                    // null the call is dropped.
                    if (message != null && exception != null) {
                        CrashLogger.logException(message, exception)
                    }
                }
                override fun parseDeeplink(
                    pushNotification: PushNotification,
                    bundle: Bundle
                ): TaskStackBuilder {
                    val path = pushNotification.path
                    var stackBuilder = Deeplink.parseDeeplink(
                        this@SelriVioApplication,
                        path,
                        bundle,
                        pushNotification.getNotificationId()
                    )
                    // When Deeplink cannot map the path, the notification opens the dashboard
                    // instead; NEW_TASK lets it start outside any activity and CLEAR_TOP removes
                    // activities above an existing dashboard.
                    if (null == stackBuilder) {
                        stackBuilder = TaskStackBuilder.create(this@SelriVioApplication)
                        val intent = Intent(this@SelriVioApplication, DashboardActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        stackBuilder.addNextIntent(intent)
                    }
                    return stackBuilder
                }

                // Every path gets the launcher icon, for the large icon and the small one alike.
                override fun notificationIconId(path: String): Int = R.mipmap.ic_launcher

                override fun notificationSmallIconId(path: String): Int =
                    R.mipmap.ic_launcher

                override fun appShareText(): String =
                    resources.getString(R.string.share_text)

                override fun sdkTheme(): SDKTheme = SDKTheme.Builder()
                    .bg(R.drawable.board_bg)
                    .primaryColor(R.color.transparent)
                    .popupBG(R.drawable.sdk_popup_bg)
                    .cardBorderColor(R.color.light_white)
                    .primaryTextColor(R.color.white)
                    .typeface(FontUtils.createBoldTypeface(applicationContext))
                    .btnBG(R.drawable.btn_red_large)
                    .btnGreyBG(R.drawable.btn_white)
                    .closeBG(R.drawable.btn_close)
                    .popupFG(R.drawable.iv_popup_front)
                    .secondaryPopupBG(R.drawable.sdk_popup_secondary_bg)
                    .cardPopupBG(R.drawable.sdk_card_popup_bg)
                    .secondaryCardPopupBG(R.drawable.sdk_card_popup_secondary_bg)
                    .cardPopupFG(R.drawable.sdk_card_popup_fg)
                    .secondaryTextColor(R.color.white)
                    .btnTextColor(R.color.white)
                    .tabColor(R.color.wooden_color)
                    .tabTextColor(R.color.transparent)
                    .build()

                override fun gameVariantImage(gameVariant: Int): Int = 0

                // Evaluated on each call, so ads are allowed until a purchase record named
                // remove_ads exists.
                override fun canShowAds(): Boolean =
                    !SubscriptionDao.hasPurchaseRecord("remove_ads")

                override fun gameVariantTitle(gameVariant: Int): String = ""
            },
            this,
            Client.MANCALA
        )
        // Rooms saved by an earlier run are stale once the app starts again.
        SelriVioSDK.getInstance().deleteExpiredRooms()


        RemoteConfigHelper.setupRemoteConfig()

        // A stored 0 is treated as no play date ever saved, which starts the streak at 1 with
        // today's time.
        val prevDate = PrefDao.getLong(instance, "PREF_USER_LAST_PLAY_DATE")
        if (prevDate == 0L) {
            val lastPlayDateCalendar = Calendar.getInstance()
            PrefDao.putLong(
                instance,
                "PREF_USER_LAST_PLAY_DATE",
                lastPlayDateCalendar.timeInMillis
            )
            PrefDao.putInt(instance, "PREF_USER_PLAY_DAYS_COUNT", 1)
        } else {
            val lastPlayDateCalendar = Calendar.getInstance()
            lastPlayDateCalendar.timeInMillis = prevDate
            val todayCalendar = Calendar.getInstance()
            // A missing count reads as 0, so a next-day launch then stores 1.
            var daysPlayed = PrefDao.getInt(instance, "PREF_USER_PLAY_DAYS_COUNT", 0)
            val daysBetween =
                CalendarUtils.daysBetween(lastPlayDateCalendar, todayCalendar)
            // A gap of 0 days or a negative gap changes nothing, so the stored date stays at the
            // launch that last moved the streak. Example: last play yesterday with a count of 3
            // gives 1 day and a count of 4, while a 3-day gap resets it to 1.
            if (daysBetween >= 1) {
                // consecutive days extend the streak, a gap resets it
                if (daysBetween == 1L) {
                    ++daysPlayed
                } else {
                    daysPlayed = 1
                }
                PrefDao.putInt(instance, "PREF_USER_PLAY_DAYS_COUNT", daysPlayed)
                val refCalendar = Calendar.getInstance()
                // The date only moves once the gap is at least a day, so later launches today
                // compare against this moment.
                PrefDao.putLong(instance, "PREF_USER_LAST_PLAY_DATE", refCalendar.timeInMillis)
            }
        }

        SoundManager.loadSounds()
    }

}
