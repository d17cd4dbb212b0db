package com.selrivio.mancala

import com.selrivio.mancala.database.dao.PrefDao
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SelriVioApplicationTest {

    private val app = RuntimeEnvironment.getApplication() as SelriVioApplication

    /** Launches the app again with the last play date [daysAgo] days back and a streak of [count]. */
    private fun relaunch(daysAgo: Int, count: Int): Int {
        val lastPlay = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -daysAgo) }
        PrefDao.putLong(app, "PREF_USER_LAST_PLAY_DATE", lastPlay.timeInMillis)
        PrefDao.putInt(app, "PREF_USER_PLAY_DAYS_COUNT", count)
        app.onCreate()
        return PrefDao.getInt(app, "PREF_USER_PLAY_DAYS_COUNT", 0)
    }

    @Test
    fun dailyPlayStreakAtAppStart() {
        // The test runner has just started the app for the first time.
        assertEquals(1, PrefDao.getInt(app, "PREF_USER_PLAY_DAYS_COUNT", 0))
        assertEquals(4, relaunch(1, 3))
        assertEquals(1, relaunch(3, 3))
        assertEquals(3, relaunch(0, 3))
    }
}
