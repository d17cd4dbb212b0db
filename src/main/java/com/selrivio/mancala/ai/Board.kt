/*
 * Holds one game position: a row of six pits and a store per player, plus flags describing the
 * move that produced it. simulateMove copies the board and sows the chosen pit along a 14-position
 * ring relative to the pit's owner: own pits 0–5, own store 6, opponent pits 7–12, and the
 * opponent's store 13, which is skipped. It then applies captures and extra turns, checks for game
 * end and sweeps leftover stones into their stores. Every pit and both stores must be filled
 * before use, since getPit, getStore and copy unwrap them with !!.
 */
package com.selrivio.mancala.ai

import com.selrivio.mancala.model.Player

class Board {

    val pitCount = 6
    private var extraTurn = false
    private var gameOver = false
    private var capture = false
    /**
     * PLAYER_ONE's row first, then the other player's; slots start null and are filled from
     * outside.
     */
    var pits: Pair<Array<Pit?>, Array<Pit?>> =
        Pair(arrayOfNulls(pitCount), arrayOfNulls(pitCount))
    var stores: Pair<Store?, Store?> = Pair(null, null)

    val hasCapture: Boolean
        get() = capture

    val hasExtraTurn: Boolean
        get() = extraTurn

    val isGameOver: Boolean
        get() = gameOver

    /**
     * Copies pits and stores so a simulated move never changes this board; the new board's flags
     * start false.
     */
    fun copy(): Board {
        val playerOnePits = arrayOfNulls<Pit>(pitCount)
        val playerTwoPits = arrayOfNulls<Pit>(pitCount)

        for (i in 0 until pitCount) {
            getPit(Player.PLAYER_ONE, i).let {
                playerOnePits[i] = Pit(it.index, it.owner, it.stones)
            }
            getPit(Player.PLAYER_TWO, i).let {
                playerTwoPits[i] = Pit(it.index, it.owner, it.stones)
            }
        }

        val copiedBoard = Board()
        copiedBoard.pits = Pair(playerOnePits, playerTwoPits)
        copiedBoard.stores = Pair(
            Store(stores.first!!.value),
            Store(stores.second!!.value)
        )
        return copiedBoard
    }

    fun simulateMove(player: Player, pitIndex: Int): Board {
        val nextBoard = copy()
        nextBoard.extraTurn = false
        nextBoard.gameOver = false

        val pit = nextBoard.getPit(player, pitIndex)
        val store = nextBoard.getStore(player)
        var stoneIndex = 1

        // Example: 3 stones in own pit 4 land at ring positions 5 (own pit 5), 6 (own store) and 7
        // (opponent pit 0).
        while (pit.stones > 0) {
            if (!nextBoard.landsInOpponentStore(pit, stoneIndex)) {
                val nextPit = nextBoard.nextPit(pit, stoneIndex)

                if (nextPit != null) {
                    pit.removeStone()
                    nextPit.addStone()

                    // last stone in an empty own pit captures the opposite pit
                    if (pit.stones == 0 && nextPit.stones == 1 &&
                        nextPit.owner == player
                    ) {
                        // The captured stones plus the capturing stone go to the store and both
                        // pits empty. Example: a last stone in empty own pit 1 takes opponent pit
                        // 4.
                        val oppositePit = nextBoard.oppositePit(nextPit)
                        if (oppositePit.stones > 0) {
                            store.value += oppositePit.stones
                            oppositePit.stones = 0
                            store.increment()
                            nextPit.stones = 0
                            nextBoard.capture = true
                        }
                    }
                } else {
                    // Stone lands in the own store, and if it was the last one the mover gets
                    // another turn.
                    store.increment()
                    pit.removeStone()

                    if (pit.stones == 0) {
                        nextBoard.extraTurn = true
                    }
                }
            }

            // Advances even when no stone was placed, which moves the same stone past the
            // opponent's store.
            stoneIndex++
        }

        nextBoard.checkGameOver(player)

        // when the game ends, each side collects the stones left on its row
        if (nextBoard.gameOver) {
            val opponentStore = nextBoard.getStore(player.opponentTurn())
            for (i in 0 until pitCount) {
                val ownPit = nextBoard.getPit(player, i)
                if (ownPit.stones > 0) {
                    store.value += ownPit.stones
                    ownPit.stones = 0
                }

                val enemyPit = nextBoard.getPit(player.opponentTurn(), i)
                if (enemyPit.stones > 0) {
                    opponentStore.value += enemyPit.stones
                    enemyPit.stones = 0
                }
            }
        }

        return nextBoard
    }

    /**
     * True when every pit in either row is empty.
     */
    private fun checkGameOver(player: Player) {
        // The result goes into gameOver; nothing is returned.
        var ownRowEmpty = true
        var opponentRowEmpty = true
        for (i in 0 until pitCount) {
            if (getPit(player, i).stones > 0) {
                ownRowEmpty = false
            }

            if (getPit(player.opponentTurn(), i).stones > 0) {
                opponentRowEmpty = false
            }
        }
        gameOver = ownRowEmpty || opponentRowEmpty
    }

    // the opponent's store, which sowing skips
    private fun landsInOpponentStore(pit: Pit, stoneIndex: Int): Boolean {
        // Example: pit 5 at offset 8 reaches 13, the opponent's store.
        return (pit.index + stoneIndex) % ((pitCount * 2) + 2) == (pitCount * 2) + 1
    }

    // null means the stone lands in the sowing player's own store
    private fun nextPit(pit: Pit, stoneIndex: Int): Pit? {
        // Example: pit 2 at offset 6 reaches 8, opponent pit 1, while offset 4 reaches 6, the own
        // store, giving null.
        val nextIndex = (pit.index + stoneIndex) % ((pitCount * 2) + 2)
        return if (nextIndex < pitCount) {
            getPit(pit.owner, nextIndex)
        } else if (pitCount + 1 <= nextIndex && (pitCount * 2) >= nextIndex) {
            getPit(pit.owner.opponentTurn(), nextIndex - (pitCount + 1))
        } else {
            null
        }
    }

    /**
     * Pits face each other at indices i and 5 - i.
     */
    private fun oppositePit(pit: Pit): Pit {
        return getPit(pit.owner.opponentTurn(), (pitCount - 1) - pit.index)
    }

    /**
     * PLAYER_ONE reads the first row and any other player the second.
     */
    fun getPit(player: Player, index: Int): Pit {
        return if (player == Player.PLAYER_ONE) {
            pits.first[index]!!
        } else {
            pits.second[index]!!
        }
    }

    fun getStore(player: Player): Store {
        return if (player == Player.PLAYER_ONE) {
            stores.first!!
        } else {
            stores.second!!
        }
    }
}
