/*
 * Immutable snapshot of an online match: both players' info, each side's move record and move
 * count, whose turn it is, who went first, and bot and restart flags.
 */
package com.selrivio.mancala.model

import com.selrivio.mancala.model.game.OnlineGameData
import com.selrivio.sdk.entity.PlayerInfo

class OnlineGameLogs(
    val myInfo: PlayerInfo?,
    val opponentInfo: PlayerInfo?,
    val currentPlayer: Player,
    val opponentMove: OnlineGameData?,
    val myMove: OnlineGameData?,
    val isBotOn:Boolean,
    val firstPlayer:Player,
    val activityRestarted: Boolean,
    val myMoveCount:Int,
    val opponentMoveCount:Int
)
