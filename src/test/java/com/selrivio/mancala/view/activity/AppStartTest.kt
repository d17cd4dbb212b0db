/*
 * Starts the app as Robolectric does from the manifest and follows it through the splash screen to
 * the dashboard. It checks what the application's start leaves set up, the splash bar's progress
 * over simulated time, and the dashboard's first-launch How to Play.
 */
package com.selrivio.mancala.view.activity

import android.os.Looper
import com.selrivio.mancala.R
import com.selrivio.mancala.SelriVioApplication
import com.selrivio.mancala.database.DatabaseHelper
import com.selrivio.mancala.database.dao.PrefDao
import com.selrivio.mancala.remoteconfig.RemoteConfigHelper
import com.selrivio.mancala.view.utils.TextProgressBar
import com.selrivio.sdk.SelriVioSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job 1: the manifest's application sets the app up, the splash fills its bar, the dashboard follows. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartsThroughSplashIntoDashboard() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is SelriVioApplication)
        assertSame(app, SelriVioApplication.instance)
        assertNotNull(DatabaseHelper.getInstance())
        assertSame(app, SelriVioSDK.getInstance().appContext)
        // The remote config already answers with this value right after the application's start.
        assertEquals(2000, RemoteConfigHelper.getInt("rate_popup_online_points"))
        // The play-day count is 1 after the first start.
        assertEquals(1, PrefDao.getInt(app, "PREF_USER_PLAY_DAYS_COUNT", 0))

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val bar = splash.findViewById<TextProgressBar>(R.id.player_progress_bar)
        // Only simulated time passes here: at 1000 ms the bar is near half, which fits a fill over
        // about 2000 ms, and no screen has been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue("bar at ${bar.progress}", bar.progress in 45..55)
        assertNull(shadowOf(splash).nextStartedActivity)

        // At 2100 ms in total the bar is full, the splash is finishing and the dashboard intent is
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals(100, bar.progress)
        assertTrue(splash.isFinishing)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(DashboardActivity::class.java.name, next.component!!.className)

        // The dashboard opens; on the very first launch it puts How to Play on top.
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, next).setup().get()
        assertTrue(dashboard.findViewById<android.view.View>(R.id.llSinglePlayer).isShown)
        assertEquals(HowToPlayActivity::class.java.name, shadowOf(dashboard).nextStartedActivity.component!!.className)
        // Opening the dashboard clears the first-launch flag, so later dashboards do not open How
        // to Play by themselves.
        assertEquals(false, PrefDao.getBooleanOrDefault(app, "PREF_IS_FIRST_APP_LAUNCH", true))
    }
}
