/*
 * Stores hole numbers in a list and replays them in order by advancing moveIndex.
 */
package com.selrivio.mancala.model.game

class OnlineGameData {
    var moveIndex = 0

    val moves = ArrayList<Int>()

    fun addHoleNum(holeNum: Int) {
        moves.add(holeNum)
    }

    /**
     * Reads without deleting; throws IndexOutOfBoundsException once moveIndex reaches moves.size.
     */
    fun removeHoleNum(): Int {
        return moves[moveIndex++]
    }
}
