/*
 * Possible game outcomes, including a lost connection, a player leaving, a move limit, and
 * IN_PROCESS while the game is unfinished.
 */
package com.selrivio.mancala.model.game

enum class GameResult {
    PLAYER_ONE_WIN,
    PLAYER_TWO_WIN,
    DRAW,
    CONNECTION_LOST,
    PLAYER_ONE_LEFT,
    PLAYER_TWO_LEFT,
    MAX_MOVES_REACHED,
    IN_PROCESS;
}
