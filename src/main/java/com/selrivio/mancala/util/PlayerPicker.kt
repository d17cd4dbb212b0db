/*
 * Maps a difficulty level to a first player and to a depth.
 */
package com.selrivio.mancala.util

import com.selrivio.mancala.model.Player
import java.security.SecureRandom

/**
 * Picks which player should play first
 * based on difficulty level
 */
object PlayerPicker {
    fun pickFirstPlayer(difficulty: Int): Player {
        val value = SecureRandom().nextInt(100)
        // PLAYER_TWO starts when a roll in 0..99 divides by 2 at difficulty 3 (50 of 100), by 3 at
        // difficulty 2 (34) and by 5 otherwise (20).
        return when(difficulty) {
            3 -> {
                if (value % 2 == 0) {
                    Player.PLAYER_TWO
                } else Player.PLAYER_ONE
            }
            2 -> {
                if (value % 3 == 0) {
                    Player.PLAYER_TWO
                } else Player.PLAYER_ONE
            }
            else -> {
                if (value % 5 == 0) {
                    Player.PLAYER_TWO
                } else Player.PLAYER_ONE
            }
        }
    }

    fun getDifficultyDepth(difficulty: Int): Int{
        // Any level other than 1 or 2 gives 6.
        return when(difficulty) {
            1 -> 1
            2 -> 4
            else -> 6
        }
    }
}
