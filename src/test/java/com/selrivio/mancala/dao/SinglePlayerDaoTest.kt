/*
 * Checks that per-level single player results survive a round trip through the database for each
 * of the three difficulties. It also checks that saving the same level again replaces its row and
 * that the chosen difficulty is kept through CacheCleaner.
 */
package com.selrivio.mancala.dao

import com.selrivio.mancala.cache.CacheCleaner
import com.selrivio.mancala.database.DatabaseHelper
import com.selrivio.mancala.model.game.UserLevelScore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SinglePlayerDaoTest {

    /** The database helper is a process-wide singleton: each test gets its own database. */
    @Before
    @After
    fun dropDatabase() = ReflectionHelpers.setStaticField(DatabaseHelper::class.java, "instance", null)

    @Test
    fun levelStatsAreKeptPerDifficulty() {
        val score = UserLevelScore()
        score.levelId = -1
        score.setUnlocked(1, true)
        score.setWinCount(1, 3)
        score.setWinCount(3, 1)
        score.setDrawCount(2, 2)
        score.setLoseCount(3, 4)
        assertTrue(SinglePlayerDao.insertLevelScore(null, score))

        val stored = SinglePlayerDao.getLevelScore(-1)
        assertTrue(stored.isUnlocked(1))
        assertFalse(stored.isUnlocked(2))
        // Counts come back for the difficulties they were set on; difficulties never set read 0.
        assertEquals(listOf(3, 0, 1), (1..3).map { stored.getWinCount(it) })
        assertEquals(listOf(0, 2, 0), (1..3).map { stored.getDrawCount(it) })
        assertEquals(listOf(0, 0, 4), (1..3).map { stored.getLoseCount(it) })
        // The total adds wins across the difficulties: 3 + 0 + 1 = 4.
        assertEquals(4, SinglePlayerDao.totalWinCount)

        // The same level is replaced, not added.
        stored.setWinCount(2, 5)
        SinglePlayerDao.insertLevelScore(null, stored)
        // After the replace, the level holds 3 + 5 + 1 = 9 wins; a second row added beside the
        // first would have given 4 + 9 = 13.
        assertEquals(9, SinglePlayerDao.totalWinCount)

        // A level never saved still reads back as an object, with difficulty 1 locked.
        assertFalse(SinglePlayerDao.getLevelScore(7).isUnlocked(1))
    }

    @Test
    fun chosenDifficultyIsRemembered() {
        val context = RuntimeEnvironment.getApplication()
        // Before any choice is stored, the difficulty reads 1.
        assertEquals(1, CacheCleaner.getSinglePlayerDifficulty(context))
        CacheCleaner.setSinglePlayerDifficulty(context, 3)
        assertEquals(3, CacheCleaner.getSinglePlayerDifficulty(context))
    }
}
