/*
 * Exercises BoardLayout on a full starting board: stepping from hole to hole, landing on a store,
 * opposite holes and the capture hint. It then moves stones into the stores by hand and checks the
 * result computed after each step.
 */
package com.selrivio.mancala.board

import com.selrivio.mancala.model.Player.PLAYER_ONE
import com.selrivio.mancala.model.Player.PLAYER_TWO
import com.selrivio.mancala.model.game.GameResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BoardLayoutTest {

    @Test
    fun holeRulesAndCaptureHint() {
        val board = attachedBoardLayout()
        val hole4 = board.getHole(PLAYER_ONE, 4)

        // 5 drops from hole 4: 5, own store, then opponent holes 0, 1, 2.
        assertSame(board.getHole(PLAYER_TWO, 2), board.getHoleAfter(hole4, 5))
        // A count whose last drop falls in a store gives null: 2 drops from hole 4 are hole 5 and
        // then the own store.
        assertNull(board.getHoleAfter(hole4, 2))
        assertTrue(board.landsOnMancala(board.getHole(PLAYER_ONE, 3), 10))
        assertFalse(board.landsOnMancala(board.getHole(PLAYER_ONE, 3), 3))
        // Here hole 0 of player one faces hole 5 of player two.
        assertSame(board.getHole(PLAYER_TWO, 5), board.getOppositeHole(board.getHole(PLAYER_ONE, 0)))

        // On the full starting board no capture is found.
        assertNull(board.findCapture(PLAYER_ONE))
        board.getHole(PLAYER_ONE, 5).removeAllStones()
        // After hole 5 is emptied, hole 1's 4 stones fall on holes 2 to 5, the last in empty hole
        // 5 facing player two's hole 0. The pair holds the hole to play and the hole taken.
        val capture = board.findCapture(PLAYER_ONE)!!
        assertSame(board.getHole(PLAYER_ONE, 1), capture.first)
        assertSame(board.getHole(PLAYER_TWO, 0), capture.second)
    }

    @Test
    fun resultOnceASideIsEmpty() {
        val board = attachedBoardLayout()
        assertFalse(board.isSideEmpty(PLAYER_ONE))
        assertEquals(GameResult.IN_PROCESS, board.computeResult())

        // Player one's 24 stones go to the first store.
        for (i in 0 until board.holeCount) {
            board.getHole(PLAYER_ONE, i).removeAllStones().forEach { board.getMancala(PLAYER_ONE).addStone(it) }
        }
        assertTrue(board.isSideEmpty(PLAYER_ONE))
        // The result counts only the stores: player two's 24 stones still on the board are left
        // out, so 24 to 0 is a win for player one.
        assertEquals(GameResult.PLAYER_ONE_WIN, board.computeResult())

        for (i in 0 until board.holeCount) {
            board.getHole(PLAYER_TWO, i).removeAllStones().forEach { board.getMancala(PLAYER_TWO).addStone(it) }
        }
        // 24 to 24 in the stores is a draw.
        assertEquals(GameResult.DRAW, board.computeResult())
        board.getMancala(PLAYER_TWO).addStone(board.getMancala(PLAYER_ONE).stones.removeLast())
        // Moving one stone from the first store to the second gives 23 to 25.
        assertEquals(GameResult.PLAYER_TWO_WIN, board.computeResult())

        // A result set from outside, such as a lost connection, is returned as it stands instead
        // of being worked out from the stores.
        board.gameResult = GameResult.CONNECTION_LOST
        assertEquals(GameResult.CONNECTION_LOST, board.computeResult())
    }
}
