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
    fun nearTheEndTheMinimaxLevelsPickTheMoveThatScoresBest() {
        fun endgame(one: List<Int>, two: List<Int>, storeOne: Int, storeTwo: Int) =
            attachedBoardLayout().createSnapshot().apply {
                setRow(PLAYER_ONE, *one.toIntArray()); setRow(PLAYER_TWO, *two.toIntArray())
                getStore(PLAYER_ONE).value = storeOne; getStore(PLAYER_TWO).value = storeTwo
            }
        // Pit 5 and the capture on its free turn end the game: each pit still gets its own value.
        val gameEndingMove = endgame(listOf(1, 0, 1, 1, 1, 2), listOf(0, 0, 0, 0, 1, 1), 19, 21)
        // Where every reply is valued below 0, the best of them counts, not 0.
        val onlyBadReplies = endgame(listOf(2, 0, 1, 1, 0, 0), listOf(1, 2, 0, 0, 1, 0), 21, 19)
        for (difficulty in 2..3) {
            assertEquals(5, AiMoveChooser(difficulty, PLAYER_TWO).chooseMove(gameEndingMove))
            assertEquals(1, AiMoveChooser(difficulty, PLAYER_TWO).chooseMove(onlyBadReplies))
        }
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

        // The last stone of player one's row goes to the store: the game ends with the other row
        // still full, and each side banks what is left on its own row.
        val lastStone = opening.copy()
        lastStone.setRow(PLAYER_ONE, 0, 0, 0, 0, 0, 1)
        val ended = lastStone.simulateMove(PLAYER_ONE, 5)
        assertTrue(ended.isGameOver)
        assertEquals(listOf(1, 24), listOf(ended.getStore(PLAYER_ONE).value, ended.getStore(PLAYER_TWO).value))
    }
}
