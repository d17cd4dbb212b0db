/*
 * Chooses which of the AI player's pits to sow, working on a private copy of the board. Difficulty
 * 1 picks by immediate store gain. Any other difficulty runs a depth-limited minimax that gathers
 * first-level values into leafScores in legal-pit order, adds extra-turn and game-ending bonuses,
 * breaks ties at difficulty 3 with evaluate, and at the end takes any move that lifts the store
 * past midpoint. Scans run from the highest pit down, so ties go to the higher index. The arrays
 * and cursor are reused across calls, so one instance must not choose two moves at once.
 */
package com.selrivio.mancala.ai

import com.selrivio.mancala.model.Player
import com.selrivio.mancala.util.PlayerPicker
import java.util.Random
import kotlin.math.max

class AiMoveChooser(
    private val difficulty: Int,
    private val aiPlayer: Player
) {

    /**
     * Sentinel results: evaluate returns exactly these for a decided position, and minimax stops
     * scanning a node once a value passes ±999.
     */
    private val winScore = 10000
    private val loseScore = -10000
    /**
     * A store holding more stones than this counts as won, and fewer at game end counts as lost;
     * exactly 24 is neither.
     */
    private val midpoint = 24

    /**
     * Board as chooseMove received it; store gains in both choosers and in minimax leaves are
     * measured against it.
     */
    private var rootBoard: Board? = null
    /**
     * Per-pit scores for the current call; greedy leaves empty-pit slots stale, so every reader
     * also checks the pit's stones.
     */
    private val scores = IntArray(6)
    /**
     * First-level minimax values in visit order, one per legal pit, not indexed by pit; leafIndex
     * is the write cursor during the search and the read cursor afterwards.
     */
    private val leafScores = IntArray(6)
    private var leafIndex = 0
    /**
     * Set from PlayerPicker per call; minimax recognises first-level calls as depth == depthLimit
     * - 1.
     */
    private var depthLimit = 0
    private var moveCount = 0

    fun chooseMove(board: Board): Int {
        // Copied so rootBoard stays fixed for the whole search whatever the caller does with its
        // board.
        rootBoard = board.copy()

        var pit = when (difficulty) {
            1 -> chooseGreedyPit(rootBoard!!, aiPlayer)
            else -> chooseMinimaxPit(rootBoard!!, aiPlayer)
        }

        // A pit that is out of range or empty on the root board is replaced by a random non-empty
        // one.
        if (!isLegalPit(pit)) {
            pit = randomLegalPit()
        }

        moveCount++
        return pit
    }

    /**
     * Scores each non-empty pit by its store gain, then an extra turn overrides the score to 0 and
     * a capture to 1. Example: 3 stones from pit 4 pass the store once, so the score is 1. Returns
     * 0 when no pit is non-empty.
     */
    private fun chooseGreedyPit(
        board: Board,
        player: Player
    ): Int {
        var bestPit = 0
        var bestValue = loseScore

        for (i in 0 until board.pitCount) {
            if (board.getPit(player, i).stones != 0) {
                val child = board.simulateMove(player, i)
                scores[i] = child.getStore(player).value -
                    rootBoard!!.getStore(player).value

                if (child.hasExtraTurn) scores[i] = 0
                if (child.hasCapture) scores[i] = 1
            }
        }

        for (i in board.pitCount - 1 downTo 0) {
            if (scores[i] > bestValue && board.getPit(player, i).stones != 0) {
                bestValue = scores[i]
                bestPit = i
            }
        }

        return bestPit
    }

    private fun chooseMinimaxPit(
        board: Board,
        player: Player
    ): Int {
        for (i in 0 until board.pitCount) {
            scores[i] = loseScore * 2
        }

        // Int.MIN_VALUE marks slots the search never filled, such as legal pits skipped after a
        // root-level cutoff.
        for (i in 0 until board.pitCount) {
            leafScores[i] = Int.MIN_VALUE
        }

        leafIndex = 0
        depthLimit = PlayerPicker.getDifficultyDepth(difficulty)
        // The top call runs at depthLimit, so each direct child, one per legal pit in ascending
        // order, writes one leafScores entry.
        minimax(board, depthLimit, player)

        // Rewound so the loop reads entries back in the same legal-pit order they were written.
        leafIndex = 0
        var bestValue = loseScore

        for (i in 0 until board.pitCount) {
            if (board.getPit(player, i).stones != 0) {
                scores[i] = leafScores[leafIndex++]

                // A score of exactly winScore gets no bonuses and does not raise bestValue.
                if (scores[i] != winScore) {
                    val child = board.simulateMove(player, i)

                    if (child.hasExtraTurn) {
                        // Favours low pits: pit 0 gains 6 * 6 = 36, pit 5 gains 1 * 6 = 6.
                        scores[i] += max(board.pitCount - i, 1) * 6
                        if (board.getStore(player).value == 23) {
                            scores[i] = winScore
                        }
                    }

                    // Ending the game with the store above midpoint scores winScore + 1, ranking
                    // it above a plain winScore.
                    if (child.getStore(player).value > midpoint && child.isGameOver) {
                        scores[i] = winScore + 1
                    }

                    if (scores[i] > bestValue) {
                        bestValue = scores[i]
                    }
                }
            } else {
                // Empty pits get the lowest Int, below any legal move.
                scores[i] = Int.MIN_VALUE
            }
        }

        // no move looked better than a loss: fall back to plain store gain
        if (bestValue == loseScore) {
            for (i in 0 until board.pitCount) {
                if (board.getPit(player, i).stones != 0) {
                    val child = board.simulateMove(player, i)
                    scores[i] = child.getStore(player).value -
                        rootBoard!!.getStore(player).value

                    if (child.hasExtraTurn) {
                        scores[i]++
                    }
                }
            }
        }

        bestValue = loseScore
        var bestPit = 0

        // Strict > while scanning downward keeps the highest pit among equal scores.
        for (i in board.pitCount - 1 downTo 0) {
            if (scores[i] > bestValue && board.getPit(player, i).stones != 0) {
                bestValue = scores[i]
                bestPit = i
            }
        }

        // Every pit tied at the best score gets evaluate's value added when positive, then the
        // scan repeats, so the tied pit with the highest positive evaluation wins, falling back to
        // the highest index.
        if (difficulty == 3) {
            for (i in 0 until board.pitCount) {
                if (board.getPit(player, i).stones != 0 && scores[i] == bestValue) {
                    val child = board.simulateMove(player, i)
                    val evaluation = evaluate(board, child, player)

                    if (evaluation > 0) {
                        scores[i] += evaluation
                    }
                }
            }

            bestValue = loseScore
            for (i in board.pitCount - 1 downTo 0) {
                if (scores[i] > bestValue && board.getPit(player, i).stones != 0) {
                    bestValue = scores[i]
                    bestPit = i
                }
            }
        }

        // always take a move that crosses the winning midpoint
        for (i in board.pitCount - 1 downTo 0) {
            if (board.getPit(player, i).stones != 0) {
                val child = board.simulateMove(player, i)
                // Returns the highest pit whose move takes the store from below midpoint to above
                // it, ignoring every score computed above.
                if (board.getStore(player).value < midpoint &&
                    child.getStore(player).value > midpoint
                ) {
                    return i
                }
            }
        }

        return bestPit
    }

    /**
     * Searches depth plies, taking the highest child value when player is aiPlayer and the lowest
     * otherwise, without alpha-beta bounds. Leaves are scored by evaluate against rootBoard for
     * the player passed at that depth. Extra turns are played greedily inside the same node before
     * the opponent's reply is searched.
     */
    private fun minimax(
        board: Board,
        depth: Int,
        player: Player
    ): Int {
        if (depth == 0 || board.isGameOver) {
            val leafValue = evaluate(rootBoard!!, board, player)
            // a first-level move that ends the game still records its value, in pit order
            if (depth == depthLimit - 1) {
                leafScores[leafIndex++] = leafValue
            }
            return leafValue
        }

        // Start values any real child value replaces: Int.MIN_VALUE for the AI, Int.MAX_VALUE for
        // the opponent.
        var bestValue = if (player == aiPlayer) Int.MIN_VALUE else Int.MAX_VALUE

        for (i in 0 until board.pitCount) {
            if (board.getPit(player, i).stones == 0) {
                continue
            }

            var child = board.simulateMove(player, i)

            // extra turns are played out greedily before handing over
            while (child.hasExtraTurn && !child.isGameOver) {
                val nextPit = bestPitGreedy(child, player)
                child = child.simulateMove(player, nextPit)

                if (player == aiPlayer) {
                    // Each greedy extra move shifts the running best by 5 toward the mover before
                    // children are compared.
                    bestValue += 5
                } else {
                    bestValue -= 5
                }
            }

            val value = minimax(child, depth - 1, player.opponentTurn())

            if (player == aiPlayer) {
                if (value > bestValue) {
                    bestValue = value
                }

                // Once the AI's best exceeds 999 the node's remaining pits are skipped; at the
                // root's children this leaves later leafScores entries unset.
                if (bestValue > 999) {
                    break
                }
            } else {
                if (value < bestValue) {
                    bestValue = value
                }

                if (bestValue < -999) {
                    break
                }
            }
        }

        // record the value of each first-level move in order
        if (depth == depthLimit - 1) {
            leafScores[leafIndex++] = bestValue
        }

        return bestValue
    }

    /**
     * Scores the change from before to after for player. Own store gain counts double against the
     * opponent's gain, squared terms add row-shape and row-loss effects, and an extra turn adds
     * 10. Decided positions then overwrite the score.
     */
    private fun evaluate(
        before: Board,
        after: Board,
        player: Player
    ): Int {
        val opponent = player.opponentTurn()
        val myScoreDelta = after.getStore(player).value - before.getStore(player).value
        val opponentScoreDelta = after.getStore(opponent).value - before.getStore(opponent).value

        // Example: own store +3 and opponent +1 gives 2 * 3 - 1 = 5.
        var score = 2 * myScoreDelta - opponentScoreDelta

        var myPreStones = 0
        var opponentPreStones = 0
        var myPostStones = 0
        var opponentPostStones = 0

        for (i in 0 until before.pitCount) {
            myPreStones += before.getPit(player, i).stones
            opponentPreStones += before.getPit(opponent, i).stones
            myPostStones += after.getPit(player, i).stones
            opponentPostStones += after.getPit(opponent, i).stones
        }

        // Integer average per pit; summing target minus pit over all pits yields minus the row
        // total mod 6, so each scatter sum lies between -5 and 0.
        val myTargetStones = myPostStones / after.pitCount
        val opponentTargetStones = opponentPostStones / after.pitCount
        var myScatterPenalty = 0
        var opponentScatterGain = 0

        for (i in 0 until before.pitCount) {
            myScatterPenalty += myTargetStones - after.getPit(player, i).stones
            opponentScatterGain += opponentTargetStones - after.getPit(opponent, i).stones
        }

        // Example: 14 stones in the own row gives target 2 and a sum of 12 - 14 = -2, so 4 / 4 = 1
        // is subtracted; the opponent's row adds the same way.
        score -= myScatterPenalty * myScatterPenalty / 4
        score += opponentScatterGain * opponentScatterGain / 4
        // Any change in the own row's stone count costs its square over 8: a drop from 20 to 16
        // costs 16 / 8 = 2.
        score -= (myPreStones - myPostStones) * (myPreStones - myPostStones) / 8
        score += (opponentPreStones - opponentPostStones) * (opponentPreStones - opponentPostStones) / 8

        if (after.hasExtraTurn) {
            score += 10
        }

        // Later checks overwrite earlier ones, so when both stores cross midpoint in one move the
        // result is loseScore.
        if (after.isGameOver && after.getStore(player).value > midpoint) {
            score = winScore
        }

        if (after.isGameOver && after.getStore(player).value < midpoint) {
            score = loseScore
        }

        if (before.getStore(player).value < midpoint &&
            after.getStore(player).value > midpoint
        ) {
            score = winScore
        }

        if (before.getStore(opponent).value < midpoint &&
            after.getStore(opponent).value > midpoint
        ) {
            score = loseScore
        }

        return score
    }

    /**
     * Picks the pit evaluate rates highest against rootBoard; the bar starts at 0, so it returns
     * pit 0 when no move scores above 0.
     */
    private fun bestPitGreedy(
        board: Board,
        player: Player
    ): Int {
        var bestPit = 0
        var bestValue = 0

        for (i in 0 until board.pitCount) {
            if (board.getPit(player, i).stones != 0) {
                val child = board.simulateMove(player, i)
                val value = evaluate(rootBoard!!, child, player)

                if (value > bestValue) {
                    bestValue = value
                    bestPit = i
                }
            }
        }

        return bestPit
    }

    /**
     * Draws pits uniformly until one is non-empty on rootBoard.
     */
    private fun randomLegalPit(): Int {
        var pit: Int
        do {
            pit = Random().nextInt(rootBoard!!.pitCount)
        } while (!isLegalPit(pit))
        return pit
    }

    /**
     * Legality is judged on rootBoard for aiPlayer only.
     */
    private fun isLegalPit(pit: Int): Boolean {
        return pit >= 0 && pit < rootBoard!!.pitCount &&
            rootBoard!!.getPit(aiPlayer, pit).stones != 0
    }
}
