/*
 * Computes where a two-row mancala board sits on the screen, based on the screen size, then places
 * stone views and score labels into the view groups it is given and tracks which hole owns each
 * stone. The constructor builds every Hole and Mancala rectangle once, and attachViews must run
 * afterwards to inflate four stones per hole and position the score TextViews. The game-logic
 * helpers (getHole, getHoleAfter, getOppositeHole, findCapture, computeResult) read stone counts
 * from those same Hole and Mancala objects. createSnapshot copies the counts into a Board, and two
 * logging methods format hole geometry and send it from the shared thread pool.
 */
package com.selrivio.mancala.board

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selrivio.mancala.SelriVioApplication
import com.selrivio.mancala.R
import com.selrivio.mancala.ai.Board
import com.selrivio.mancala.ai.Pit
import com.selrivio.mancala.ai.Store
import com.selrivio.mancala.dao.SinglePlayerDao
import com.selrivio.mancala.model.Hole
import com.selrivio.mancala.model.Mancala
import com.selrivio.mancala.model.Player
import com.selrivio.mancala.model.Player.PLAYER_ONE
import com.selrivio.mancala.model.Player.PLAYER_TWO
import com.selrivio.mancala.model.Point
import com.selrivio.mancala.model.Stone
import com.selrivio.mancala.model.StoneIssueLogs
import com.selrivio.mancala.model.StoneType
import com.selrivio.mancala.model.game.GameResult
import com.selrivio.mancala.model.game.GameResult.CONNECTION_LOST
import com.selrivio.mancala.model.game.GameResult.DRAW
import com.selrivio.mancala.model.game.GameResult.IN_PROCESS
import com.selrivio.mancala.model.game.GameResult.PLAYER_ONE_LEFT
import com.selrivio.mancala.model.game.GameResult.PLAYER_ONE_WIN
import com.selrivio.mancala.model.game.GameResult.PLAYER_TWO_LEFT
import com.selrivio.mancala.model.game.GameResult.PLAYER_TWO_WIN
import com.selrivio.mancala.util.CrashLogger
import com.selrivio.mancala.util.FontUtils
import com.selrivio.mancala.view.activity.BaseGamePlayActivity
import com.selrivio.sdk.utils.CustomThreadPoolExecutor
import com.google.firebase.database.FirebaseDatabase

class BoardLayout(screenWidth: Float, screenHeight: Float) {
    /**
     * Top-left and bottom-right corners of the board area; every hole and mancala coordinate is an
     * offset from these two points.
     */
    val boundaryPoints: Pair<Point, Point>
    /**
     * First is PLAYER_ONE's store at the right edge and second is PLAYER_TWO's at the left edge,
     * matching how getMancala reads them.
     */
    private val mancalas: Pair<Mancala, Mancala>
    /**
     * First holds PLAYER_ONE's bottom row and second holds PLAYER_TWO's top row, each indexed by
     * Hole.position; the init block fills every slot, so the nulls exist only during construction.
     */
    private val holes: Pair<Array<Hole?>, Array<Hole?>>
    /**
     * Loops use this as the number of holes per side, but the arrays and the init loop are sized
     * with a literal 6, so the two must stay equal.
     */
    val holeCount = 6
    /**
     * Cached outcome: computeResult reads and overwrites it, and callers can set the disconnect or
     * left states directly, which computeResult then returns unchanged.
     */
    var gameResult: GameResult = IN_PROCESS

    init {
        val context = SelriVioApplication.instance.applicationContext
        val adHeight = context.resources.getDimension(R.dimen.banner_ad_height)
        val margin1 = context.resources.getDimension(R.dimen.padding_6)
        var margin2 = context.resources.getDimension(R.dimen.padding_10)
        val margin3 = context.resources.getDimension(R.dimen.padding_3)

        //set margin top and margin bottom
        val marginTop = screenHeight * 1 / 5
        val marginBottomL = (screenHeight * 4) / 5
        // Three vertical gaps of margin2: above the top row, between the two rows, and below the
        // bottom row.
        val boardHeight = margin2 * 3

        val boardHeightL = screenHeight - adHeight - (((marginBottomL - marginTop - boardHeight) / 2) * 2 / 5)
        // The bottom edge is the smaller of four fifths of the screen and a bound that subtracts
        // the banner ad height from the screen height.
        val marginBottom = if (marginBottomL > boardHeightL) boardHeightL else marginBottomL

        boundaryPoints = Pair(
            Point(context.resources.getDimension(R.dimen.padding_6), marginTop),
            Point(screenWidth - context.resources.getDimension(R.dimen.padding_6) * 2, marginBottom)
        )

        // Each row gets half the vertical space left after the three gaps. Each of the eight
        // columns (two mancalas plus six holes) gets an equal share of the width left after two
        // outer margins and seven gaps between columns.
        var height = (boundaryPoints.second.y - boundaryPoints.first.y - boardHeight) / 2
        var width = (boundaryPoints.second.x - boundaryPoints.first.x - margin1 * 2 - 7 * margin3) / 8

        // Caps hole height at hole width and adds half the excess height to margin2; for example,
        // a height of 120 and a width of 100 give a height of 100 and a margin2 larger by 10.
        if (height > width) {
            margin2 += ((height - width) / 2)
            height = width
        }

        // Fractions of a hole used to inset the mancalas vertically and to place the small
        // rectangles outside the board; margin5 to margin7 spans the middle three fifths of a
        // column.
        val margin4 = height / 5
        val margin5 = width / 5
        val margin6 = height / 10
        val margin7 = width * 4 / 5
        val margin8 = height * 2 / 5

        // Each Mancala gets a body rectangle spanning both rows, inset by height/5 at the top and
        // bottom, plus a small rectangle outside the board. That rectangle sits below the bottom
        // edge for the right-hand store and above the top edge for the left-hand one, the same
        // side as that player's row.
        mancalas = Pair(
            Mancala(
                Point(boundaryPoints.second.x - margin1 - width, boundaryPoints.first.y + margin2 + margin4),
                Point(boundaryPoints.second.x - margin1, boundaryPoints.second.y - margin2 - margin4),
                Point(boundaryPoints.second.x - margin1 - width + margin5, boundaryPoints.second.y + margin6),
                Point(boundaryPoints.second.x - margin1 - width + margin7, boundaryPoints.second.y + margin8)
            ),
            Mancala(
                Point(boundaryPoints.first.x + margin1, boundaryPoints.first.y + margin2 + margin4),
                Point(boundaryPoints.first.x + margin1 + width, boundaryPoints.second.y - margin2 - margin4),
                Point(boundaryPoints.first.x + margin1 + margin5, boundaryPoints.first.y - margin8),
                Point(boundaryPoints.first.x + margin1 + margin7, boundaryPoints.first.y - margin6)
            )
        )
        // Holes start one gap to the right of the left-hand mancala and move one column to the
        // right per iteration.
        var startX = mancalas.second.endPoint.x + margin3

        // Both rows are filled in the same column loop, so PLAYER_ONE position p and PLAYER_TWO
        // position 5 - p share column p.
        holes = Pair(Array<Hole?>(6) { null }, Array<Hole?>(6) { null })
        for (position in 0..5) {
            holes.first[position] = Hole(
                position, Player.PLAYER_ONE,
                Point(startX, boundaryPoints.second.y - margin2 - height),
                Point(startX + width, boundaryPoints.second.y - margin2),
                Point(startX + margin5, boundaryPoints.second.y + margin6),
                Point(startX + margin7, boundaryPoints.second.y + margin8)
            )

            // PLAYER_TWO's positions run right to left, so its position 0 sits above PLAYER_ONE's
            // position 5; getOppositeHole relies on this pairing.
            holes.second[5 - position] = Hole(
                5 - position, Player.PLAYER_TWO,
                Point(startX, boundaryPoints.first.y + margin2),
                Point(startX + width, boundaryPoints.first.y + margin2 + height),
                Point(startX + margin5, boundaryPoints.first.y - margin8),
                Point(startX + margin7, boundaryPoints.first.y - margin6)
            )
            startX += width + margin3
        }
    }

    /**
     * Inflates one stone of the given type, sizes it from the hole, places it with stonePosition,
     * adds it to the layout and records it in the hole, so each call adds one stone to the hole.
     */
    private fun addStoneView(hole: Hole, type: StoneType, layoutInflater: LayoutInflater, constraintLayout: ViewGroup) {
        val stoneView = inflateStone(type, layoutInflater, constraintLayout)
        val position = stonePosition(hole, type)
        // Inflating with a parent but attachToRoot false gives the view layout params generated by
        // that parent, and these are resized here before the view is added.
        val layoutParams = stoneView.layoutParams
        layoutParams.width = hole.stoneWidth()
        layoutParams.height = hole.stoneHeight()
        stoneView.layoutParams = layoutParams
        stoneView.x = position.x
        stoneView.y = position.y
        constraintLayout.addView(stoneView)
        hole.addStone(Stone(type, stoneView))

    }

    /**
     * Picks the label by player and position, with any position outside 0 to 4 falling through to
     * the position 5 label. It then bolds the label, centres it on the hole's counter point and
     * stores it on the hole.
     */
    private fun bindScoreView(constraintLayout: ViewGroup, hole: Hole) {
        val tvHoleScore = when (hole.player) {
            PLAYER_ONE -> {
                when (hole.position) {
                    0 -> constraintLayout.findViewById<TextView>(R.id.tvPlayerOneHole0Score)
                    1 -> constraintLayout.findViewById<TextView>(R.id.tvPlayerOneHole1Score)
                    2 -> constraintLayout.findViewById<TextView>(R.id.tvPlayerOneHole2Score)
                    3 -> constraintLayout.findViewById<TextView>(R.id.tvPlayerOneHole3Score)
                    4 -> constraintLayout.findViewById<TextView>(R.id.tvPlayerOneHole4Score)
                    else -> constraintLayout.findViewById<TextView>(R.id.tvPlayerOneHole5Score)
                }
            }
            else -> {
                when (hole.position) {
                    0 -> constraintLayout.findViewById<TextView>(R.id.tvPlayerTwoHole0Score)
                    1 -> constraintLayout.findViewById<TextView>(R.id.tvPlayerTwoHole1Score)
                    2 -> constraintLayout.findViewById<TextView>(R.id.tvPlayerTwoHole2Score)
                    3 -> constraintLayout.findViewById<TextView>(R.id.tvPlayerTwoHole3Score)
                    4 -> constraintLayout.findViewById<TextView>(R.id.tvPlayerTwoHole4Score)
                    else -> constraintLayout.findViewById<TextView>(R.id.tvPlayerTwoHole5Score)
                }
            }
        }

        FontUtils.applyBoldFontToTextView(tvHoleScore, tvHoleScore.context)
        // Centring uses the label's current width and height, which are zero until the view has
        // been laid out; the integer halves are subtracted from float coordinates.
        tvHoleScore.x = hole.counterCenterPoint().x - tvHoleScore.width / 2
        tvHoleScore.y = hole.counterCenterPoint().y - tvHoleScore.height / 2
        hole.tvScoreView = tvHoleScore
    }

    /**
     * Binds the hole's score label from scoreView and adds one stone of each of the four types to
     * constraintLayout.
     */
    private fun addHoleViews(
        player: Player,
        position: Int,
        layoutInflater: LayoutInflater,
        constraintLayout: ViewGroup,
        scoreView: ViewGroup
    ) {
        val hole = getHole(player, position)
        bindScoreView(scoreView, hole)
        addStoneView(hole, StoneType.TYPE_1, layoutInflater, constraintLayout)
        addStoneView(hole, StoneType.TYPE_2, layoutInflater, constraintLayout)
        addStoneView(hole, StoneType.TYPE_3, layoutInflater, constraintLayout)
        addStoneView(hole, StoneType.TYPE_4, layoutInflater, constraintLayout)
    }

    /**
     * Builds a text dump with one entry per hole, separated by blank lines and starting with
     * PLAYER_ONE's row. Each entry gives the hole's position, player, start and end corners,
     * centre and height; both logging methods send this string.
     */
    private fun describeHoles(): String {
        var description = ""
        holes.first.forEach {
            if (it != null) {
                val hole: Hole = it
                description += (
                        "PO:" + hole.position + "; PL:" + hole.player + "; SP: " +
                                "(" + hole.startPoint.x + "," + hole.startPoint.y + ")" + "; " +
                                "EP:(" + hole.endPoint.x + "," + hole.endPoint.y + ")" + "; CP:(" + hole.holeCenterPoint().x + "," + hole.holeCenterPoint().y + "); H:${hole.height()}\n\n")
            }
        }

        holes.second.forEach {
            if (it != null) {
                val hole:Hole = it
                description+=(
                                "PO:" + hole.position + "; PL:" + hole.player + "; SP: " +
                                        "(" + hole.startPoint.x + "," + hole.startPoint.y + ")" + "; " +
                                        "EP:(" + hole.endPoint.x + "," + hole.endPoint.y + ")" + "; CP:(" + hole.holeCenterPoint().x + "," + hole.holeCenterPoint().y + "); H:${hole.height()}\n\n")

            }

        }
        return description
    }

    /**
     * Every hole is built with the same width and height, so PLAYER_ONE's first hole gives the
     * size used for all holes; the value is truncated to whole pixels.
     */
    private fun holeHeight(): Int {
        val hole = holes.first[0]
        return hole!!.height().toInt()
    }

    private fun holeWidth(): Int {
        val hole = holes.first[0]
        return hole!!.width().toInt()
    }

    /**
     * Arranges the four stone types as a 2x2 grid of top-left corners around the hole centre. For
     * an 80 by 80 hole centred at (100, 200), TYPE_1 goes to (80, 180), TYPE_2 to (100, 180),
     * TYPE_3 to (80, 200), and any other type to (100, 200).
     */
    private fun stonePosition(hole: Hole, type: StoneType): Point {
        val holeCenterPoint = hole.holeCenterPoint()
        return when (type) {
            StoneType.TYPE_1 -> Point(holeCenterPoint.x - (holeWidth() / 4), holeCenterPoint.y - (holeHeight() / 4))
            StoneType.TYPE_2 -> Point(holeCenterPoint.x, holeCenterPoint.y - (holeHeight() / 4))
            StoneType.TYPE_3 -> Point(holeCenterPoint.x - (holeWidth() / 4), holeCenterPoint.y)
            else -> Point(holeCenterPoint.x, holeCenterPoint.y)
        }
    }

    /**
     * Maps each stone type to its own layout; any type other than the first three uses
     * stone_4_view.
     */
    private fun inflateStone(type: StoneType, layoutInflater: LayoutInflater, constraintLayout: ViewGroup): View {
        return when (type) {
            StoneType.TYPE_1 -> layoutInflater.inflate(R.layout.stone_1_view, constraintLayout, false)
            StoneType.TYPE_2 -> layoutInflater.inflate(R.layout.stone_2_view, constraintLayout, false)
            StoneType.TYPE_3 -> layoutInflater.inflate(R.layout.stone_3_view, constraintLayout, false)
            else -> layoutInflater.inflate(R.layout.stone_4_view, constraintLayout, false)
        }
    }

    /**
     * Each call adds four more stone views to every hole, filling both rows column by column. It
     * then centres the two store labels on each mancala's counter point, the same way as the hole
     * labels.
     */
    fun attachViews(layoutInflater: LayoutInflater, stoneView: ViewGroup, scoreView: ViewGroup) {
        for (i in 0 until holeCount) {
            addHoleViews(Player.PLAYER_ONE, i, layoutInflater, stoneView, scoreView)
            addHoleViews(Player.PLAYER_TWO, i, layoutInflater, stoneView, scoreView)
        }

        val tvMancalaScore1 = scoreView.findViewById<TextView>(R.id.tvMancala1ScoreView)
        FontUtils.applyBoldFontToTextView(tvMancalaScore1, tvMancalaScore1.context)
        tvMancalaScore1.x = mancalas.first.counterCenterPoint().x - tvMancalaScore1.width / 2
        tvMancalaScore1.y = mancalas.first.counterCenterPoint().y - tvMancalaScore1.height / 2
        mancalas.first.tvMancalaScoreView = tvMancalaScore1

        val tvMancalaScore2 = scoreView.findViewById<TextView>(R.id.tvMancala2ScoreView)
        FontUtils.applyBoldFontToTextView(tvMancalaScore2, tvMancalaScore2.context)
        tvMancalaScore2.x = mancalas.second.counterCenterPoint().x - tvMancalaScore2.width / 2
        tvMancalaScore2.y = mancalas.second.counterCenterPoint().y - tvMancalaScore2.height / 2
        mancalas.second.tvMancalaScoreView = tvMancalaScore2
    }

    /**
     * Copies only stone counts into a new Board: one Pit per hole with its position, player and
     * count, and one Store per mancala, in the same first/second order; the counts are plain Ints
     * taken at this moment.
     */
    fun createSnapshot(): Board {
        val pitsPlayer1 = Array<Pit?>(6) { null }
        val pitsPlayer2 = Array<Pit?>(6) { null }

        for (position in 0 until holeCount) {
            var hole = getHole(PLAYER_ONE, position)
            pitsPlayer1[position] = Pit(hole.position, hole.player, hole.stones.size)

            hole = getHole(PLAYER_TWO, position)
            pitsPlayer2[position] = Pit(hole.position, hole.player, hole.stones.size)
        }

        val board = Board()
        board.pits = Pair(pitsPlayer1, pitsPlayer2)
        board.stores = Pair(Store(mancalas.first.stones.size), Store(mancalas.second.stones.size))
        return board
    }

    /**
     * True only when all six of the player's holes are empty.
     */
    fun isSideEmpty(player: Player): Boolean {
        for (i in 0 until holeCount) {
            if (!getHole(player, i).isEmpty()) return false
        }
        return true
    }

    /**
     * Scans the player's non-empty holes in position order and returns the first whose last stone
     * would land in an empty hole of the same player facing a non-empty opponent hole. The result
     * is the pair of source hole and opponent hole, or null when no hole qualifies.
     */
    fun findCapture(player: Player): Pair<Hole, Hole>? {
        for (i in 0 until holeCount) {
            val hole = getHole(player, i)
            if (!hole.isEmpty()) {
                // Sowing is counted on a 13-slot cycle; for example, position 2 with 3 stones
                // lands on 5, and position 4 with 10 stones lands on 14 % 13 = 1. Results from 6
                // to 12 are ignored.
                val newPosition = (hole.position + hole.stones.size) % 13
                if (newPosition < holeCount) {
                    val newHole = getHole(player, newPosition)
                    // Emptiness is read from the current board, before any stones from this move
                    // are sown.
                    if (newHole.isEmpty()) {
                        val oppositeHole = getOppositeHole(newHole)
                        if (!oppositeHole.isEmpty()) return Pair(hole, oppositeHole)
                    }
                }
            }
        }
        return null
    }

    /**
     * Acts only when the target point or the next hole's centre has a zero coordinate, or the
     * hole's height is zero; otherwise it does nothing.
     */
    fun logStoneIssue(nextHole: Hole, point: Point, activityRestarted: Boolean) {
        if (point.x == 0.0f
            || point.y == 0.0f
            || nextHole.holeCenterPoint().x == 0.0f
            || nextHole.holeCenterPoint().y == 0.0f
            || nextHole.height() == 0.0f
        ) {
            // Runs on the shared thread pool and pushes a new child under stone_issue_data_v3
            // holding the point, the hole position, the hole dump, the stored view-state logs and
            // the restart flag; any exception is logged rather than thrown.
            CustomThreadPoolExecutor.threadPoolExecutor.execute {
                try {
                    val database = FirebaseDatabase.getInstance().getReference("stone_issue_data_v3")
                    val reference = database.push()
                    val stoneIssueLog = StoneIssueLogs(point, nextHole.position, describeHoles(), SinglePlayerDao.getViewStateLogs(), activityRestarted)
                    reference.setValue(stoneIssueLog)
                } catch (e: Exception) {
                    CrashLogger.logException(BaseGamePlayActivity::class.java.simpleName, e)
                }
            }
        }
    }

    /**
     * Returns the cached disconnect or left results unchanged and keeps IN_PROCESS while both
     * sides still hold stones. Otherwise the store counts alone decide the result, which is then
     * cached; for example, stores of 25 and 23 give PLAYER_ONE_WIN, and 24 and 24 give DRAW.
     */
    fun computeResult(): GameResult {
        var result = gameResult

        if (result == CONNECTION_LOST || result == PLAYER_ONE_LEFT || result == PLAYER_TWO_LEFT) return result

        if (result == IN_PROCESS) {
            var playerOneEmptied = true
            var playerTwoEmptied = true

            for (i in 0 until holeCount) {
                if (!getHole(PLAYER_ONE, i).isEmpty()) playerOneEmptied = false
                if (!getHole(PLAYER_TWO, i).isEmpty()) playerTwoEmptied = false
            }

            // Stones still in the holes are not added to either store here.
            if (!playerOneEmptied && !playerTwoEmptied) return gameResult
        }


        // Reached when one side is empty or the cached result is already a win or a draw, so a
        // finished result is recomputed from the stores on every call.
        val playerOneCount = getMancala(PLAYER_ONE).stones.size
        val playerTwoCount = getMancala(PLAYER_TWO).stones.size
        return when {
            playerOneCount > playerTwoCount -> PLAYER_ONE_WIN
            playerOneCount < playerTwoCount -> PLAYER_TWO_WIN
            else -> DRAW
        }.also { gameResult = it }
    }

    /**
     * Position must be 0 to 5; anything else throws from the array index.
     */
    fun getHole(player: Player, position: Int): Hole {
        return if (player == PLAYER_ONE) holes.first[position]!! else holes.second[position]!!
    }

    /**
     * Uses a 14-slot cycle and is true when the sum lands on slot 13; for example, position 4 with
     * 9 drops, or position 5 with 22 drops (27 % 14 = 13).
     */
    fun landsOnMancala(hole: Hole, dropCount: Int): Boolean {
        return (hole.position + dropCount) % 14 == 13
    }

    fun getMancala(player: Player): Mancala {
        return if (player == PLAYER_ONE) mancalas.first else mancalas.second
    }

    /**
     * On a 14-slot cycle, slots 0 to 5 are the same player's holes, slots 7 to 12 are the
     * opponent's holes at slot minus 7, and slots 6 and 13 return null. For example, position 3
     * with 6 drops gives 9, the opponent's position 2, while position 2 with 4 drops gives 6 and
     * returns null.
     */
    fun getHoleAfter(hole: Hole, dropCount: Int): Hole? {
        val newPosition = (hole.position + dropCount) % 14
        return if (newPosition < holeCount) {
            getHole(hole.player, newPosition)
        } else if (newPosition in (holeCount + 1)..12) {
            getHole(hole.player.opponentTurn(), newPosition - (holeCount + 1))
        } else {
            null
        }
    }

    /**
     * Returns the opponent hole in the same column, at 5 minus the position; for example,
     * PLAYER_ONE position 1 faces PLAYER_TWO position 4.
     */
    fun getOppositeHole(hole: Hole): Hole {
        return getHole(hole.player.opponentTurn(), (holeCount - 1) - hole.position)
    }

    /**
     * Sends the current hole dump to SinglePlayerDao on the shared thread pool without the caller
     * waiting; failures are logged.
     */
    fun uploadBoardState() {
        CustomThreadPoolExecutor.threadPoolExecutor.execute {
            try {
                SinglePlayerDao.insertViewState(null, describeHoles())
            } catch (e: Exception) {
                CrashLogger.logException(BaseGamePlayActivity::class.java.simpleName, e)
            }
        }
    }

    /**
     * Returns the first of the player's holes whose rectangle contains the touch point, edges
     * included, and which holds at least one stone. Empty holes and the other player's row never
     * match, and a null event throws.
     */
    fun findHoleAt(player: Player, event: MotionEvent?): Hole? {
        // This local shadows the holes property for the rest of the method.
        val holes = if (player == PLAYER_ONE) holes.first else holes.second
        holes.forEach { hole ->
            if (event!!.x >= hole!!.startPoint.x && event.x <= hole.endPoint.x
                && event.y >= hole.startPoint.y && event.y <= hole.endPoint.y
                && hole.stones.size > 0
            ) {
                return hole
            }
        }
        return null
    }
}
