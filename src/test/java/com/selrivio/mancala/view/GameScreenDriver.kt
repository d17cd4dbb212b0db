package com.selrivio.mancala.view

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.selrivio.mancala.R
import com.selrivio.mancala.model.Hole
import com.selrivio.mancala.model.Player
import com.selrivio.mancala.view.activity.BaseGamePlayActivity
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Drives a game screen the way a player does: taps on the board, waits on the main looper's clock. */
object GameScreenDriver {
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the clock run in 50 ms steps (and the AI's worker thread finish) until [done] holds. */
    fun waitUntil(maxMs: Long = 20_000, done: () -> Boolean): Boolean {
        var waited = 0L
        while (!done() && waited < maxMs) {
            Thread.sleep(1)
            advance(50)
            waited += 50
        }
        return done()
    }

    fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    fun tapHole(game: BaseGamePlayActivity, hole: Hole) {
        val centre = hole.holeCenterPoint()
        tap(game.boardView, centre.x, centre.y)
    }

    fun popupShown(game: BaseGamePlayActivity) = game.findViewById<View>(R.id.popupContentView).visibility == View.VISIBLE

    fun resultText(game: BaseGamePlayActivity): String? =
        if (popupShown(game)) game.findViewById<TextView>(R.id.tvResultText)?.text?.toString() else null

    /** The player's turn: input on, no popup over the board. */
    fun canMove(game: BaseGamePlayActivity, player: Player) =
        !popupShown(game) && game.inputEnabled && game.currentPlayer == player

    fun firstFilledHole(game: BaseGamePlayActivity, player: Player): Hole =
        (0 until 6).map { game.board.getHole(player, it) }.first { !it.isEmpty() }

    fun stones(game: BaseGamePlayActivity, player: Player, position: Int) = game.board.getHole(player, position).stones.size
    fun store(game: BaseGamePlayActivity, player: Player) = game.board.getMancala(player).stones.size

    /** Sets up a position before the move: moves [count] stones from one hole to another hole or to a store. */
    fun moveStones(from: Hole, count: Int, toHole: Hole? = null, toStore: com.selrivio.mancala.model.Mancala? = null) {
        repeat(count) {
            val stone = from.removeStone()
            toHole?.addStone(stone) ?: toStore!!.addStone(stone)
        }
    }
}
