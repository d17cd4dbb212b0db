/*
 * Names the two sides of a game plus NONE for no side; opponentTurn() returns PLAYER_ONE for both
 * PLAYER_TWO and NONE.
 */
package com.selrivio.mancala.model

enum class Player {
    PLAYER_ONE,
    PLAYER_TWO,
    NONE;

    fun opponentTurn(): Player {
        return if (this == PLAYER_ONE) {
            PLAYER_TWO
        } else {
            PLAYER_ONE
        }
    }

    /**
     * Ignores the receiver and maps an ordinal to a side: 0 gives PLAYER_ONE, 1 gives PLAYER_TWO,
     * anything else gives NONE.
     */
    fun turn(i: Int): Player {
        return if (i == PLAYER_ONE.ordinal) {
            PLAYER_ONE
        } else if (i == PLAYER_TWO.ordinal) {
            PLAYER_TWO
        } else {
            NONE;
        }
    }
}
