package com.selrivio.mancala

import android.os.Looper
import com.selrivio.sdk.entity.LeaderboardType
import com.selrivio.sdk.firebase.fcm.FcmHelper
import com.selrivio.sdk.firebase.remotecofnig.SDKRemoteConfigHelper
import com.selrivio.sdk.utils.PrefDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the app start asks of the outside services (stubs/), read back where the app reads it. */
@RunWith(RobolectricTestRunner::class)
class OutsideServicesAtStartTest {

    @Test
    fun appStartGetsServerTimeTokenAndRemoteConfigDefaults() {
        // The test runner has just started the app; its listeners run on the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        val app = RuntimeEnvironment.getApplication()

        // server_time is written as ServerValue.TIMESTAMP and read back by a value listener.
        val serverTime = PrefDao.getLongValue(app, "pref_server_time")
        assertTrue("server time $serverTime", serverTime in System.currentTimeMillis() - 60_000..System.currentTimeMillis())

        // The messaging token comes from FirebaseInstanceId.
        assertTrue(FcmHelper.fcmToken(app).isNotEmpty())

        // The default "[2,1,3]" is read back (an empty value would give lifetime, monthly, weekly).
        assertEquals(
            listOf(LeaderboardType.MONTHLY_LEADERBOARD, LeaderboardType.LIFETIME_LEADERBOARD, LeaderboardType.WEEKLY_LEADERBOARD),
            SDKRemoteConfigHelper.leaderboardTabsOrder()
        )
    }
}
