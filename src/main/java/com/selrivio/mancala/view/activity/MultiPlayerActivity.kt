/*
 * Runs a two-player mancala game on one device, on top of BaseGamePlayActivity. onCreate starts
 * with PLAYER_ONE. When the board is laid out, a toss popup is shown, and startFirstTurn, fired by
 * the close button or a 3-second timer, gives the first turn to currentPlayer. After each move,
 * finishTurn either passes the turn, announces a free turn, or shows the result popup once
 * computeResult is no longer IN_PROCESS. Popup buttons and the back key all route through
 * onPendingMoveResolved, which chains action codes, sometimes through an interstitial ad, until
 * the activity finishes or is recreated.
 */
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

    /**
     * True from the moment the toss popup is shown until startFirstTurn runs. The close button and
     * the delayed timer both lead to startFirstTurn, and this flag makes the timer skip its call
     * if the button already started the game.
     */
    private var tossPending: Boolean = false


    /**
     * Fills the shared popupView with the restart message and a restart button. The button
     * resolves stateEnd: while the game is in progress, that marks the board PLAYER_ONE_LEFT,
     * resets it and goes on to playAgainAction (an ad, or an immediate restart). If the game is
     * already decided, the button only clears the popup.
     */
    private fun showRestartPopup() {
        val textView = popupView!!.findViewById<TextView>(R.id.tvMessage)
        FontUtils.applyBoldFontToTextView(textView, this)
        val button = popupView!!.findViewById<Button>(R.id.tvAction)
        FontUtils.applyBoldFontToButton(button, this)
        popupView!!.findViewById<TextView>(R.id.tvMessage).text = resources.getString(R.string.message_restart)
        popupView!!.findViewById<Button>(R.id.tvAction).text = resources.getString(R.string.restart)
        // popupView is shared with the leave-game popup, so this listener replaces whichever
        // action the previous popup installed.
        popupView!!.findViewById<Button>(R.id.tvAction).setOnClickListener {
            clearPopupContent()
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
            // The saved flag is false until the first result event is logged. The
            // FirstMultiPResult events are then sent and the flag is saved as true, so they fire
            // only once for as long as the flag stays stored.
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
        popupView!!.findViewById<ImageView>(R.id.ivClose).setOnClickListener { clearPopupContent() }
        showPopupView(popupView!!)
    }


    /**
     * Inflates toss_view using popupContentView only for layout parameters (attachToRoot is
     * false); showPopupView attaches it. The toss text names currentPlayer, which onCreate set to
     * PLAYER_ONE. Any exception is caught and logged; if it happens before the timer is posted, no
     * first turn is started from here.
     */
    private fun showTossView() {
        try {
            val tossResultView = layoutInflater.inflate(
                R.layout.toss_view,
                findViewById<RelativeLayout>(R.id.popupContentView),
                false
            )

            val textView = tossResultView.findViewById<TextView>(R.id.tossText)
            FontUtils.applyBoldFontToTextView(textView, this)
            SoundManager.playSound(SoundType.WIN_GAME)
            tossResultView.findViewById<ImageView>(R.id.ivTossResult).setImageDrawable(resources.getDrawable(R.drawable.thumbs_up))

            if (currentPlayer == Player.PLAYER_ONE) {
                tossResultView.findViewById<TextView>(R.id.tossText).text =
                    resources.getString(R.string.player_one_won_toss)

            } else {
                tossResultView.findViewById<TextView>(R.id.tossText).text =
                    resources.getString(R.string.player_two_won_toss)

            }
            tossResultView.findViewById<ImageView>(R.id.ivTossClose).setOnClickListener { startFirstTurn() }
            // Must be set before the timer is posted, otherwise the delayed check below would
            // never start the game.
            tossPending = true

            showPopupView(tossResultView)

            // Posted on the toss view, so it runs about 3000 ms later on the UI thread. After a
            // close click it finds tossPending false and does nothing.
            tossResultView.postDelayed({
                if (tossPending) {
                    startFirstTurn()
                }
            }, 3000)
        } catch (e: Exception) {
            CrashLogger.logException(OnlineGamePlayActivity::class.java.simpleName, e)

        }
    }


    /**
     * Starts a new instance of this activity with FLAG_ACTIVITY_CLEAR_TOP and finishes the current
     * one, so a fresh game begins from onCreate with a new toss.
     */
    private fun restartActivity() {
        val intent = Intent(this, MultiPlayerActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    /**
     * Clears the toss flag first so the pending timer becomes a no-op, removes the toss popup, and
     * then sets up the turn UI for whichever player currentPlayer holds.
     */
    private fun startFirstTurn() {
        tossPending = false
        clearPopupContent()

        if (currentPlayer == Player.PLAYER_TWO) {

            setPlayerTwoTurn()
        } else {

            setPlayerOneTurn()
        }

        // The ad banner is shown only after the toss has been resolved.
        findViewById<AdView>(R.id.adView).visibility = View.VISIBLE

    }


    /**
     * Called by the base class once the board has been laid out. It sets fixed names and
     * placeholder avatars for both players, shows the toss, and only then shows the restart
     * button, so a restart cannot be requested before the toss popup exists.
     */
    override fun onBoardLaidOut() {
        setupBoardViews()
        findViewById<TextView>(R.id.tvPlayerOne).text = resources.getString(R.string.player_one)
        findViewById<TextView>(R.id.tvPlayerTwo).text = resources.getString(R.string.player_two)
        findViewById<ImageView>(R.id.ivPlayerTwo).setImageDrawable(resources.getDrawable(R.drawable.ic_player_two_placeholder))

        findViewById<ImageView>(R.id.ivPlayerOne).setImageDrawable(resources.getDrawable(R.drawable.ic_player_one_placeholder))
        showTossView()
        findViewById<ImageView>(R.id.btnRestart).visibility = View.VISIBLE
    }


    /**
     * Nothing happens here; turn switching is handled in finishTurn.
     */
    override fun onTurnEnded() {

    }

    /**
     * The argument is compared only against the action codes and stateEnd. Each branch either
     * ends the screen or moves on to another state. A state whose guard fails does nothing.
     */
    override fun onPendingMoveResolved(state: Int) {

        // Trace: closing the result popup with an ad loaded gives closeAction, which sets
        // pendingState to finishAction and shows the ad. With no ad loaded, it recurses straight
        // into finishAction, and the activity finishes.
        if (state == finishAction) {
            finish()
        } else if (state == closeAction) {
            // With an ad loaded, pendingState is set to finishAction and the ad is shown instead
            // of finishing now. Without one, finishAction runs at once.
            if (interstitialAd != null) {
                pendingState = finishAction
                interstitialAd!!.show(this)
            } else
                onPendingMoveResolved(finishAction)

        } else if (state == playAgainAction) {
            // Same pattern as closeAction, but restartAction is stored, and the fallback recreates
            // the activity.
            if (interstitialAd != null) {
                pendingState = restartAction
                interstitialAd!!.show(this)
            } else
                restartActivity()

        } else if (state == restartAction) {
            restartActivity()
        } else if (state == leaveGameAction) {
            // Leaving counts only while the game is undecided. The result is recorded as
            // PLAYER_ONE_LEFT whichever player is on turn, the board is reset, and the flow
            // continues as closeAction. Once the game is decided, this branch does nothing.
            if (board.computeResult() == GameResult.IN_PROCESS) {
                board.gameResult = GameResult.PLAYER_ONE_LEFT
                onResetBoard()
                onPendingMoveResolved(closeAction)
            }
        } else if (state == stateEnd) {
            // Same guard and PLAYER_ONE_LEFT marking as leaveGameAction, but the flow continues to
            // playAgainAction, so the screen restarts instead of closing.
            if (board.computeResult() == GameResult.IN_PROCESS) {
                board.gameResult = GameResult.PLAYER_ONE_LEFT
                onResetBoard()
                onPendingMoveResolved(playAgainAction)
            }
        }
    }

    /**
     * Called by the base class after a move, with extraTurn telling whether the mover earned
     * another turn. A decided game goes straight to the result popup and skips the inputEnabled
     * reset below.
     */
    override fun finishTurn(extraTurn: Boolean) {
        if (board.computeResult() != GameResult.IN_PROCESS) {
            showGameResult()
        } else {
            inputEnabled = true
            // An extra turn keeps the same player and only shows the free-turn message. Otherwise
            // the turn passes to the opponent.
            if (!extraTurn) {
                // opponentTurn gives the other player; the turn UI is then refreshed for that
                // player.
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

    /**
     * Does not call super, so the back key never closes the screen directly; leaving always goes
     * through a popup action. Exceptions are caught and logged.
     */
    override fun onBackPressed() {
        try {
            // A visible popup is closed rather than prompting to leave. If the game is already
            // decided, closing it also leaves the screen via closeAction.
            if (findViewById<RelativeLayout>(R.id.popupContentView).visibility == View.VISIBLE) {

                // If the game is decided, the open popup is most likely the result view, so
                // dismissing it also leaves through closeAction (an ad first, if one is loaded).
                clearPopupContent()
                if (board.computeResult() != GameResult.IN_PROCESS) {
                    onPendingMoveResolved(closeAction)
                }
            } else {
                showLeaveGamePopup()
            }
        } catch (e: Exception) {
            CrashLogger.logException(OnlineGamePlayActivity::class.java.simpleName, e)
        }
    }

    /**
     * Uses the same shared popupView as the restart popup, with the back-press message and a
     * finish button. The button resolves leaveGameAction, which acts only while the game is
     * undecided, and then logs LeftInMiddle analytics under the same first-time flag as the other
     * results.
     */
    private fun showLeaveGamePopup() {
        val textView = popupView!!.findViewById<TextView>(R.id.tvMessage)
        FontUtils.applyBoldFontToTextView(textView, this)
        val button = popupView!!.findViewById<Button>(R.id.tvAction)
        FontUtils.applyBoldFontToButton(button, this)
        popupView!!.findViewById<TextView>(R.id.tvMessage).text = resources.getString(R.string.message_back_press)
        popupView!!.findViewById<Button>(R.id.tvAction).text = resources.getString(R.string.finish)
        popupView!!.findViewById<Button>(R.id.tvAction).setOnClickListener {
            clearPopupContent()
            onPendingMoveResolved(leaveGameAction)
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
        popupView!!.findViewById<ImageView>(R.id.ivClose).setOnClickListener { clearPopupContent() }
        showPopupView(popupView!!)
    }


    /**
     * Builds and shows the end-of-game popup. It does so only for PLAYER_ONE_WIN, PLAYER_TWO_WIN
     * or DRAW; any other result, such as PLAYER_ONE_LEFT, shows nothing. Each branch sets the
     * score line, sound, texts and analytics for its result.
     */
    private fun showGameResult() {

        val result = board.computeResult()
        if (result == GameResult.PLAYER_ONE_WIN || result == GameResult.PLAYER_TWO_WIN || result == GameResult.DRAW) {
            val gameFinishView = layoutInflater.inflate(
                R.layout.game_result_view,
                findViewById<RelativeLayout>(R.id.popupContentView),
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

            if (result == GameResult.DRAW) {
                // The score is the count of stones in each player's mancala, player one first, for
                // example "24 - 24" in a draw.
                gameFinishView.findViewById<TextView>(R.id.tvPlayerStones).text =
                    board.getMancala(Player.PLAYER_ONE).stones.size.toString() + " - " + board.getMancala(
                        Player.PLAYER_TWO
                    ).stones.size
                SoundManager.playSound(SoundType.WIN_GAME)

                gameFinishView.findViewById<TextView>(R.id.tvResultText).text = resources.getString(R.string.draw_match)
                // The status image is hidden here, so the drawable set on the next line is not
                // visible.
                gameFinishView.findViewById<ImageView>(R.id.ivResultStatus).visibility = View.INVISIBLE
                gameFinishView.findViewById<ImageView>(R.id.ivResultStatus).setImageDrawable(resources.getDrawable(R.drawable.thumbs_up))

                gameFinishView.findViewById<Button>(R.id.tvPlayAgain).text = resources.getString(R.string.try_again)

                Analytics.logCustomEvent("MultiPlayerResult", "MultiPlayerResult", "MultiPlayerResult_Draw", "Draw")
                Analytics.logSelectContent("MultiPlayerResult_Draw", "MultiPlayerResult_Draw", "MultiPlayerResult_Draw")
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

                gameFinishView.findViewById<TextView>(R.id.tvPlayerStones).text =
                    board.getMancala(Player.PLAYER_ONE).stones.size.toString() + " - " + board.getMancala(
                        Player.PLAYER_TWO
                    ).stones.size
                SoundManager.playSound(SoundType.WIN_GAME)


                gameFinishView.findViewById<TextView>(R.id.tvResultText).text = resources.getString(R.string.player_one_won)
                // As in the draw branch, the icon is set but kept invisible.
                gameFinishView.findViewById<ImageView>(R.id.ivResultStatus).visibility = View.INVISIBLE
                gameFinishView.findViewById<ImageView>(R.id.ivResultStatus).setImageDrawable(resources.getDrawable(R.drawable.thumbs_up))

                gameFinishView.findViewById<Button>(R.id.tvPlayAgain).text = resources.getString(R.string.play_again)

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


                // For a player-two win the order is reversed so the winner's count comes first,
                // for example 26 stones against 22 shows as "26 - 22".
                gameFinishView.findViewById<TextView>(R.id.tvPlayerStones).text =
                    board.getMancala(Player.PLAYER_TWO).stones.size.toString() + " - " + board.getMancala(
                        Player.PLAYER_ONE
                    ).stones.size
                SoundManager.playSound(SoundType.WIN_GAME)

                gameFinishView.findViewById<TextView>(R.id.tvResultText).text = resources.getString(R.string.player_two_won)
                gameFinishView.findViewById<ImageView>(R.id.ivResultStatus).visibility = View.INVISIBLE
                gameFinishView.findViewById<ImageView>(R.id.ivResultStatus).setImageDrawable(
                    resources.getDrawable(R.drawable.broken_heart)
                )
                gameFinishView.findViewById<Button>(R.id.tvPlayAgain).text = resources.getString(R.string.try_again)

                // A player-two win logs the same Won events as a player-one win, so the two
                // outcomes cannot be told apart in these events.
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

            // The rating row of the shared result layout is always hidden in this mode.
            gameFinishView.findViewById<LinearLayout>(R.id.llRating).visibility = View.GONE
            scaleFinalView(gameFinishView)

            // Play Again resolves playAgainAction, which shows an ad first if one is loaded and
            // otherwise restarts the activity.
            gameFinishView.findViewById<Button>(R.id.tvPlayAgain).setOnClickListener {
                clearPopupContent()
                onPendingMoveResolved(playAgainAction)
                Analytics.logCustomEvent(
                    "MultiPlayerPlayAgainClicked",
                    "MultiPlayerPlayAgainClicked",
                    "MultiPlayerPlayAgainClicked",
                    "MultiPlayerPlayAgainClicked"
                )
            }

            // Closing the result resolves closeAction, which leaves the screen, through an ad if
            // one is loaded.
            gameFinishView.findViewById<ImageView>(R.id.ivResultClose).setOnClickListener {
                clearPopupContent()
                onPendingMoveResolved(closeAction)

                Analytics.logCustomEvent(
                    "MultiPlayerCloseClicked",
                    "MultiPlayerCloseClicked",
                    "MultiPlayerCloseClicked",
                    "MultiPlayerCloseClicked"
                )
            }
            // The popup is shown first and the board is reset afterwards, so the score text above
            // is read from the mancalas before the reset.
            showPopupView(gameFinishView)
            onResetBoard()
        }
    }


    /**
     * OnCreate method
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Both values are assigned before super.onCreate, so they already hold these values while
        // the base class creates the screen. onCreate is called again after each restartActivity,
        // which resets the first player to PLAYER_ONE.
        animationMode = 2
        currentPlayer = Player.PLAYER_ONE
        super.onCreate(savedInstanceState)

        // The restart button is wired here but stays hidden until onBoardLaidOut makes it visible.
        findViewById<ImageView>(R.id.btnRestart).setOnClickListener { showRestartPopup() }
        Analytics.logItemSelected("MultiPlayerActivity")
    }

    /**
     * Shows player one's turn message and enables input. The progress indicator runs on player
     * one's side and is reset on player two's, and player two's name is set to the transparent
     * color so only the active name shows.
     */
    fun setPlayerOneTurn() {
        showTurnMessage(stateStart, "Player One Turn")

        inputEnabled = true
        findViewById<SquareProgressView>(R.id.playerOneProgress).setIndeterminate(true)
        findViewById<SquareProgressView>(R.id.playerTwoProgress).resetProgress()
        findViewById<TextView>(R.id.tvPlayerOne).setTextColor(resources.getColor(R.color.red_dark))
        findViewById<TextView>(R.id.tvPlayerTwo).setTextColor(resources.getColor(R.color.transparent))

    }

    /**
     * The mirror of setPlayerOneTurn: the indicator and the red_dark name color move to player
     * two, and player one's name is made transparent.
     */
    fun setPlayerTwoTurn() {
        showTurnMessage(stateStart, "Player Two Turn")
        inputEnabled = true

        findViewById<SquareProgressView>(R.id.playerOneProgress).resetProgress()
        findViewById<SquareProgressView>(R.id.playerTwoProgress).setIndeterminate(true)
        findViewById<TextView>(R.id.tvPlayerOne).setTextColor(resources.getColor(R.color.transparent))
        findViewById<TextView>(R.id.tvPlayerTwo).setTextColor(resources.getColor(R.color.red_dark))

    }
}
