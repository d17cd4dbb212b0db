/*
 * Runs a single-player mancala game against a computer opponent whose moves come from an
 * AiMoveChooser built for the stored difficulty level. onCreate reads the level and picks who
 * starts. Once the board is laid out, onBoardLaidOut builds the chooser, labels both players,
 * reads the hint counters and shows the toss popup, and dismissing that popup starts the first
 * turn. After each move, finishTurn either shows the result or passes the turn on; computer moves
 * are chosen on a background pool and applied on the main thread. Outcome buttons go through
 * onPendingMoveResolved, which chains states through an optional interstitial ad to finishing or
 * restarting, and each finished or abandoned game is stored per level through SinglePlayerDao.
 */
package com.selrivio.mancala.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.selrivio.mancala.R
import com.selrivio.mancala.ai.AiMoveChooser
import com.selrivio.mancala.database.dao.PrefDao
import com.selrivio.mancala.dao.SinglePlayerDao
import com.selrivio.mancala.helpers.SoundManager
import com.selrivio.mancala.helpers.ThreadPools
import com.selrivio.mancala.model.Hole
import com.selrivio.mancala.model.Player
import com.selrivio.mancala.model.SoundType
import com.selrivio.mancala.model.game.GameResult
import com.selrivio.mancala.util.CrashLogger
import com.selrivio.mancala.util.PlayerPicker
import com.selrivio.mancala.analytics.Analytics
import com.selrivio.mancala.util.FontUtils
import com.selrivio.mancala.cache.CacheCleaner
import com.selrivio.mancala.view.utils.SpringInterpolator
import com.selrivio.mancala.view.utils.SquareProgressView
import com.selrivio.sdk.SelriVioSDK
import com.google.android.gms.ads.AdView

/**
 * The human is always PLAYER_ONE and the computer PLAYER_TWO; the overlay hints are shown only on
 * the human's turns.
 */
class SinglePlayerGamePlayActivity : BaseGamePlayActivity() {
    /**
     * Set only in onBoardLaidOut, so playComputerMove must not run before the board has been laid
     * out, or reading this lateinit property throws.
     */
    private lateinit var ai: AiMoveChooser
    /**
     * True while the toss popup is on screen. onTossDismissed clears it, so whichever comes second
     * of the close tap and the 3-second timer finds it false and does nothing.
     */
    private var tossPopupShown = false
    /**
     * The three *HintShown flags mark a hint that is on screen now. onTurnEnded clears them, so a
     * hint's timer or animation end that fires later does not tear down the overlay again.
     */
    private var freeMoveHintShown = false
    /**
     * The three show*Hint flags are set per game in onBoardLaidOut from stored counters and
     * cleared once their hint is shown, so each hint appears at most once per game.
     */
    private var showFirstMoveHint = true
    private var showFreeMoveHint = true
    private var showCaptureMoveHint = true
    /**
     * The difficulty, replaced in onCreate; it feeds the AI, the choice of first player, the
     * analytics event names and the per-level score record.
     */
    private var level = 1
    private var captureHintShown = false
    private var firstMoveHintShown = false

    /**
     * Only a PLAYER_ONE_WIN earns stars, judged by the ratio of the two mancala counts. For 30 to
     * 14, 30 > 28 gives 3; for 28 to 20, 28 is not above 40 but is above 26.0, which gives 2; for
     * 25 to 23, 25 is not above 29.9, which gives 1.
     */
    private fun calculateStars(result: GameResult): Int = when(result) {
        GameResult.PLAYER_ONE_WIN -> {
            when {
                board.getMancala(Player.PLAYER_ONE).stones.size > board.getMancala(Player.PLAYER_TWO).stones.size * 2 -> 3
                board.getMancala(Player.PLAYER_ONE).stones.size > board.getMancala(Player.PLAYER_TWO).stones.size * 1.3 -> 2
                else -> 1
            }
        }
        else -> 0
    }

    /**
     * Reached either from the toss close button or from the 3-second timer. It clears the flag
     * first so the other path becomes a no-op, then starts the turn of whoever won the toss.
     */
    private fun onTossDismissed() {
        tossPopupShown = false
        clearPopupContent()
        if (currentPlayer == Player.PLAYER_TWO) {
            showComputerTurn()
            // The board may not be laid out yet; give it a moment before the computer moves
            if (boardView.height == 0) {
                // A single retry after 100 ms; the height is not checked again before the move.
                boardView.postDelayed({
                    playComputerMove()
                }, 100)
            } else {
                playComputerMove()
            }
        } else {
            showPlayerTurn()
        }
        // The banner ad stays hidden until the toss popup has gone.
        findViewById<AdView>(R.id.adView).visibility = View.VISIBLE
    }

    /**
     * The move is chosen off the main thread from board.createSnapshot() rather than the live
     * board. Only collectToCounter runs back on the main thread, and the hole is looked up with
     * currentPlayer as it stands when that task runs.
     */
    private fun playComputerMove() {
        ThreadPools.cachedThreadPool.execute {
            val holeIndex = ai.chooseMove(board.createSnapshot())
            ThreadPools.mainThreadExecutor.execute { collectToCounter(board.getHole(currentPlayer, holeIndex)) }
        }
    }

    /**
     * Fills the stars one at a time, each 500 ms after the last. With total 2, star 1 appears at
     * about 500 ms and star 2 at about 1000 ms, and then scaleFinalView runs. Any star number
     * above 2 maps to ivStar3.
     */
    private fun revealStars(resultView: View, star: Int, total: Int) {
        resultView.postDelayed({
            val tvResultText = resultView.findViewById<TextView>(R.id.tvResultText)
            val llRating = resultView.findViewById<LinearLayout>(R.id.llRating)
            // Places the result text just below the rating row before each star is drawn.
            tvResultText.top = llRating.bottom
            val imageView = when (star) {
                1 -> resultView.findViewById<ImageView>(R.id.ivStar1)
                2 -> resultView.findViewById<ImageView>(R.id.ivStar2)
                else -> resultView.findViewById<ImageView>(R.id.ivStar3)
            }
            imageView.setImageDrawable(resources.getDrawable(R.drawable.star_large))
            scaleInView(imageView, 0)
            if (star == total) scaleFinalView(resultView) else revealStars(resultView, star + 1, total)
        }, 500)
    }

    /**
     * popupView is shared with showRestartDialog, so every call rewrites its message, button text
     * and both click listeners. Otherwise the listeners left by the other dialog would fire.
     */
    private fun showExitDialog() {
        FontUtils.applyBoldFontToTextView(popupView!!.findViewById<TextView>(R.id.tvMessage), this)
        FontUtils.applyBoldFontToButton(popupView!!.findViewById<Button>(R.id.tvAction), this)
        popupView!!.findViewById<TextView>(R.id.tvMessage).text = resources.getString(R.string.message_back_press)
        popupView!!.findViewById<Button>(R.id.tvAction).text = resources.getString(R.string.finish)
        // Finishing from here goes through leaveGameAction, which counts a loss for a game still
        // in progress and then follows the exit path.
        popupView!!.findViewById<Button>(R.id.tvAction).setOnClickListener {
            clearPopupContent()
            onPendingMoveResolved(state = leaveGameAction)
            // The per-level event is logged on every exit. The FirstSinglePResult events are
            // logged only while FIRSTTIME_SINGLEPLAYER_RESULT is unset, and that flag is shared by
            // every kind of result, so only the first result of any kind is logged that way.
            val eventName = "SinglePlayerResult_LeftInMiddle_$level"
            Analytics.logCustomEvent("SinglePlayerResult", "SinglePlayerResult", "SinglePlayerResult_LeftInMiddle", eventName)
            Analytics.logSelectContent(eventName, eventName, eventName)
            if (!Analytics.readFlag(this, "FIRSTTIME_SINGLEPLAYER_RESULT")) {
                val eventName = "LeftInMiddle_$level"
                Analytics.logCustomEvent("FirstSinglePResult", "FirstSinglePResult", "FirstSinglePResult_LeftInMiddle", eventName)
                Analytics.logSelectContent("FirstSinglePResult_$eventName", "FirstSinglePResult_$eventName", "FirstSinglePResult_$eventName")
                Analytics.saveFlag(this, "FIRSTTIME_SINGLEPLAYER_RESULT", true)
            }
        }
        // Closing only dismisses the dialog, and the game carries on.
        popupView!!.findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            clearPopupContent()
        }
        showPopupView(popupView!!)
    }

    /**
     * The first hole of the pair gets the cursor and the lower label, and the second hole gets the
     * label above it. The hand animation lasts 8000 ms and tears the overlay down only if this
     * hint is still showing at its end.
     */
    private fun showCaptureHint(holes: Pair<Hole, Hole>) {
        captureHintShown = true
        val hintView = layoutInflater.inflate(R.layout.capture_move_hint_view, findViewById<FrameLayout>(R.id.hintView), false)
        val ivCursor = hintView.findViewById<ImageView>(R.id.ivCursor)
        val layoutParams = ivCursor.layoutParams
        // The cursor is half the hole width and is shifted left by a quarter of itself. For a hole
        // 120 px wide it is 60 px, placed at centre.x minus 15.
        val cursorSize = holes.first.width().toInt()/2
        layoutParams.width = cursorSize
        layoutParams.height = cursorSize
        hintView.findViewById<ImageView>(R.id.ivCursor).layoutParams = layoutParams
        hintView.findViewById<ImageView>(R.id.ivCursor).x = holes.first.holeCenterPoint().x - cursorSize / 4
        hintView.findViewById<ImageView>(R.id.ivCursor).y = holes.first.holeCenterPoint().y
        findViewById<FrameLayout>(R.id.hintView).addView(hintView)
        // The label is centred on the hole by subtracting half of icon_180.
        hintView.findViewById<LinearLayout>(R.id.llHint).x = holes.first.holeCenterPoint().x - resources.getDimension(R.dimen.icon_180) / 2
        hintView.findViewById<LinearLayout>(R.id.llHint).y = holes.first.endPoint.y
        hintView.findViewById<LinearLayout>(R.id.llToHint).x = holes.second.startPoint.x - resources.getDimension(R.dimen.icon_180) / 2
        hintView.findViewById<LinearLayout>(R.id.llToHint).y = holes.second.startPoint.y - resources.getDimension(R.dimen.icon_90) + resources.getDimension(R.dimen.padding_24)
        findViewById<FrameLayout>(R.id.hintView).visibility = View.VISIBLE
        val springInterpolator = SpringInterpolator(0.4, 20.0)
        val hand = hintView.findViewById<ImageView>(R.id.ivCursor)
        hand.animate().scaleX(1.8f).scaleY(1.8f).translationY(hand.y).translationX(hand.x).setInterpolator(springInterpolator).setDuration(8000).withEndAction {
            if(captureHintShown) {
                onTurnEnded()
            }
        }.start()
        // Keeps the overlay above the board and the other views in the same parent.
        findViewById<FrameLayout>(R.id.hintView).bringToFront()
    }

    /**
     * Points at the human's hole 2, or at hole 1 if hole 2 holds exactly 5 stones. The overlay
     * stays for the 7000 ms of the hand animation unless a move clears it first.
     */
    private fun showFirstMoveHint() {
        firstMoveHintShown = true
        val hintView = layoutInflater.inflate(R.layout.first_move_hint_view, findViewById<FrameLayout>(R.id.hintView), false)
        var holePosition = 2
        var hole = board.getHole(Player.PLAYER_ONE, holePosition)
        if(hole.stones.size == 5) {
            holePosition = 1
            hole = board.getHole(Player.PLAYER_ONE, holePosition)
        }
        val ivCursor = hintView.findViewById<ImageView>(R.id.ivCursor)
        val layoutParams = ivCursor.layoutParams
        val cursorSize = hole.width().toInt() / 2
        layoutParams.width = cursorSize
        layoutParams.height = cursorSize
        hintView.findViewById<ImageView>(R.id.ivCursor).layoutParams = layoutParams
        hintView.findViewById<ImageView>(R.id.ivCursor).x = hole.holeCenterPoint().x - cursorSize / 4
        hintView.findViewById<ImageView>(R.id.ivCursor).y = hole.holeCenterPoint().y
        findViewById<FrameLayout>(R.id.hintView).addView(hintView)
        hintView.findViewById<LinearLayout>(R.id.llHint).x = hole.startPoint.x - resources.getDimension(R.dimen.icon_180) / 2
        hintView.findViewById<LinearLayout>(R.id.llHint).y = hole.endPoint.y
        findViewById<FrameLayout>(R.id.hintView).visibility = View.VISIBLE
        val springInterpolator = SpringInterpolator(0.4, 20.0)
        val hand = hintView.findViewById<ImageView>(R.id.ivCursor)
        hand.animate().scaleX(1.8f).scaleY(1.8f).translationY(hand.y).translationX(hand.x).setInterpolator(springInterpolator).setDuration(7000).withEndAction {
            if(firstMoveHintShown) {
                onTurnEnded()
            }
        }.start()
        findViewById<FrameLayout>(R.id.hintView).bringToFront()
    }

    /**
     * Has no cursor; the label sits beside the human's mancala, and it is removed after 5000 ms if
     * it is still showing.
     */
    private fun showFreeMoveHint() {
        freeMoveHintShown = true
        val hintView = layoutInflater.inflate(R.layout.free_move_hint_view, findViewById<FrameLayout>(R.id.hintView), false)
        val mancala = board.getMancala(Player.PLAYER_ONE)
        findViewById<FrameLayout>(R.id.hintView).addView(hintView)
        hintView.findViewById<LinearLayout>(R.id.llHint).x = mancala.endPoint.x - resources.getDimension(R.dimen.icon_220)
        hintView.findViewById<LinearLayout>(R.id.llHint).y = mancala.startPoint.y - resources.getDimension(R.dimen.icon_110) + resources.getDimension(R.dimen.padding_24)
        findViewById<FrameLayout>(R.id.hintView).visibility = View.VISIBLE
        hintView.postDelayed({
            if(freeMoveHintShown) {
                onTurnEnded()
            }
        }, 5000)
        findViewById<FrameLayout>(R.id.hintView).bringToFront()
    }

    /**
     * Returns at once for any result other than a win, a loss or a draw, such as IN_PROCESS or
     * PLAYER_ONE_LEFT. The outcome branches below differ only in sound, texts, icon and event
     * names.
     */
    private fun showGameResult() {
        val result = board.computeResult()
        if(result != GameResult.PLAYER_ONE_WIN && result != GameResult.PLAYER_TWO_WIN && result != GameResult.DRAW) return
        val resultView = layoutInflater.inflate(R.layout.game_result_view, findViewById<RelativeLayout>(R.id.popupContentView), false)
        FontUtils.applyBoldFontToTextView(resultView.findViewById<TextView>(R.id.tvResultText), this)
        FontUtils.applyBoldFontToButton(resultView.findViewById<Button>(R.id.tvPlayAgain), this)

        FontUtils.applyBoldFontToTextView(resultView.findViewById<TextView>(R.id.tvPlayerPoints), this)
        FontUtils.applyBoldFontToTextView(resultView.findViewById<TextView>(R.id.tvPlayerStones), this)
        // Shows the human's mancala count first, for example "30 - 18".
        resultView.findViewById<TextView>(R.id.tvPlayerStones).text = "${board.getMancala(Player.PLAYER_ONE).stones.size} - ${board.getMancala(Player.PLAYER_TWO).stones.size}"

        if(result == GameResult.DRAW) {
            SoundManager.playSound(SoundType.WIN_GAME)
            resultView.findViewById<TextView>(R.id.tvResultText).text = resources.getString(R.string.draw_match)
            resultView.findViewById<ImageView>(R.id.ivResultStatus).visibility = View.INVISIBLE
            resultView.findViewById<ImageView>(R.id.ivResultStatus).setImageDrawable(resources.getDrawable(R.drawable.thumbs_up))
            resultView.findViewById<Button>(R.id.tvPlayAgain).text = resources.getString(R.string.try_again)
            // Each branch logs a per-level event and, only on the first result recorded by the
            // shared flag, a FirstSinglePResult event too.
            val eventName = "Draw_$level"
            Analytics.logCustomEvent("SinglePlayerResult", "SinglePlayerResult", "SinglePlayerResult_Draw", eventName)
            Analytics.logSelectContent("SinglePlayerResult_$eventName", "SinglePlayerResult_$eventName", "SinglePlayerResult_$eventName")
            if(!Analytics.readFlag(this, "FIRSTTIME_SINGLEPLAYER_RESULT")) {
                Analytics.logCustomEvent("FirstSinglePResult", "FirstSinglePResult", "FirstSinglePResult_Draw", eventName)
                Analytics.logSelectContent("FirstSinglePResult_$eventName", "FirstSinglePResult_$eventName", "FirstSinglePResult_$eventName")
                Analytics.saveFlag(this, "FIRSTTIME_SINGLEPLAYER_RESULT", true)
            }
        } else if(result == GameResult.PLAYER_ONE_WIN) {
            SoundManager.playSound(SoundType.WIN_GAME)
            resultView.findViewById<TextView>(R.id.tvResultText).text = resources.getString(R.string.you_won)
            resultView.findViewById<ImageView>(R.id.ivResultStatus).visibility = View.INVISIBLE
            resultView.findViewById<ImageView>(R.id.ivResultStatus).setImageDrawable(resources.getDrawable(R.drawable.thumbs_up))
            resultView.findViewById<Button>(R.id.tvPlayAgain).text = resources.getString(R.string.play_again)
            val eventName = "Won_$level"
            Analytics.logCustomEvent("SinglePlayerResult", "SinglePlayerResult", "SinglePlayerResult_Won", eventName)
            Analytics.logSelectContent("SinglePlayerResult_$eventName", "SinglePlayerResult_$eventName", "SinglePlayerResult_$eventName")
            if(!Analytics.readFlag(this, "FIRSTTIME_SINGLEPLAYER_RESULT")) {
                Analytics.logCustomEvent("FirstSinglePResult", "FirstSinglePResult", "FirstSinglePResult_Won", eventName)
                Analytics.logSelectContent("FirstSinglePResult_$eventName", "FirstSinglePResult_$eventName", "FirstSinglePResult_$eventName")
                Analytics.saveFlag(this, "FIRSTTIME_SINGLEPLAYER_RESULT", true)
            }
        } else {
            SoundManager.playSound(SoundType.LOOSE_GAME)
            resultView.findViewById<TextView>(R.id.tvResultText).text = resources.getString(R.string.you_lost)
            resultView.findViewById<ImageView>(R.id.ivResultStatus).visibility = View.INVISIBLE
            resultView.findViewById<ImageView>(R.id.ivResultStatus).setImageDrawable(resources.getDrawable(R.drawable.broken_heart))
            resultView.findViewById<Button>(R.id.tvPlayAgain).text = resources.getString(R.string.try_again)
            val eventName = "Lost_$level"
            Analytics.logCustomEvent("SinglePlayerResult", "SinglePlayerResult", "SinglePlayerResult_Lost", eventName)
            Analytics.logSelectContent("SinglePlayerResult_$eventName", "SinglePlayerResult_$eventName", "SinglePlayerResult_$eventName")
            if(!Analytics.readFlag(this, "FIRSTTIME_SINGLEPLAYER_RESULT")) {
                Analytics.logCustomEvent("FirstSinglePResult", "FirstSinglePResult", "FirstSinglePResult_Lost", eventName)
                Analytics.logSelectContent("FirstSinglePResult_$eventName", "FirstSinglePResult_$eventName", "FirstSinglePResult_$eventName")
                Analytics.saveFlag(this, "FIRSTTIME_SINGLEPLAYER_RESULT", true)
            }
        }

        // Stars are worked out here, before onResetBoard below, because calculateStars reads the
        // mancala counts.
        val stars = calculateStars(result)
        if(stars > 0) {
            revealStars(resultView, 1, stars)
        } else {
            scaleFinalView(resultView)
        }
        // Play again goes through playAgainAction: an ad if one is loaded, then a restart.
        resultView.findViewById<Button>(R.id.tvPlayAgain).setOnClickListener {
            clearPopupContent()
            onPendingMoveResolved(state = playAgainAction)
            Analytics.logCustomEvent("SinglePlayerPlayAgainClicked", "SinglePlayerPlayAgainClicked", "SinglePlayerPlayAgainClicked", "SinglePlayerPlayAgainClicked")
        }
        // Close goes through closeAction: an ad if one is loaded, then finish.
        resultView.findViewById<ImageView>(R.id.ivResultClose).setOnClickListener {
            clearPopupContent()
            onPendingMoveResolved(state = closeAction)
            Analytics.logCustomEvent("SinglePlayerCloseClicked", "SinglePlayerCloseClicked", "SinglePlayerCloseClicked", "SinglePlayerCloseClicked")
        }
        showPopupView(resultView)

        // The board is reset after the popup and the stars are built. The score record below uses
        // only result and stars, which were captured earlier.
        onResetBoard()
        // Loads the score record, marks this level unlocked and adds one to the win, draw or loss
        // count. The rating only rises: a stored 2 becomes 3 after a 3-star win but stays 2 after
        // a 1-star win. The record is then written back.
        SinglePlayerDao.run {
            val levelScoreModel = getLevelScore(-1)
            levelScoreModel.setUnlocked(level, true)
            if (result == GameResult.PLAYER_ONE_WIN) {
                levelScoreModel.setWinCount(level, levelScoreModel.getWinCount(level) + 1)
                if (stars > levelScoreModel.getRating(level)) levelScoreModel.setRating(level, stars)
            } else if (result == GameResult.DRAW) {
                levelScoreModel.setDrawCount(level, levelScoreModel.getDrawCount(level) + 1)
            } else levelScoreModel.setLoseCount(level, levelScoreModel.getLoseCount(level) + 1)
            insertLevelScore(null, levelScoreModel)
        }
    }

    /**
     * Uses the same shared popupView as the exit dialog and rewrites every text and listener. The
     * action goes through stateEnd, which counts a loss for a game still in progress and then goes
     * to playAgainAction.
     */
    private fun showRestartDialog() {
        FontUtils.applyBoldFontToTextView(popupView!!.findViewById<TextView>(R.id.tvMessage), this)
        FontUtils.applyBoldFontToButton(popupView!!.findViewById<Button>(R.id.tvAction), this)
        popupView!!.findViewById<TextView>(R.id.tvMessage).text = resources.getString(R.string.message_restart)
        popupView!!.findViewById<Button>(R.id.tvAction).text = resources.getString(R.string.restart)
        popupView!!.findViewById<Button>(R.id.tvAction).setOnClickListener {
            clearPopupContent()
            onPendingMoveResolved(state = stateEnd)
            val eventName = "SinglePlayerResult_Restarted_$level"
            Analytics.logCustomEvent("SinglePlayerResult", "SinglePlayerResult", "SinglePlayerResult_Restarted", eventName)
            Analytics.logSelectContent(eventName, eventName, eventName)
            if (!Analytics.readFlag(this, "FIRSTTIME_SINGLEPLAYER_RESULT")) {
                val eventName = "Restarted_$level"
                Analytics.logCustomEvent("FirstSinglePResult", "FirstSinglePResult", "FirstSinglePResult_Restarted", "FirstSinglePResult_$eventName")
                Analytics.logSelectContent("FirstSinglePResult_$eventName", "FirstSinglePResult_$eventName", "FirstSinglePResult_$eventName")
                Analytics.saveFlag(this, "FIRSTTIME_SINGLEPLAYER_RESULT", true)
            }
        }
        popupView!!.findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            clearPopupContent()
        }
        showPopupView(popupView!!)
    }

    /**
     * currentPlayer was already picked in onCreate, so this popup only announces it. It is
     * dismissed automatically after 3000 ms unless the close button gets there first, and any
     * exception while building it is logged.
     */
    private fun showTossResult() {
        try {
            val tossView = layoutInflater.inflate(R.layout.toss_view, findViewById<RelativeLayout>(R.id.popupContentView), false)
            FontUtils.applyBoldFontToTextView(tossView.findViewById<TextView>(R.id.tossText), this)
            if (currentPlayer == Player.PLAYER_ONE) {
                SoundManager.playSound(SoundType.WIN_GAME)
                tossView.findViewById<TextView>(R.id.tossText).text = resources.getString(R.string.won_toss)
                tossView.findViewById<ImageView>(R.id.ivTossResult).setImageDrawable(resources.getDrawable(R.drawable.thumbs_up))
            } else {
                SoundManager.playSound(SoundType.LOOSE_GAME)
                tossView.findViewById<TextView>(R.id.tossText).text = resources.getString(R.string.lost_toss)
                tossView.findViewById<ImageView>(R.id.ivTossResult).setImageDrawable(resources.getDrawable(R.drawable.broken_heart))
            }
            tossView.findViewById<ImageView>(R.id.ivTossClose).setOnClickListener { onTossDismissed() }
            tossPopupShown = true
            showPopupView(tossView)
            tossView.postDelayed({ if(tossPopupShown) { onTossDismissed() } }, 3000)
        }catch(e: Exception) {
            CrashLogger.logException(OnlineGamePlayActivity::class.java.simpleName, e)
        }
    }

    /**
     * Starts a new instance with FLAG_ACTIVITY_CLEAR_TOP and finishes this one, so the new game
     * reads the level again and picks the first player again.
     */
    private fun restartActivity() {
        startActivity(Intent(this, SinglePlayerGamePlayActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP })
        finish()
    }

    /**
     * Does nothing unless the hint overlay is visible. It clears all three on-screen flags, so
     * pending hint timers and animation ends become no-ops, then hides and empties the overlay.
     */
    override fun onTurnEnded() {
        if(findViewById<FrameLayout>(R.id.hintView).visibility == View.VISIBLE) {
            firstMoveHintShown = false
            freeMoveHintShown = false
            captureHintShown = false
            findViewById<FrameLayout>(R.id.hintView).visibility = View.INVISIBLE
            findViewById<FrameLayout>(R.id.hintView).removeAllViews()
        }
    }

    /**
     * Shows at most one hint per call, and the first-move hint takes priority. The capture hint
     * keeps its flag until board.findCapture returns a pair, so it is checked on every human turn
     * until a capture exists. Each hint adds one to its stored counter when it is shown.
     */
    fun showPlayerTurn() {
        if(showFirstMoveHint) {
            showFirstMoveHint = false
            val count = PrefDao.getInt(this, "PREF_FIRST_MOVE_HINT_COUNT", 0)
            PrefDao.putInt(this, "PREF_FIRST_MOVE_HINT_COUNT", count + 1)
            showFirstMoveHint()
        }else if(showCaptureMoveHint) {
            val holes = board.findCapture(Player.PLAYER_ONE)
            if(holes != null) {
                showCaptureMoveHint = false
                val countCapture = PrefDao.getInt(this, "PREF_CAPTURE_MOVE_HINT_COUNT", 0)
                PrefDao.putInt(this, "PREF_CAPTURE_MOVE_HINT_COUNT", countCapture + 1)
                showCaptureHint(holes)
            }
        }
        showTurnMessage(stateStart, "Your Turn")
        setInputEnabled(enabled = true)
        findViewById<SquareProgressView>(R.id.playerOneProgress).setIndeterminate(true)
        findViewById<SquareProgressView>(R.id.playerTwoProgress).resetProgress()
        findViewById<TextView>(R.id.tvPlayerOne).setTextColor(resources.getColor(R.color.red_dark))
        findViewById<TextView>(R.id.tvPlayerTwo).setTextColor(resources.getColor(R.color.transparent))
    }

    /**
     * Mirrors showPlayerTurn with the highlight and progress indicator on the computer's side, and
     * it shows no hints.
     */
    fun showComputerTurn() {
        showTurnMessage(stateStart, "Computer Turn")
        setInputEnabled(enabled = true)
        findViewById<SquareProgressView>(R.id.playerOneProgress).resetProgress()
        findViewById<SquareProgressView>(R.id.playerTwoProgress).setIndeterminate(true)
        findViewById<TextView>(R.id.tvPlayerOne).setTextColor(resources.getColor(R.color.transparent))
        findViewById<TextView>(R.id.tvPlayerTwo).setTextColor(resources.getColor(R.color.red_dark))
    }

    /**
     * The chooser is built here, after onCreate has set level. Each hint is allowed while its
     * counter is below 3: a stored 2 allows one more showing, which raises it to 3 and turns that
     * hint off for later games. isHintPending gets its own counter with the same limit.
     */
    override fun onBoardLaidOut() {
        ai = AiMoveChooser(level, Player.PLAYER_TWO)
        setupBoardViews()
        findViewById<TextView>(R.id.tvPlayerOne).text = resources.getString(R.string.player_you)
        findViewById<TextView>(R.id.tvPlayerTwo).text = resources.getString(R.string.player_computer)
        findViewById<ImageView>(R.id.ivPlayerTwo).setImageDrawable(resources.getDrawable(R.drawable.ic_computer_player))
        val player = SelriVioSDK.getInstance().user
        if (player != null) SelriVioSDK.getInstance().setPlayerImage(this, player.playerImg, findViewById<ImageView>(R.id.ivPlayerOne), false)
        else findViewById<ImageView>(R.id.ivPlayerOne).setImageDrawable(resources.getDrawable(R.drawable.ic_player_one_placeholder))

        showFirstMoveHint = PrefDao.getInt(this, "PREF_FIRST_MOVE_HINT_COUNT", 0) < 3
        showFreeMoveHint = PrefDao.getInt(this, "PREF_FREE_MOVE_HINT_COUNT", 0) < 3
        showCaptureMoveHint = PrefDao.getInt(this, "PREF_CAPTURE_MOVE_HINT_COUNT", 0) < 3
        isHintPending = PrefDao.getInt(this, "PREF_CAPTURING_MOVE_HINT_COUNT", 0) < 3
        // The toss popup starts the game flow, because the first turn begins only when it is
        // dismissed.
        showTossResult()
        findViewById<ImageView>(R.id.btnRestart).visibility = View.VISIBLE
    }

    /**
     * With a popup open, Back closes it, and if the game has already ended it also goes through
     * closeAction, which shows an ad if one is loaded and then finishes. With no popup open, it
     * opens the exit dialog.
     */
    override fun onBackPressed() {
        try {
            if (findViewById<RelativeLayout>(R.id.popupContentView).visibility == View.VISIBLE) {
                clearPopupContent()
                if(board.computeResult() != GameResult.IN_PROCESS) onPendingMoveResolved(state = closeAction)
            } else showExitDialog() } catch (e: Exception) { CrashLogger.logException(OnlineGamePlayActivity::class.java.simpleName, e) }
    }

    /**
     * animationMode is set ahead of super.onCreate, so the base class's own onCreate already sees
     * 1. The level is read before the first player is picked, because the pick depends on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        animationMode = 1
        super.onCreate(savedInstanceState)
        level = CacheCleaner.getSinglePlayerDifficulty(this)
        currentPlayer = PlayerPicker.pickFirstPlayer(level)

        findViewById<ImageView>(R.id.btnRestart).setOnClickListener {
            showRestartDialog()
        }

        Analytics.logItemSelected("SinglePlayerGamePlayActivity")
    }

    /**
     * Stores the board state, then either shows the result or continues play. Without an extra
     * turn the player switches; with one, the same player moves again, and the human may see the
     * free-move hint.
     */
    override fun finishTurn(extraTurn: Boolean) {
        board.uploadBoardState()
        if (board.computeResult() != GameResult.IN_PROCESS) showGameResult()
        else {
            setInputEnabled(enabled = true)
            if (!extraTurn) {
                currentPlayer = currentPlayer.opponentTurn()
                if (currentPlayer == Player.PLAYER_ONE) showPlayerTurn() else showComputerTurn()
            }
            else {
                if(currentPlayer == Player.PLAYER_ONE) {
                    showTurnMessage(stateFreeTurn, "Your Free Turn")
                    if (showFreeMoveHint) {
                        showFreeMoveHint = false
                        val count = PrefDao.getInt(this, "PREF_FREE_MOVE_HINT_COUNT", 0)
                        PrefDao.putInt(this, "PREF_FREE_MOVE_HINT_COUNT", count + 1)
                        showFreeMoveHint()
                    }
                }else showTurnMessage(stateFreeTurn, "Computer Free Turn")
            }
            // This covers both a normal computer turn and a computer free turn, and the move
            // starts 1500 ms later.
            if(currentPlayer == Player.PLAYER_TWO) {
                boardView.postDelayed({
                    playComputerMove()
                }, 1500)
            }
        }
    }

    /**
     * Outcome states chain into each other. closeAction and playAgainAction show an interstitial
     * when one is loaded, after setPendingState stores the follow-up state: finishAction to
     * finish, or restartAction to restart. With no ad loaded they go straight to finishing or
     * restarting.
     */
    override fun onPendingMoveResolved(state: Int) {
        if (state == finishAction) finish()
        else if (state == closeAction) {
            if(interstitialAd != null) {
                setPendingState(state = finishAction)
                interstitialAd!!.show(this@SinglePlayerGamePlayActivity)
            }else onPendingMoveResolved(state = finishAction)
        } else if (state == playAgainAction) {
            if(interstitialAd != null) {
                setPendingState(state = restartAction)
                interstitialAd!!.show(this@SinglePlayerGamePlayActivity)
            }else restartActivity()
        } else if(state == restartAction) restartActivity()
        else if (state == leaveGameAction) {
            // A game that has already ended is left as it is. An abandoned game is marked
            // PLAYER_ONE_LEFT, counted as a loss for this level, reset, and then closed through
            // closeAction.
            if (board.computeResult() == GameResult.IN_PROCESS) {
                board.gameResult = GameResult.PLAYER_ONE_LEFT
                val levelScoreModel = SinglePlayerDao.getLevelScore(-1)
                levelScoreModel.setUnlocked(level, true)
                levelScoreModel.setLoseCount(level, levelScoreModel.getLoseCount(level) + 1)
                SinglePlayerDao.insertLevelScore(null, levelScoreModel)
                onResetBoard()
                onPendingMoveResolved(state = closeAction)
            }
        } else if (state == stateEnd) {
            // Same bookkeeping as leaveGameAction, but the chain continues to playAgainAction, so
            // a restart from the toolbar counts as a loss and then starts a new game.
            if (board.computeResult() == GameResult.IN_PROCESS) {
                board.gameResult = GameResult.PLAYER_ONE_LEFT
                val levelScoreModel = SinglePlayerDao.getLevelScore(-1)
                levelScoreModel.setUnlocked(level, true)
                levelScoreModel.setLoseCount(level, levelScoreModel.getLoseCount(level) + 1)
                SinglePlayerDao.insertLevelScore(null, levelScoreModel)
                onResetBoard()
                onPendingMoveResolved(state = playAgainAction)
            }
        }
    }
}
