/*
 * Models a player's store: its rectangle, its counter rectangle, a random placement helper, and a
 * stone list whose size is written to tvMancalaScoreView on each add.
 */
package com.selrivio.mancala.model

import android.widget.TextView
import java.util.LinkedList
import java.util.Random

class Mancala(val startPoint: Point, val endPoint: Point, val counterStartPoint: Point, val counterEndPoint: Point) {

    var tvMancalaScoreView: TextView? = null
    var stones: LinkedList<Stone> = LinkedList()

    fun addStone(stone: Stone) {
        stones.add(stone)
        tvMancalaScoreView!!.text = stones.size.toString()
    }

    fun counterCenterPoint() : Point {
        return Point(
            counterStartPoint.x + (counterEndPoint.x - counterStartPoint.x) / 2,
            counterStartPoint.y + (counterEndPoint.y - counterStartPoint.y) / 2
        )
    }

    fun height() : Float {
        return endPoint.y - startPoint.y
    }

    /**
     * Both stone dimensions are a third of the width. Near the top or bottom, x is inset by a
     * quarter stone and limited to the width minus 1.5 stones; elsewhere x can be anywhere one
     * stone fits. Example: width 60 and height 200 give stones of 20 and a yPos below 180. yPos 5
     * gives x = start + 5 + nextInt(30), and yPos 100 gives start + nextInt(40).
     */
    fun randomPoint() : Point {
        val height = height().toInt()
        val width = width().toInt()
        val stoneHeight = width / 3
        val stoneWidth = width / 3
        val y = if (height - stoneHeight > 0) height - stoneHeight else if (height > 0) height / 2 else 1
        val yPos = Random().nextInt(y)
        return if (yPos - stoneHeight / 2 < 0 ) {
            Point(startPoint.x  + stoneWidth / 4 + Random().nextInt(
                if (width - 3 * stoneWidth / 2 > 0) width - 3 * stoneWidth / 2 else 1
            ), startPoint.y + yPos )
        } else if (yPos + 3 * stoneHeight / 2 > height) {
            Point(startPoint.x  + stoneWidth / 4 + Random().nextInt(
                if (width - 3 * stoneWidth / 2 > 0) width - 3 * stoneWidth / 2 else 1
            ), startPoint.y + yPos )
        } else {
            Point(startPoint.x + Random().nextInt(
                if (width - stoneWidth > 0) width - stoneWidth else 1
            ), startPoint.y + yPos )
        }
    }

    fun width() : Float {
        return endPoint.x - startPoint.x
    }
}
