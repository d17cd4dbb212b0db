/*
 * One pit's index, owner and stone count, changed one stone at a time.
 */
package com.selrivio.mancala.ai

import com.selrivio.mancala.model.Player

class Pit(
    val index: Int,
    val owner: Player,
    var stones: Int
) {

    fun removeStone() {
        stones--
    }

    fun addStone() {
        stones++
    }
}
