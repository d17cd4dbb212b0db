/*
 * Plays a whole two-player game by taps only. After the toss popup closes, on each 50 ms step the
 * row on turn taps its first non-empty hole, until the result popup appears. The stores and the
 * result text are then checked against each other.
 */
package com.selrivio.mancala.view

import android.view.View
import android.widget.TextView
import com.selrivio.mancala.R
import com.selrivio.mancala.model.Player.PLAYER_ONE
import com.selrivio.mancala.model.Player.PLAYER_TWO
import com.selrivio.mancala.view.GameScreenDriver.canMove
import com.selrivio.mancala.view.GameScreenDriver.firstFilledHole
import com.selrivio.mancala.view.GameScreenDriver.resultText
import com.selrivio.mancala.view.GameScreenDriver.stones
import com.selrivio.mancala.view.GameScreenDriver.store
import com.selrivio.mancala.view.GameScreenDriver.tapHole
import com.selrivio.mancala.view.GameScreenDriver.waitUntil
import com.selrivio.mancala.view.activity.MultiPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MultiPlayerGameScreenTest {

    @Test
    fun bothRowsTakeTurnsByTouchUntilTheResult() {
        val game = Robolectric.buildActivity(MultiPlayerActivity::class.java).setup().get()
        assertEquals(game.getString(R.string.player_one_won_toss), game.findViewById<TextView>(R.id.tossText).text.toString())
        game.findViewById<View>(R.id.ivTossClose).performClick()

        // a tap on the row of the player who is not on turn does nothing
        tapHole(game, game.board.getHole(PLAYER_TWO, 0))
        // Each hole starts with 4 stones, so an unchanged 4 shows that the tap on the row not on
        // turn was ignored.
        assertEquals(4, stones(game, PLAYER_TWO, 0))

        val moves = mutableMapOf(PLAYER_ONE to 0, PLAYER_TWO to 0)
        // The limit counts simulated main-looper time, not wall time: each step sleeps 1 ms for
        // real and advances the clock by 50 ms.
        val over = waitUntil(900_000) {
            for (p in listOf(PLAYER_ONE, PLAYER_TWO)) if (canMove(game, p)) {
                tapHole(game, firstFilledHole(game, p)); moves[p] = moves[p]!! + 1
            }
            resultText(game) != null
        }
        assertTrue(over)
        // Each side must have moved at least once, so both rows really took turns.
        assertTrue(moves[PLAYER_ONE]!! > 0 && moves[PLAYER_TWO]!! > 0)

        val one = store(game, PLAYER_ONE); val two = store(game, PLAYER_TWO)
        // No stone stays in the rows at the end, so the two stores together hold all 48.
        assertEquals(48, one + two)
        // The text follows the store counts: 25 against 23 expects player_one_won, and 24 against
        // 24 expects draw_match.
        val expected = if (one > two) R.string.player_one_won else if (one < two) R.string.player_two_won else R.string.draw_match
        assertEquals(game.getString(expected), resultText(game))
        assertEquals(View.GONE, game.findViewById<View>(R.id.llRating).visibility)
    }
}
