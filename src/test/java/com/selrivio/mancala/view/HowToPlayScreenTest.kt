/*
 * Checks both ways How to Play opens from the dashboard, by itself on first launch and from its
 * button, and that its exit control finishes it.
 */
package com.selrivio.mancala.view

import android.view.View
import com.selrivio.mancala.R
import com.selrivio.mancala.view.activity.DashboardActivity
import com.selrivio.mancala.view.activity.HowToPlayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HowToPlayScreenTest {

    @Test
    fun opensOnFirstLaunchAndFromTheDashboardAndItsExitReturns() {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // nextStartedActivity takes the intent off Robolectric's queue, so this read consumes the
        // one queued on first launch and the next read sees only the button's intent.
        assertEquals(HowToPlayActivity::class.java.name, shadowOf(dashboard).nextStartedActivity?.component?.className)

        dashboard.findViewById<View>(R.id.ivHowToPlay).performClick()
        val opened = shadowOf(dashboard).nextStartedActivity
        assertEquals(HowToPlayActivity::class.java.name, opened.component!!.className)

        val howToPlay = Robolectric.buildActivity(HowToPlayActivity::class.java, opened).setup().get()
        howToPlay.findViewById<View>(R.id.tv_exit).performClick()
        assertTrue(howToPlay.isFinishing)
    }
}
