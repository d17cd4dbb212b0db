/*
 * Drives single-player games against the AI through the game screen. A helper forces the toss to
 * the player by setting currentPlayer between create and start, so tests can tap first. Tests
 * rearrange stones with moveStones before the first tap to reach one rule each: sowing pace and
 * the free turn, the skipped opponent store and capture, an empty row ending the game, and restart
 * or back recording a loss. Results are checked on screen and in the level scores read through
 * SinglePlayerDao.
 */
package com.selrivio.mancala.view

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.selrivio.mancala.R
import com.selrivio.mancala.dao.SinglePlayerDao
import com.selrivio.mancala.model.Player.PLAYER_ONE
import com.selrivio.mancala.model.Player.PLAYER_TWO
import com.selrivio.mancala.view.GameScreenDriver.advance
import com.selrivio.mancala.view.GameScreenDriver.canMove
import com.selrivio.mancala.view.GameScreenDriver.firstFilledHole
import com.selrivio.mancala.view.GameScreenDriver.moveStones
import com.selrivio.mancala.view.GameScreenDriver.resultText
import com.selrivio.mancala.view.GameScreenDriver.stones
import com.selrivio.mancala.view.GameScreenDriver.store
import com.selrivio.mancala.view.GameScreenDriver.tapHole
import com.selrivio.mancala.view.GameScreenDriver.waitUntil
import com.selrivio.mancala.view.activity.DifficultySelectionActivity
import com.selrivio.mancala.view.activity.SinglePlayerGamePlayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SinglePlayerGameScreenTest {

    /** Opens the game with the toss won by the player (the toss itself is random) and closes the toss popup. */
    private fun gameWonToss(): SinglePlayerGamePlayActivity {
        shadowOf(Looper.getMainLooper()).idle() // lets an earlier game's animations end first
        // Only create runs here, so start, resume and visible then run with the player already on
        // turn, and the toss text reads won_toss.
        val controller = Robolectric.buildActivity(SinglePlayerGamePlayActivity::class.java).create()
        controller.get().currentPlayer = PLAYER_ONE
        val game = controller.start().resume().visible().get()
        assertEquals(game.getString(R.string.won_toss), game.findViewById<TextView>(R.id.tossText).text.toString())
        game.findViewById<View>(R.id.ivTossClose).performClick()
        // Input must be on and no popup may cover the board, or the test's first tapHole would be
        // ignored.
        assertTrue(canMove(game, PLAYER_ONE))
        return game
    }

    /**
     * Gives a one-line picture of the board, each row's six holes and then its store, for example
     * "[4, 4, 4, 4, 4, 4]0, [4, 4, 4, 4, 4, 4]0". It is used in the failure message and to tell
     * whether the AI has moved.
     */
    private fun board(game: SinglePlayerGamePlayActivity) =
        listOf(PLAYER_ONE, PLAYER_TWO).joinToString { p -> (0 until 6).map { stones(game, p, it) }.toString() + store(game, p) }

    @Test
    fun wholeGameAgainstTheAiFromTheDifficultyScreen() {
        val levels = Robolectric.buildActivity(DifficultySelectionActivity::class.java).setup().get()
        // Medium is picked, and the result is then read back under level 2.
        levels.findViewById<View>(R.id.clMedium).performClick()
        levels.findViewById<View>(R.id.btnStart).performClick()
        val game = Robolectric.buildActivity(SinglePlayerGamePlayActivity::class.java,
            shadowOf(levels).nextStartedActivity).setup().get()

        val toss = game.findViewById<TextView>(R.id.tossText).text.toString()
        // The toss is random on this path, so the expected text is chosen from whoever ended up on
        // turn.
        assertEquals(game.getString(if (game.currentPlayer == PLAYER_ONE) R.string.won_toss else R.string.lost_toss), toss)
        advance(3000) // the toss popup closes by itself

        var myMoves = 0
        val over = waitUntil(900_000) {
            // Only the player's row is tapped; the AI's turns run by themselves while waitUntil
            // advances the clock.
            if (canMove(game, PLAYER_ONE)) { tapHole(game, firstFilledHole(game, PLAYER_ONE)); myMoves++ }
            resultText(game) != null
        }
        assertTrue("game did not end: ${board(game)}", over)
        assertTrue(myMoves > 0)
        assertTrue((0 until 6).all { stones(game, PLAYER_ONE, it) == 0 && stones(game, PLAYER_TWO, it) == 0 })
        assertEquals(48, store(game, PLAYER_ONE) + store(game, PLAYER_TWO))

        val mine = store(game, PLAYER_ONE); val ai = store(game, PLAYER_TWO)
        val expected = if (mine > ai) R.string.you_won else if (mine < ai) R.string.you_lost else R.string.draw_match
        assertEquals(game.getString(expected), resultText(game))
        assertEquals("$mine - $ai", game.findViewById<TextView>(R.id.tvPlayerStones).text.toString())

        val score = SinglePlayerDao.getLevelScore(-1)
        // Exactly one of win, draw or lose for level 2 goes up by one; 30 against 18 expects [1,
        // 0, 0].
        assertEquals(listOf(if (mine > ai) 1 else 0, if (mine == ai) 1 else 0, if (mine < ai) 1 else 0),
            listOf(score.getWinCount(2), score.getDrawCount(2), score.getLoseCount(2)))
        val shown = Robolectric.buildActivity(DifficultySelectionActivity::class.java).setup().get()
        assertEquals(score.getWinCount(2).toString(), shown.findViewById<TextView>(R.id.tvMediumWinCount).text.toString())
        assertEquals(score.getLoseCount(2).toString(), shown.findViewById<TextView>(R.id.tvMediumLoseCount).text.toString())
        assertEquals(score.getDrawCount(2).toString(), shown.findViewById<TextView>(R.id.tvMediumDrawCount).text.toString())
    }

    @Test
    fun stonesAreSownOneByOneAndALastStoneInTheStoreGivesAFreeTurn() {
        val game = gameWonToss()
        val shown = mutableListOf<String>()
        val times = mutableListOf<Long>()
        // A watcher on each text view records every value shown and the uptime at which it was
        // shown, so both the order and the pace of sowing are checked.
        for ((label, id) in listOf("2" to R.id.tvPlayerOneHole2Score, "3" to R.id.tvPlayerOneHole3Score,
                "4" to R.id.tvPlayerOneHole4Score, "5" to R.id.tvPlayerOneHole5Score, "store" to R.id.tvMancala1ScoreView))
            game.findViewById<TextView>(id).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) { shown += "$label:$s"; times += SystemClock.uptimeMillis() }
            })

        // Hole 2 holds 4 stones: one each into holes 3, 4 and 5, and the last into the player's
        // store.
        tapHole(game, game.board.getHole(PLAYER_ONE, 2))
        assertTrue(waitUntil { canMove(game, PLAYER_ONE) })
        assertEquals(listOf("2:0", "3:5", "4:5", "5:5", "store:1"), shown)
        // Five changes give four gaps. The first gap, from emptying hole 2 to the first drop, is
        // skipped, and each of the other three must be at least 400 ms.
        assertTrue(times.zipWithNext { a, b -> b - a }.drop(1).all { it >= 400 }) // one stone per 400 ms drop
        assertEquals(listOf(4, 4, 0, 5, 5, 5), (0 until 6).map { stones(game, PLAYER_ONE, it) })
        assertEquals(1, store(game, PLAYER_ONE))
        // The last stone landed in the player's own store, so the turn stays with the player.
        assertEquals(PLAYER_ONE, game.currentPlayer)
        assertEquals("Your Free Turn", game.findViewById<TextView>(R.id.tvPlayerMessage).text.toString())
    }

    @Test
    fun sowingSkipsTheOpponentsStoreLastStoneInAnEmptyOwnHoleCapturesThenTheAiReplies() {
        val game = gameWonToss()
        // After this, hole 0 is empty and hole 5 holds 8 stones.
        moveStones(game.board.getHole(PLAYER_ONE, 0), 4, toHole = game.board.getHole(PLAYER_ONE, 5))
        // 8 stones from hole 5: own store, the opponent's six holes, its store skipped, own empty hole 0
        tapHole(game, game.board.getHole(PLAYER_ONE, 5))
        assertTrue(waitUntil { game.currentPlayer == PLAYER_TWO })

        assertEquals(0, store(game, PLAYER_TWO))
        // Each opponent hole went from 4 to 5. Hole 5 then lost its 5 to the capture, because it
        // lies opposite the player's hole 0.
        assertEquals(listOf(5, 5, 5, 5, 5, 0), (0 until 6).map { stones(game, PLAYER_TWO, it) })
        assertEquals(0, stones(game, PLAYER_ONE, 0))
        // The store gets the 1 sown into it, plus the capturing stone and the 5 captured: 1 + 1 +
        // 5 = 7.
        assertEquals(1 + 1 + 5, store(game, PLAYER_ONE))
        assertEquals(48, 7 + (0 until 6).sumOf { stones(game, PLAYER_ONE, it) + stones(game, PLAYER_TWO, it) })

        val before = board(game)
        // Once the AI is on turn it plays by itself, so the board must differ whether the turn
        // came back or the game ended.
        assertTrue(waitUntil { canMove(game, PLAYER_ONE) || resultText(game) != null })
        assertNotEquals(before, board(game))
    }

    @Test
    fun anEmptiedRowEndsTheGameAndPlayAgainStartsANewOne() {
        val game = gameWonToss()
        // Holes 0 to 4 give 20 stones and hole 5 gives 3, leaving it 1; the store now holds 23.
        for (i in 0 until 5) moveStones(game.board.getHole(PLAYER_ONE, i), 4, toStore = game.board.getMancala(PLAYER_ONE))
        moveStones(game.board.getHole(PLAYER_ONE, 5), 3, toStore = game.board.getMancala(PLAYER_ONE))
        // This brings the player's store to 24 and leaves the opponent 3 + 5 × 4 = 23 stones in
        // its row.
        moveStones(game.board.getHole(PLAYER_TWO, 0), 1, toStore = game.board.getMancala(PLAYER_ONE))

        // The single stone lands in the store (25) and empties the player's row, which ends the
        // game.
        tapHole(game, game.board.getHole(PLAYER_ONE, 5))
        assertTrue(waitUntil { resultText(game) != null })
        // the opponent's stones left in its row went to its own store
        assertEquals(listOf(25, 23), listOf(store(game, PLAYER_ONE), store(game, PLAYER_TWO)))
        assertEquals(game.getString(R.string.you_won), resultText(game))
        // This game was opened without the difficulty screen, and its win and a rating of 1 are
        // recorded under level 1.
        assertEquals(1, SinglePlayerDao.getLevelScore(-1).getWinCount(1))
        assertEquals(1, SinglePlayerDao.getLevelScore(-1).getRating(1))

        game.findViewById<View>(R.id.tvPlayAgain).performClick()
        assertEquals(SinglePlayerGamePlayActivity::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)
        assertTrue(game.isFinishing)
    }

    @Test
    fun restartAndLeaveMidGameEachRecordALoss() {
        val restarted = gameWonToss()
        // Restart acts only after confirmation: it opens a popup, and only tvAction in that popup
        // records the loss and restarts.
        restarted.findViewById<View>(R.id.btnRestart).performClick()
        assertEquals(restarted.getString(R.string.message_restart), restarted.findViewById<TextView>(R.id.tvMessage).text.toString())
        restarted.findViewById<View>(R.id.tvAction).performClick()
        // The assertions assume that no level-1 loss was recorded before this test, so one
        // confirmed restart gives 1.
        assertEquals(1, SinglePlayerDao.getLevelScore(-1).getLoseCount(1))
        val next: Intent = shadowOf(restarted).nextStartedActivity
        assertEquals(SinglePlayerGamePlayActivity::class.java.name, next.component!!.className)
        assertTrue(restarted.isFinishing)

        val left = gameWonToss()
        // Back opens the same kind of popup with another message; confirming records a second loss
        // and finishes without starting a new screen.
        left.onBackPressed()
        assertEquals(left.getString(R.string.message_back_press), left.findViewById<TextView>(R.id.tvMessage).text.toString())
        left.findViewById<View>(R.id.tvAction).performClick()
        assertEquals(2, SinglePlayerDao.getLevelScore(-1).getLoseCount(1))
        assertNull(shadowOf(left).nextStartedActivity)
        assertTrue(left.isFinishing)

        // closing the popup instead keeps the game going, with nothing recorded
        val stayed = gameWonToss()
        stayed.findViewById<View>(R.id.btnRestart).performClick()
        stayed.findViewById<View>(R.id.ivClose).performClick()
        assertFalse(stayed.isFinishing)
        // The count staying at 2 shows that closing the popup records nothing.
        assertEquals(2, SinglePlayerDao.getLevelScore(-1).getLoseCount(1))
    }
}
