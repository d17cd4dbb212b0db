package com.selrivio.mancala.ai

import com.selrivio.mancala.board.attachedBoardLayout
import com.selrivio.mancala.model.Player
import com.selrivio.mancala.model.Player.PLAYER_ONE
import com.selrivio.mancala.model.Player.PLAYER_TWO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiMoveChooserTest {

    private fun Board.setRow(player: Player, vararg stones: Int) =
        stones.forEachIndexed { i, n -> getPit(player, i).stones = n }

    @Test
    fun choosesALegalMoveAndTakesAnExtraTurnOrACapture() {
        val opening = attachedBoardLayout().createSnapshot()
        assertEquals(4, opening.getPit(PLAYER_TWO, 5).stones)

        // Only pit 1 holds stones: every difficulty must play it.
        val sparse = opening.copy()
        sparse.setRow(PLAYER_TWO, 0, 2, 0, 0, 0, 0)
        for (difficulty in 1..3) {
            assertEquals(1, AiMoveChooser(difficulty, PLAYER_TWO).chooseMove(sparse))
        }

        // Pit 2 with 4 stones ends in the store: the minimax levels take the extra turn.
        assertEquals(2, AiMoveChooser(2, PLAYER_TWO).chooseMove(opening))
        assertEquals(2, AiMoveChooser(3, PLAYER_TWO).chooseMove(opening))

        // Pit 0's single stone lands in empty pit 1 opposite 5 stones: hard takes the capture.
        val capture = opening.copy()
        capture.setRow(PLAYER_ONE, 5, 5, 5, 5, 5, 5)
        capture.setRow(PLAYER_TWO, 1, 0, 5, 5, 5, 5)
        assertEquals(0, AiMoveChooser(3, PLAYER_TWO).chooseMove(capture))
    }

    @Test
    fun simulateMoveSowsSkipsTheOpponentStoreAndCaptures() {
        val opening = attachedBoardLayout().createSnapshot()

        val extraTurn = opening.simulateMove(PLAYER_ONE, 2)
        assertTrue(extraTurn.hasExtraTurn)
        assertEquals(1, extraTurn.getStore(PLAYER_ONE).value)
        assertEquals(4, opening.getPit(PLAYER_ONE, 2).stones)

        // 8 stones from pit 5: store, the 6 opponent pits, then past the opponent store to pit 0.
        val lap = opening.copy()
        lap.getPit(PLAYER_ONE, 5).stones = 8
        val afterLap = lap.simulateMove(PLAYER_ONE, 5)
        assertEquals(0, afterLap.getStore(PLAYER_TWO).value)
        assertEquals(5, afterLap.getPit(PLAYER_ONE, 0).stones)
        assertFalse(afterLap.hasExtraTurn)

        // 1 stone from pit 0 into empty pit 1: it and the 4 opposite stones go to the store.
        val before = opening.copy()
        before.getPit(PLAYER_ONE, 0).stones = 1
        before.getPit(PLAYER_ONE, 1).stones = 0
        val captured = before.simulateMove(PLAYER_ONE, 0)
        assertTrue(captured.hasCapture)
        assertFalse(before.hasCapture)
        assertEquals(5, captured.getStore(PLAYER_ONE).value)
        assertEquals(0, captured.getPit(PLAYER_TWO, 4).stones)
        assertFalse(opening.simulateMove(PLAYER_ONE, 0).hasCapture)
    }
}
