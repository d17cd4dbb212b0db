/*
 * Seeds stored level scores, opens the difficulty screen and checks that it shows the stored
 * counts per level, that a tap moves the selection mark and stores the chosen level, that Start
 * opens the single-player game, and that a later screen shows the stored level again.
 */
package com.selrivio.mancala.view

import android.view.View
import android.widget.TextView
import com.selrivio.mancala.R
import com.selrivio.mancala.cache.CacheCleaner
import com.selrivio.mancala.dao.SinglePlayerDao
import com.selrivio.mancala.view.activity.DifficultySelectionActivity
import com.selrivio.mancala.view.activity.SinglePlayerGamePlayActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DifficultySelectionScreenTest {

    @Test
    fun pickLevelSeeStatsAndStart() {
        // The score is filled and saved with insertLevelScore before the screen is built, so the
        // screen reads these counts when it is created.
        val score = SinglePlayerDao.getLevelScore(-1)
        score.setWinCount(2, 5); score.setDrawCount(2, 1); score.setLoseCount(3, 4)
        SinglePlayerDao.insertLevelScore(null, score)

        val screen = Robolectric.buildActivity(DifficultySelectionActivity::class.java).setup().get()
        // default level is easy
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ivEasySelected).visibility)
        // Counts set for level 2 show in the medium row and those for level 3 in the hard row; the
        // easy row shows 0 because nothing was set for it.
        assertEquals("5", screen.findViewById<TextView>(R.id.tvMediumWinCount).text.toString())
        assertEquals("1", screen.findViewById<TextView>(R.id.tvMediumDrawCount).text.toString())
        assertEquals("4", screen.findViewById<TextView>(R.id.tvHardLoseCount).text.toString())
        assertEquals("0", screen.findViewById<TextView>(R.id.tvEasyWinCount).text.toString())

        screen.findViewById<View>(R.id.clHard).performClick()
        // The level is read back from storage with the screen as context, so the tap itself must
        // have stored 3 for the hard row.
        assertEquals(3, CacheCleaner.getSinglePlayerDifficulty(screen))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.ivHardSelected).visibility)
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.ivEasySelected).visibility)

        screen.findViewById<View>(R.id.btnStart).performClick()
        assertEquals(SinglePlayerGamePlayActivity::class.java.name,
            shadowOf(screen).nextStartedActivity.component!!.className)

        // the stored level is shown again when the screen is opened later
        val again = Robolectric.buildActivity(DifficultySelectionActivity::class.java).setup().get()
        // A new screen marks hard without any tap, so the selection comes from what the earlier
        // tap stored.
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.ivHardSelected).visibility)
    }
}
