package com.selrivio.mancala.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.selrivio.mancala.R
import com.selrivio.mancala.helpers.SoundManager
import com.selrivio.mancala.model.Player
import com.selrivio.mancala.model.SoundType
import com.selrivio.mancala.model.game.GameResult
import com.selrivio.mancala.util.CrashLogger
import com.selrivio.mancala.util.FontUtils
import com.selrivio.mancala.analytics.Analytics
import com.selrivio.mancala.view.utils.SquareProgressView
import com.google.android.gms.ads.AdView

class MultiPlayerActivity : BaseGamePlayActivity() {

    private var tossPending: Boolean = false


    /**
     * popupView is shared with the leave-game popup. Text and listeners are reassigned on every
     * call, because setOnClickListener replaces whatever the other popup installed.
     */
    private fun showRestartPopup() {
        val textView = popupView!!.findViewById<TextView>(R.id.tvMessage)
        FontUtils.applyBoldFontToTextView(textView, this)
        val button = popupView!!.findViewById<Button>(R.id.tvAction)
        FontUtils.applyBoldFontToButton(button, this)
        (popupView!!.findViewById<View>(R.id.tvMessage) as TextView).text = resources.getString(R.string.message_restart)
        (popupView!!.findViewById<View>(R.id.tvAction) as Button).text = resources.getString(R.string.restart)
        (popupView!!.findViewById<View>(R.id.tvAction) as Button).setOnClickListener {
            clearPopupContent()
            // stateEnd restarts only a game still in progress. After the game has ended, this
            // button just closes the popup.
            onPendingMoveResolved(stateEnd)
            Analytics.logCustomEvent(
                "MultiPlayerResult",
                "MultiPlayerResult",
                "MultiPlayerResult_Restarted",
                "Restarted"
            )
            Analytics.logSelectContent(
                "MultiPlayerResult_Restarted",
                "MultiPlayerResult_Restarted",
                "MultiPlayerResult_Restarted"
            )
            // Logs the first-result events only if no outcome has set the shared flag yet, then
            // sets it so they are sent once.
            val first = Analytics.readFlag(
                this@MultiPlayerActivity, "FIRSTTIME_MULTIPLAYER_RESULT"
            )
            if (!first) {
                Analytics.logCustomEvent(
                    "FirstMultiPResult",
                    "FirstMultiPResult",
                    "FirstMultiPResult_Restarted",
                    "Restarted"
                )
                Analytics.logSelectContent(
                    "FirstMultiPResult_Restarted",
                    "FirstMultiPResult_Restarted",
                    "FirstMultiPResult_Restarted"
                )
                Analytics.saveFlag(this@MultiPlayerActivity, "FIRSTTIME_MULTIPLAYER_RESULT", true)
            }
        }
        (popupView!!.findViewById<View>(R.id.ivClose) as ImageView).setOnClickListener { clearPopupContent() }
        showPopupView(popupView!!)
    }


    private fun showTossView() {
        try {
            val tossResultView = layoutInflater.inflate(
                R.layout.toss_view,
                findViewById<View>(R.id.popupContentView) as RelativeLayout,
                false
            )

            val textView = tossResultView.findViewById<TextView>(R.id.tossText)
            FontUtils.applyBoldFontToTextView(textView, this)
            SoundManager.playSound(SoundType.WIN_GAME)
            (tossResultView.findViewById<View>(R.id.ivTossResult) as ImageView).setImageDrawable(resources.getDrawable(R.drawable.thumbs_up))

            if (currentPlayer == Player.PLAYER_ONE) {
                (tossResultView.findViewById<View>(R.id.tossText) as TextView).text =
                    resources.getString(R.string.player_one_won_toss)

            } else {
                (tossResultView.findViewById<View>(R.id.tossText) as TextView).text =
                    resources.getString(R.string.player_two_won_toss)

            }
            (tossResultView.findViewById<View>(R.id.ivTossClose) as ImageView).setOnClickListener { startFirstTurn() }
            // Set before the popup appears so the delayed callback below sees it. startFirstTurn
            // clears it.
            tossPending = true

            showPopupView(tossResultView)

            // Auto-starts the first turn 3000 ms after the toss is shown. The tossPending check
            // makes this a no-op if the close button already started the turn.
            tossResultView.postDelayed({
                if (tossPending) {
                    startFirstTurn()
                }
            }, 3000)
        } catch (e: java.lang.Exception) {
            // Failures while building the toss popup are logged, not rethrown. If one happens
            // before tossPending is set, no first turn is started from here.
            val tag = OnlineGamePlayActivity::class.java.simpleName
            CrashLogger.logException(tag, e)

        }
    }


    /**
     * Starts a fresh instance of this screen and finishes the current one, so the new game does
     * not stack on top of the old one.
     */
    private fun restartActivity() {
        val i = Intent(this, MultiPlayerActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(i)
        finish()
    }

    /**
     * Shared by the close button and the timed auto-start. Clearing tossPending first stops the
     * timer from starting the turn a second time.
     */
    private fun startFirstTurn() {
        tossPending = false
        clearPopupContent()

        // The toss winner in currentPlayer moves first. The ad banner is revealed only once play
        // begins.
        if (currentPlayer == Player.PLAYER_TWO) {

            setPlayerTwoTurn()
        } else {

            setPlayerOneTurn()
        }

        (findViewById<View>(R.id.adView) as AdView).visibility = View.VISIBLE

    }


    /**
     * Player labels and avatars are filled in before the toss popup appears over the board.
     */
    override fun onBoardLaidOut() {
        setupBoardViews()
        (findViewById<View>(R.id.tvPlayerOne) as TextView).text = resources.getString(R.string.player_one)
        (findViewById<View>(R.id.tvPlayerTwo) as TextView).text = resources.getString(R.string.player_two)
        (findViewById<View>(R.id.ivPlayerTwo) as ImageView).setImageDrawable(resources.getDrawable(R.drawable.ic_player_two_placeholder))

        (findViewById<View>(R.id.ivPlayerOne) as ImageView).setImageDrawable(resources.getDrawable(R.drawable.ic_player_one_placeholder))
        // The first turn does not start here; it waits for the toss popup to be closed or to time
        // out.
        showTossView()
        (findViewById<View>(R.id.btnRestart) as ImageView).visibility = View.VISIBLE
    }


    override fun onTurnEnded() {

    }

    /**
     * The argument is compared only against the state constants, never used as a count. Each
     * branch either ends the screen or moves on to another state. A state whose guard fails does
     * nothing.
     */
    override fun onPendingMoveResolved(moveSeedCount: Int) {

        if (moveSeedCount == stateSow) {
            finish()
        } else if (moveSeedCount == stateTransfer) {
            // With an ad loaded, selectedIndex is set to stateSow and the ad is shown instead of
            // finishing now. Without one, stateSow runs at once.
            if (interstitialAd != null) {
                selectedIndex = stateSow
                interstitialAd!!.show(this)
            } else
                onPendingMoveResolved(stateSow)

        } else if (moveSeedCount == stateCounter) {
            // Same pattern as stateTransfer, but stateStore is stored, and the fallback recreates
            // the activity.
            if (interstitialAd != null) {
                selectedIndex = stateStore
                interstitialAd!!.show(this)
            } else
                restartActivity()

        } else if (moveSeedCount == stateStore) {
            restartActivity()
        } else if (moveSeedCount == holesPerSide) {
            if (board.computeResult() == GameResult.IN_PROCESS) {
                board.gameResult = GameResult.PLAYER_ONE_LEFT
                onResetBoard()
                onPendingMoveResolved(stateTransfer)
            }
        } else if (moveSeedCount == stateEnd) {
            if (board.computeResult() == GameResult.IN_PROCESS) {
                board.gameResult = GameResult.PLAYER_ONE_LEFT
                onResetBoard()
                onPendingMoveResolved(stateCounter)
            }
        }
    }

    /**
     * Checks for a decided game before handing over the turn, so no turn message follows the last
     * move.
     */
    override fun finishTurn(repeat: Boolean) {
        if (board.computeResult() != GameResult.IN_PROCESS) {
            showGameResult()
        } else {
            // Input is re-enabled only while the game is still in progress.
            inputEnabled = true
            // A repeat keeps the same player and only shows the free-turn message. Otherwise the
            // turn passes to the opponent.
            if (!repeat) {
                currentPlayer = currentPlayer.opponentTurn()
                if (currentPlayer == Player.PLAYER_ONE) {
                    setPlayerOneTurn()
                } else
                    setPlayerTwoTurn()
            } else if (currentPlayer == Player.PLAYER_ONE) {
                showTurnMessage(stateFreeTurn, "Player One Free Turn")
            } else {
                showTurnMessage(stateFreeTurn, "Player Two Free Turn")
            }
        }
    }

    override fun onBackPressed() {
        try {
            // A visible popup is closed rather than prompting to leave. If the game is already
            // decided, closing it also leaves the screen via stateTransfer.
            if ((findViewById<View>(R.id.popupContentView) as RelativeLayout).visibility == View.VISIBLE) {

                clearPopupContent()
                if (board.computeResult() != GameResult.IN_PROCESS) {
                    onPendingMoveResolved(stateTransfer)
                }
            } else {
                // Back during play asks for confirmation instead of leaving directly.
                showLeaveGamePopup()
            }
        } catch (e: Exception) {
            val tag = OnlineGamePlayActivity::class.java.simpleName
            CrashLogger.logException(tag, e)
        }
    }

    private fun showLeaveGamePopup() {
        val textView = popupView!!.findViewById<TextView>(R.id.tvMessage)
        FontUtils.applyBoldFontToTextView(textView, this)
        val button = popupView!!.findViewById<Button>(R.id.tvAction)
        FontUtils.applyBoldFontToButton(button, this)
        (popupView!!.findViewById<View>(R.id.tvMessage) as TextView).text = resources.getString(R.string.message_back_press)
        (popupView!!.findViewById<View>(R.id.tvAction) as Button).text = resources.getString(R.string.finish)
        (popupView!!.findViewById<View>(R.id.tvAction) as Button).setOnClickListener {
            clearPopupContent()
            // holesPerSide is used here as the leave-game state code; see onPendingMoveResolved.
            onPendingMoveResolved(holesPerSide)
            Analytics.logCustomEvent(
                "MultiPlayerResult",
                "MultiPlayerResult",
                "MultiPlayerResult_LeftInMiddle",
                "LeftInMiddle"
            )
            Analytics.logSelectContent(
                "MultiPlayerResult_LeftInMiddle",
                "MultiPlayerResult_LeftInMiddle",
                "MultiPlayerResult_LeftInMiddle"
            )

            val first = Analytics.readFlag(
                this@MultiPlayerActivity, "FIRSTTIME_MULTIPLAYER_RESULT"
            )
            if (!first) {
                Analytics.logCustomEvent(
                    "FirstMultiPResult",
                    "FirstMultiPResult",
                    "FirstMultiPResult_LeftInMiddle",
                    "LeftInMiddle"
                )
                Analytics.logSelectContent(
                    "FirstMultiPResult_LeftInMiddle",
                    "FirstMultiPResult_LeftInMiddle",
                    "FirstMultiPResult_LeftInMiddle"
                )
                Analytics.saveFlag(this@MultiPlayerActivity, "FIRSTTIME_MULTIPLAYER_RESULT", true)
            }
        }
        (popupView!!.findViewById<View>(R.id.ivClose) as ImageView).setOnClickListener { clearPopupContent() }
        showPopupView(popupView!!)
    }


    private fun showGameResult() {

        val result = board.computeResult()
        // Only win or draw results get a popup. Any other result, such as PLAYER_ONE_LEFT or
        // IN_PROCESS, shows nothing, and the board is not reset here.
        if (result == GameResult.PLAYER_ONE_WIN || result == GameResult.PLAYER_TWO_WIN || result == GameResult.DRAW) {
            val gameFinishView = layoutInflater.inflate(
                R.layout.game_result_view,
                findViewById<View>(R.id.popupContentView) as RelativeLayout,
                false
            )
            val textViewGameResult = gameFinishView.findViewById<TextView>(R.id.tvResultText)
            FontUtils.applyBoldFontToTextView(textViewGameResult, this)
            val button = gameFinishView.findViewById<Button>(R.id.tvPlayAgain)
            FontUtils.applyBoldFontToButton(button, this)


            val textViewStoneTitle = gameFinishView.findViewById<TextView>(R.id.tvPlayerPoints)
            FontUtils.applyBoldFontToTextView(textViewStoneTitle, this)

            val textViewCollectedStones = gameFinishView.findViewById<TextView>(R.id.tvPlayerStones)
            FontUtils.applyBoldFontToTextView(textViewCollectedStones, this)

            // The score always puts the winner's store first; a draw uses player one first. For
            // example, if player two holds 30 and player one 18, the text is "30 - 18".
            if (result == GameResult.DRAW) {
                (gameFinishView.findViewById<View>(R.id.tvPlayerStones) as TextView).text =
                    board.getMancala(Player.PLAYER_ONE).stones.size.toString() + " - " + board.getMancala(
                        Player.PLAYER_TWO
                    ).stones.size
                SoundManager.playSound(SoundType.WIN_GAME)

                (gameFinishView.findViewById<View>(R.id.tvResultText) as TextView).text = resources.getString(R.string.draw_match)
                (gameFinishView.findViewById<View>(R.id.ivResultStatus) as ImageView).visibility = View.INVISIBLE
                (gameFinishView.findViewById<View>(R.id.ivResultStatus) as ImageView).setImageDrawable(resources.getDrawable(R.drawable.thumbs_up))

                (gameFinishView.findViewById<View>(R.id.tvPlayAgain) as Button).text = resources.getString(R.string.try_again)

                Analytics.logCustomEvent("MultiPlayerResult", "MultiPlayerResult", "MultiPlayerResult_Draw", "Draw")
                Analytics.logSelectContent("MultiPlayerResult_Draw", "MultiPlayerResult_Draw", "MultiPlayerResult_Draw")
                // This flag key is shared by the restart, leave, draw and win paths. Whichever
                // outcome happens first gets the one-time "FirstMultiPResult" events, and the flag
                // then blocks all later ones.
                val first = Analytics.readFlag(
                    this@MultiPlayerActivity, "FIRSTTIME_MULTIPLAYER_RESULT"
                )
                if (!first) {
                    Analytics.logCustomEvent(
                        "FirstMultiPResult",
                        "FirstMultiPResult",
                        "FirstMultiPResult_Draw",
                        "Draw"
                    )
                    Analytics.logSelectContent(
                        "FirstMultiPResult_Draw",
                        "FirstMultiPResult_Draw",
                        "FirstMultiPResult_Draw"
                    )
                    Analytics.saveFlag(this@MultiPlayerActivity, "FIRSTTIME_MULTIPLAYER_RESULT", true)
                }


            } else if (result == GameResult.PLAYER_ONE_WIN) {

                (gameFinishView.findViewById<View>(R.id.tvPlayerStones) as TextView).text =
                    board.getMancala(Player.PLAYER_ONE).stones.size.toString() + " - " + board.getMancala(
                        Player.PLAYER_TWO
                    ).stones.size
                SoundManager.playSound(SoundType.WIN_GAME)


                (gameFinishView.findViewById<View>(R.id.tvResultText) as TextView).text = resources.getString(R.string.player_one_won)
                (gameFinishView.findViewById<View>(R.id.ivResultStatus) as ImageView).visibility = View.INVISIBLE
                (gameFinishView.findViewById<View>(R.id.ivResultStatus) as ImageView).setImageDrawable(resources.getDrawable(R.drawable.thumbs_up))

                (gameFinishView.findViewById<View>(R.id.tvPlayAgain) as Button).text = resources.getString(R.string.play_again)

                Analytics.logCustomEvent("MultiPlayerResult", "MultiPlayerResult", "MultiPlayerResult_Won", "Won")
                Analytics.logSelectContent("MultiPlayerResult_Won", "MultiPlayerResult_Won", "MultiPlayerResult_Won")
                val first = Analytics.readFlag(
                    this@MultiPlayerActivity, "FIRSTTIME_MULTIPLAYER_RESULT"
                )
                if (!first) {
                    Analytics.logCustomEvent(
                        "FirstMultiPResult",
                        "FirstMultiPResult",
                        "FirstMultiPResult_Won",
                        "Won"
                    )
                    Analytics.logSelectContent(
                        "FirstMultiPResult_Won",
                        "FirstMultiPResult_Won",
                        "FirstMultiPResult_Won"
                    )
                    Analytics.saveFlag(this@MultiPlayerActivity, "FIRSTTIME_MULTIPLAYER_RESULT", true)
                }

            } else {


                (gameFinishView.findViewById<View>(R.id.tvPlayerStones) as TextView).text =
                    board.getMancala(Player.PLAYER_TWO).stones.size.toString() + " - " + board.getMancala(
                        Player.PLAYER_ONE
                    ).stones.size
                SoundManager.playSound(SoundType.WIN_GAME)

                (gameFinishView.findViewById<View>(R.id.tvResultText) as TextView).text = resources.getString(R.string.player_two_won)
                (gameFinishView.findViewById<View>(R.id.ivResultStatus) as ImageView).visibility = View.INVISIBLE
                (gameFinishView.findViewById<View>(R.id.ivResultStatus) as ImageView).setImageDrawable(
                    resources.getDrawable(R.drawable.broken_heart)
                )
                (gameFinishView.findViewById<View>(R.id.tvPlayAgain) as Button).text = resources.getString(R.string.try_again)

                Analytics.logCustomEvent("MultiPlayerResult", "MultiPlayerResult", "MultiPlayerResult_Won", "Won")
                Analytics.logSelectContent("MultiPlayerResult_Won", "MultiPlayerResult_Won", "MultiPlayerResult_Won")
                val first = Analytics.readFlag(
                    this@MultiPlayerActivity, "FIRSTTIME_MULTIPLAYER_RESULT"
                )
                if (!first) {
                    Analytics.logCustomEvent(
                        "FirstMultiPResult",
                        "FirstMultiPResult",
                        "FirstMultiPResult_Won",
                        "Won"
                    )
                    Analytics.logSelectContent(
                        "FirstMultiPResult_Won",
                        "FirstMultiPResult_Won",
                        "FirstMultiPResult_Won"
                    )
                    Analytics.saveFlag(this@MultiPlayerActivity, "FIRSTTIME_MULTIPLAYER_RESULT", true)
                }
            }

            (gameFinishView.findViewById<View>(R.id.llRating) as LinearLayout).visibility = View.GONE
            scaleFinalView(gameFinishView)

            (gameFinishView.findViewById<View>(R.id.tvPlayAgain) as Button).setOnClickListener {
                clearPopupContent()
                onPendingMoveResolved(stateCounter)
                Analytics.logCustomEvent(
                    "MultiPlayerPlayAgainClicked",
                    "MultiPlayerPlayAgainClicked",
                    "MultiPlayerPlayAgainClicked",
                    "MultiPlayerPlayAgainClicked"
                )
            }

            (gameFinishView.findViewById<View>(R.id.ivResultClose) as ImageView).setOnClickListener {
                clearPopupContent()
                onPendingMoveResolved(stateTransfer)

                Analytics.logCustomEvent(
                    "MultiPlayerCloseClicked",
                    "MultiPlayerCloseClicked",
                    "MultiPlayerCloseClicked",
                    "MultiPlayerCloseClicked"
                )
            }
            showPopupView(gameFinishView)
            // Runs after the stone counts have been read into the popup text. Resetting earlier
            // would make the score show the reset board.
            onResetBoard()
        }
    }


    /**
     * OnCreate method
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Both fields are assigned before super.onCreate, so they already hold these values during
        // the base class's setup.
        animationMode = 2
        currentPlayer = Player.PLAYER_ONE
        super.onCreate(savedInstanceState)

        (findViewById<View>(R.id.btnRestart) as ImageView).setOnClickListener { showRestartPopup() }
        Analytics.logItemSelected("MultiPlayerActivity")
    }

    /**
     * Highlights player one and re-enables input. setPlayerTwoTurn mirrors it exactly for player
     * two.
     */
    fun setPlayerOneTurn() {
        showTurnMessage(stateStart, "Player One Turn")

        inputEnabled = true
        (findViewById<View>(R.id.playerOneProgress) as SquareProgressView).setIndeterminate(true)
        (findViewById<View>(R.id.playerTwoProgress) as SquareProgressView).resetProgress()
        (findViewById<View>(R.id.tvPlayerOne) as TextView).setTextColor(resources.getColor(R.color.red_dark))
        (findViewById<View>(R.id.tvPlayerTwo) as TextView).setTextColor(resources.getColor(R.color.transparent))

    }

    fun setPlayerTwoTurn() {
        showTurnMessage(stateStart, "Player Two Turn")
        inputEnabled = true

        (findViewById<View>(R.id.playerOneProgress) as SquareProgressView).resetProgress()
        (findViewById<View>(R.id.playerTwoProgress) as SquareProgressView).setIndeterminate(true)
        (findViewById<View>(R.id.tvPlayerOne) as TextView).setTextColor(resources.getColor(R.color.transparent))
        (findViewById<View>(R.id.tvPlayerTwo) as TextView).setTextColor(resources.getColor(R.color.red_dark))

    }
}
