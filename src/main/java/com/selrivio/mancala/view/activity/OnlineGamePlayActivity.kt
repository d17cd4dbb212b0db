/*
 * Runs an online two-player mancala match on the shared board screen. It joins the room named by
 * the "match_room_id" extra through the multiplayer SDK, waits for the opponent, shows the toss,
 * then alternates turns between the local player (PLAYER_ONE) and the remote one (PLAYER_TWO).
 * Local sowings are collected in localMove and sent as one JSON message when the turn ends;
 * incoming JSON is parsed into remoteMove and replayed one hole per sowing through
 * collectToCounter and finishTurn. If the opponent leaves mid-game, the same turn loop continues
 * against an AiMoveChooser whose choices are computed off the main thread. SDK timeouts, network
 * loss, errors, the back button and every result popup all end in onPendingMoveResolved, which
 * records results, shows ads or finishes the screen.
 */
package com.selrivio.mancala.view.activity

import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Pair
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.selrivio.mancala.R
import com.selrivio.mancala.ai.AiMoveChooser
import com.selrivio.mancala.helpers.AppHelper
import com.selrivio.mancala.helpers.SoundManager
import com.selrivio.mancala.helpers.ThreadPools
import com.selrivio.mancala.model.OnlineGameLogs
import com.selrivio.mancala.model.Player
import com.selrivio.mancala.model.SoundType
import com.selrivio.mancala.model.game.GameResult
import com.selrivio.mancala.model.game.OnlineGameData
import com.selrivio.mancala.util.CrashLogger
import com.selrivio.mancala.util.FontUtils
import com.selrivio.mancala.analytics.Analytics
import com.selrivio.mancala.view.utils.DotsProgressBar
import com.selrivio.mancala.view.utils.SquareProgressView
import com.selrivio.sdk.SelriVioSDK
import com.selrivio.sdk.callback.GamePlayCallback
import com.selrivio.sdk.client.multiplayer.game.GamePlayManager
import com.selrivio.sdk.dao.PlayerDao
import com.selrivio.sdk.entity.EmojiChat
import com.selrivio.sdk.entity.OnlineMatchResult
import com.selrivio.sdk.entity.PlayerInfo
import com.selrivio.sdk.entity.SDKGameResult
import com.selrivio.sdk.entity.SDKGameResultMethod
import com.selrivio.sdk.utils.SDKConstants
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdView
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import java.util.Calendar

class OnlineGamePlayActivity : BaseGamePlayActivity(), View.OnClickListener {
    /**
     * Session handle returned by startGame in onBoardLaidOut. It stays null when the SDK returns
     * none, which is why most calls on it use a safe call. When the bot takes over, its onDestroy
     * is called but the field is not cleared, so later reporting calls still read opponent info
     * from it.
     */
    private var gamePlayManager: GamePlayManager? = null
    /**
     * Created at the start of onBoardLaidOut, before any bot move can be scheduled; being
     * lateinit, reading it before that would throw.
     */
    private lateinit var ai: AiMoveChooser
    /**
     * Per-move time limits read from gamePlayManager once during setup. Each one is the length of
     * that side's CountDownTimer and the denominator of its progress percentage.
     */
    private var ownMoveTimeMs: Long = 0
    private var opponentMoveTimeMs: Long = 0
    /**
     * Set when a remote move arrives and cleared at the start of every turn. startBotOpponent
     * checks it so the bot does not start a turn whose move the opponent already sent.
     */
    private var opponentMoved = false
    /**
     * Becomes true only when the SDK reports the opponent ready. Before that, disconnects and a
     * leaving opponent close the screen instead of recording a loss.
     */
    private var gameStarted = false
    /**
     * Once true it is never reset: moves are no longer sent, both turn timers are replaced by
     * indeterminate progress, and PLAYER_TWO's moves come from scheduleBotMove.
     */
    private var botOpponent = false
    /**
     * Guards onTossDismissed so that the 3-second auto-dismiss does nothing when the close icon
     * already ended the toss; without it the same turn would be started twice.
     */
    private var tossShowing = false
    /**
     * The two most recent chat lines, older one first. first is 1 for a line the local player sent
     * and 2 for one received; showChatPanel redraws the panel from just these two, so older lines
     * are lost.
     */
    private var previousChat: Pair<Int, String>? = null
    private var latestChat: Pair<Int, String>? = null

    /**
     * The opponent's batch of holes for the current turn, parsed in applyRemoteMove. Each sowing
     * removes one hole, and startPlayerTurn drops the batch when the local turn begins.
     */
    private var remoteMove: OnlineGameData? = null
    /**
     * Holes the local player sowed during this turn, extra-turn sowings included. finishTurn sends
     * it as JSON only when the turn really ends, and startPlayerTurn clears it so each turn starts
     * a fresh batch.
     */
    private var localMove: OnlineGameData? = null
    private var matchDuration: Long = 0
    /**
     * Drives the progress bar of whichever side is moving. It is cancelled before each new turn
     * starts and in onDestroy, so at most one turn timer ticks at a time.
     */
    private var turnTimer: CountDownTimer? = null

    /**
     * Inflates one chat line into llChatMessages: first == 1 picks the own-message layout, any
     * other value the opponent layout. The view is inflated with attachToRoot false and then added
     * explicitly, so the parent's layout params apply without attaching it twice.
     */
    private fun addChatBubble(chatDataPair: Pair<Int, String>) {
        val chatView: View = if (chatDataPair.first != 1) {
            layoutInflater.inflate(
                R.layout.opponent_chat,
                findViewById(R.id.llChatMessages), false
            )
        } else {
            layoutInflater.inflate(R.layout.my_chat, findViewById(R.id.llChatMessages), false)
        }
        FontUtils.applyBoldFontToTextView(chatView.findViewById(R.id.tvChat), this)
        val tvChat: TextView = chatView.findViewById(R.id.tvChat)
        tvChat.text = chatDataPair.second
        findViewById<LinearLayout>(R.id.llChatMessages).addView(chatView)
    }

    /**
     * Slides the chat panel down by its own height over 500 ms; only when the animation ends does
     * it become GONE, drop its kept transform and close the keyboard. It returns at once when the
     * panel is already GONE, so callers may call it whether or not the panel is open.
     */
    private fun hideChatPanel() {
        val cl: ConstraintLayout = findViewById(R.id.clChatLayout)
        if (cl.visibility == View.GONE) return
        val animate: TranslateAnimation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 1.0f
        )
        animate.duration = 500
        // fillAfter keeps the panel at its slid-out position until onAnimationEnd hides it, so it
        // does not jump back into place for a frame.
        animate.fillAfter = true
        animate.isFillEnabled = true
        findViewById<ConstraintLayout>(R.id.clChatLayout).startAnimation(animate)
        animate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                findViewById<ConstraintLayout>(R.id.clChatLayout).visibility =
                    View.GONE
                findViewById<ConstraintLayout>(R.id.clChatLayout).clearAnimation()
                hideKeyboard()
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
    }

    // Opponent left mid-game: the match goes on against the bot
    private fun startBotOpponent() {
        val result: GameResult = board.computeResult()
        // No bot for a match that is not running. If the board is still IN_PROCESS here, the game
        // never started, so the screen is closed through finishAction; a decided game keeps its
        // result popup and nothing else happens.
        if (result != GameResult.IN_PROCESS || !gameStarted) {
            if (board.computeResult() == GameResult.IN_PROCESS) {
                onPendingMoveResolved(finishAction)
            }
            return
        }
        // A second opponentLeft callback is ignored once the bot is playing.
        if (botOpponent) return
        // The SDK session's onDestroy runs before the switch, and the chat and emoji buttons are
        // hidden since there is no longer a person to talk to.
        gamePlayManager?.onDestroy()
        botOpponent = true
        findViewById<ImageView>(R.id.btnChat).visibility =
            View.INVISIBLE
        findViewById<ImageView>(R.id.btnEmoji).visibility =
            View.INVISIBLE
        opponentName = resources.getString(R.string.bot)
        findViewById<TextView>(R.id.tvPlayerTwo).text = opponentName
        Analytics.logCustomEvent(
            "OnlineGameBotStarted",
            "OnlineGameBotStarted",
            "OnlineGameBotStarted",
            "OnlineGameBotStarted"
        )
        // If it is PLAYER_TWO's turn and no remote move arrived yet, the bot plays that turn now.
        // When a remote move already arrived, its sowing ends in finishTurn, which then sends
        // PLAYER_TWO's following moves to the bot.
        if (currentPlayer === Player.PLAYER_TWO && !opponentMoved) {
            scheduleBotMove()
        }
    }

    /**
     * Closes the soft keyboard using the window token of the chat input field, with flags 0.
     */
    private fun hideKeyboard() {
        val imm: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.chatTextEdit).windowToken, 0)
    }

    /**
     * Ends the toss step, reached from the close icon or the 3-second timer. tossShowing is
     * cleared first so the other path becomes a no-op; then the popup is removed, the toss
     * winner's turn is started, and only then are the ad and the chat and emoji buttons revealed.
     */
    private fun onTossDismissed() {
        tossShowing = false
        clearPopupContent()
        if (currentPlayer === Player.PLAYER_ONE) {
            startPlayerTurn()
        } else {
            startOpponentTurn()
        }
        findViewById<AdView>(R.id.adView).visibility =
            View.VISIBLE
        findViewById<ImageView>(R.id.btnChat).visibility =
            View.VISIBLE
        findViewById<ImageView>(R.id.btnEmoji).visibility =
            View.VISIBLE
    }

    /**
     * Picks the bot's hole on a cached-pool thread, then applies it on the main thread through
     * collectToCounter, which leads back into finishTurn. The snapshot is taken inside the worker,
     * so the board should not change between scheduling and the choice; currentPlayer is read only
     * when the move is applied on the main thread.
     */
    private fun scheduleBotMove() {
        ThreadPools.cachedThreadPool.execute {
            val move: Int = ai.chooseMove(board.createSnapshot())
            ThreadPools.mainThreadExecutor.execute {
                collectToCounter(
                    board.getHole(
                        currentPlayer,
                        move
                    )
                )
            }
        }
    }

    /**
     * Called from the SDK's opponentReady callback: removes the waiting screen, marks the match as
     * started, which switches disconnect handling from closing the screen to recording a loss, and
     * shows the toss.
     */
    private fun onOpponentReady() {
        findViewById<RelativeLayout>(R.id.waitingRootView).visibility =
            View.INVISIBLE
        gameStarted = true
        showTossPopup()
    }

    /**
     * Rebuilds the message list from previousChat and latestChat on every call, so at most two
     * lines are ever shown. The slide-in and the clearing of the input only happen when the panel
     * is not already visible; a new message while it is open just refreshes the list.
     */
    private fun showChatPanel() {
        findViewById<LinearLayout>(R.id.llChatMessages).removeAllViews()
        if (previousChat != null) {
            addChatBubble(previousChat!!)
        }
        if (latestChat != null) {
            addChatBubble(latestChat!!)
        }
        if (findViewById<ConstraintLayout>(R.id.clChatLayout).visibility != View.VISIBLE) {
            findViewById<EditText>(R.id.chatTextEdit).setText("")
            val animate: TranslateAnimation = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
            )
            animate.duration = 500
            animate.fillAfter = true
            animate.isFillEnabled = true

            // The panel is made VISIBLE right after the animation starts so it is drawn during the
            // slide; the listener only clears the transform once the slide is over.
            findViewById<ConstraintLayout>(R.id.clChatLayout).startAnimation(animate)
            findViewById<ConstraintLayout>(R.id.clChatLayout).visibility =
                View.VISIBLE

            animate.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    findViewById<ConstraintLayout>(R.id.clChatLayout).clearAnimation()
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
        }
    }

    /**
     * Maps a GameResult to a leaderboard submission. PLAYER_TWO_LEFT and PLAYER_ONE_WIN submit
     * points as a win, DRAW submits points or 10 when points is zero or less, and every other
     * result submits 0 as a loss. Example: a draw worth 0 points is submitted as 10, one worth 25
     * as 25.
     */
    private fun reportLeaderboardScore(
        result: GameResult,
        points: Int
    ) {
        val leaderboard = SelriVioSDK.getInstance().leaderboardClient(this@OnlineGamePlayActivity)
        when (result) {
            GameResult.PLAYER_TWO_LEFT, GameResult.PLAYER_ONE_WIN -> {
                leaderboard.submitScore(points, SDKGameResult.WIN)
            }
            GameResult.DRAW ->
                leaderboard.submitScore(
                    if (points > 0) points else 10,
                    SDKGameResult.DRAW
                )
            else -> leaderboard.submitScore(0, SDKGameResult.LOSE)
        }
    }

    /**
     * Reuses the inherited popupView as a leave-confirmation dialog. Confirming clears it and runs
     * leaveGameAction, which records the loss and closes the screen, then logs the LeftInMiddle
     * events; the close icon only clears the popup and the game continues.
     */
    private fun showBackPressDialog() {
        FontUtils.applyBoldFontToTextView(popupView!!.findViewById(R.id.tvMessage), this)
        FontUtils.applyBoldFontToButton(popupView!!.findViewById(R.id.tvAction), this)
        popupView!!.findViewById<TextView>(R.id.tvMessage).text =
            resources.getString(R.string.message_back_press_online)
        popupView!!.findViewById<Button>(R.id.tvAction).text =
            resources.getString(R.string.finish)
        popupView!!.findViewById<Button>(R.id.tvAction).setOnClickListener {
            clearPopupContent()
            onPendingMoveResolved(leaveGameAction)
            Analytics.logCustomEvent(
                "OnlineResult",
                "SinglePlayerResult",
                "OnlineResult_LeftInMiddle",
                "LeftInMiddle"
            )
            Analytics.logSelectContent(
                "OnlineResult_LeftInMiddle",
                "OnlineResult_LeftInMiddle",
                "OnlineResult_LeftInMiddle"
            )
            // FIRSTTIME_ONLINEPLAYER_RESULT is shared by every result path, so only the first
            // online result of any kind logs the FirstOnlineResult events; the flag is saved right
            // after logging them.
            if (!Analytics.readFlag(this@OnlineGamePlayActivity, "FIRSTTIME_ONLINEPLAYER_RESULT")) {
                Analytics.logCustomEvent(
                    "FirstOnlineResult",
                    "FirstOnlineResult",
                    "FirstOnlineResult_LeftInMiddle",
                    "LeftInMiddle"
                )
                Analytics.logSelectContent(
                    "FirstOnlineResult_LeftInMiddle",
                    "FirstOnlineResult_LeftInMiddle",
                    "FirstOnlineResult_LeftInMiddle"
                )
                Analytics.saveFlag(this@OnlineGamePlayActivity, "FIRSTTIME_ONLINEPLAYER_RESULT", true)
            }
        }

        popupView!!.findViewById<ImageView>(R.id.ivClose)
            .setOnClickListener {
                clearPopupContent()
            }
        showPopupView(popupView!!)
    }

    /**
     * Shows the end-of-match popup for a lost connection or, when timeOut is true, for time over,
     * both with a game-over subtitle and a try-again button. The emoji window and the chat panel
     * are closed first so only this popup is on screen. The board is reset after the popup is
     * shown; an exception while building it is logged and the popup is skipped.
     */
    private fun showConnectionLost(timeOut: Boolean) {
        if (popupWindow != null) {
            if (popupWindow!!.isShowing) {
                popupWindow!!.dismiss()
            }
        }
        hideChatPanel()

        try {
            val llConnectionLost: View = layoutInflater.inflate(
                R.layout.connection_lost_view,
                findViewById(R.id.popupContentView), false
            )

            FontUtils.applyBoldFontToTextView(llConnectionLost.findViewById(R.id.tvConnectionLost), this)
            FontUtils.applyBoldFontToTextView(llConnectionLost.findViewById(R.id.tvConnectionLostDesc), this)
            FontUtils.applyBoldFontToButton(llConnectionLost.findViewById(R.id.tvPlayAgain), this)

            if (timeOut) {
                llConnectionLost.findViewById<TextView>(R.id.tvConnectionLost).text =
                    resources.getString(R.string.time_over)
            } else {
                llConnectionLost.findViewById<TextView>(R.id.tvConnectionLost).text =
                    resources.getString(R.string.connection_lost)
            }
            llConnectionLost.findViewById<TextView>(R.id.tvConnectionLostDesc).text =
                resources.getString(R.string.game_over)
            llConnectionLost.findViewById<Button>(R.id.tvPlayAgain).text =
                resources.getString(R.string.try_again)

            llConnectionLost.findViewById<ImageView>(R.id.ivResultStatus)
                .setImageDrawable(resources.getDrawable(R.drawable.broken_heart))

            // Play again goes through playAgainAction, which ends the session and returns the
            // play-again result code, or stores that step in pendingState and shows an
            // interstitial when one is loaded.
            llConnectionLost.findViewById<Button>(R.id.tvPlayAgain).setOnClickListener { view: View? ->
                onPendingMoveResolved(playAgainAction)
                Analytics.logCustomEvent(
                    "OnlineGamePlayAgainClicked",
                    "OnlineGamePlayAgainClicked",
                    "OnlineGamePlayAgainClicked",
                    "OnlineGamePlayAgainClicked"
                )
            }

            // Close clears the popup and goes through closeAction, which ends the session and
            // finishes the screen, or shows an interstitial first when one is loaded.
            llConnectionLost.findViewById<ImageView>(R.id.ivClose)
                .setOnClickListener { view: View? ->
                    clearPopupContent()
                    onPendingMoveResolved(closeAction)
                    Analytics.logCustomEvent(
                        "OnlineGameCloseClicked",
                        "OnlineGameCloseClicked",
                        "OnlineGameCloseClicked",
                        "OnlineGameCloseClicked"
                    )
                }
            showPopupView(llConnectionLost)
            onResetBoard()
        } catch (ex: Exception) {
            CrashLogger.logException(OnlineGamePlayActivity::class.java.simpleName, ex)
        }
    }

    /**
     * Handles a game decided on the board. setGameFinished is sent before the result check, so the
     * SDK is told even for results this method then skips. Only PLAYER_ONE_WIN, PLAYER_TWO_WIN and
     * DRAW go on; left and connection-lost results have their own popups.
     */
    private fun showGameFinished() {
        gamePlayManager?.setGameFinished(true)
        val result: GameResult = board.computeResult()
        if (result != GameResult.PLAYER_ONE_WIN
            && result != GameResult.PLAYER_TWO_WIN && result != GameResult.DRAW
        ) return
        // Points are computed once and go both to the leaderboard and, for a win or a draw, into
        // the stored match record. Reporting sits before the try block, so it still happens if
        // building the popup fails.
        val points: Int = AppHelper.calculateOnlinePoints(result, matchDuration)
        reportLeaderboardScore(result, points)
        val p1: Player = Player.PLAYER_ONE
        val p2: Player = Player.PLAYER_TWO

        try {
            val llGameResult: View = layoutInflater.inflate(
                R.layout.game_result_view,
                findViewById(R.id.popupContentView), false
            )

            FontUtils.applyBoldFontToTextView(llGameResult.findViewById(R.id.tvResultText), this)
            FontUtils.applyBoldFontToButton(llGameResult.findViewById(R.id.tvPlayAgain), this)
            FontUtils.applyBoldFontToTextView(llGameResult.findViewById(R.id.tvPlayerPoints), this)
            FontUtils.applyBoldFontToTextView(llGameResult.findViewById(R.id.tvPlayerStones), this)

            // Store counts shown as own - opponent: 26 stones in PLAYER_ONE's mancala and 22 in
            // PLAYER_TWO's give "26 - 22".
            llGameResult.findViewById<TextView>(R.id.tvPlayerStones).text =
                board.getMancala(p1).stones.size.toString() + " - " +
                        board.getMancala(p2).stones.size
            // Stays 0 unless PLAYER_ONE won, so a loss is stored with 0 points.
            var wonPoints = 0
            when (result) {
                GameResult.PLAYER_ONE_WIN -> {
                    wonPoints = points
                    reportMatchResult(
                        SDKGameResult.WIN, wonPoints, SDKGameResultMethod.NORMAL,
                        board.getMancala(p1).stones.size, board.getMancala(p2).stones.size
                    )
                    SoundManager.playSound(SoundType.WIN_GAME)
                    llGameResult.findViewById<TextView>(R.id.tvResultText).text =
                        resources.getString(R.string.cong_you_won)
                    llGameResult.findViewById<ImageView>(R.id.ivResultStatus).visibility =
                        View.INVISIBLE
                    llGameResult.findViewById<ImageView>(R.id.ivResultStatus)
                        .setImageDrawable(resources.getDrawable(R.drawable.thumbs_up))
                    llGameResult.findViewById<TextView>(R.id.tvPlayerPoints).text =
                        resources.getString(R.string.points_won) + ": " + wonPoints
                    llGameResult.findViewById<Button>(R.id.tvPlayAgain).text =
                        resources.getString(R.string.play_again)
                    Analytics.logCustomEvent(
                        "OnlineResult",
                        "OnlineResult",
                        "OnlineResult_Won",
                        "Won"
                    )
                    Analytics.logSelectContent(
                        "OnlineResult_Won",
                        "OnlineResult_Won",
                        "OnlineResult_Won"
                    )
                    if (!Analytics.readFlag(
                            this@OnlineGamePlayActivity,
                            "FIRSTTIME_ONLINEPLAYER_RESULT"
                        )
                    ) {
                        Analytics.logCustomEvent(
                            "FirstOnlineResult",
                            "FirstOnlineResult",
                            "FirstOnlineResult_Won",
                            "Won"
                        )
                        Analytics.logSelectContent(
                            "FirstOnlineResult_Won",
                            "FirstOnlineResult_Won",
                            "FirstOnlineResult_Won"
                        )
                        Analytics.saveFlag(
                            this@OnlineGamePlayActivity,
                            "FIRSTTIME_ONLINEPLAYER_RESULT",
                            true
                        )
                    }
                }
                // A draw reports and shows the full points value, as a win does, but its button
                // offers try again rather than play again.
                GameResult.DRAW -> {
                    SoundManager.playSound(SoundType.WIN_GAME)
                    reportMatchResult(
                        SDKGameResult.DRAW, points, SDKGameResultMethod.NORMAL,
                        board.getMancala(p1).stones.size, board.getMancala(p2).stones.size
                    )
                    llGameResult.findViewById<TextView>(R.id.tvResultText).text =
                        resources.getString(R.string.draw_match)
                    llGameResult.findViewById<ImageView>(R.id.ivResultStatus).visibility =
                        View.INVISIBLE
                    llGameResult.findViewById<ImageView>(R.id.ivResultStatus)
                        .setImageDrawable(resources.getDrawable(R.drawable.thumbs_up))
                    llGameResult.findViewById<TextView>(R.id.tvPlayerPoints).text =
                        resources.getString(R.string.points_won) + ": " + points
                    llGameResult.findViewById<Button>(R.id.tvPlayAgain).text =
                        resources.getString(R.string.try_again)
                    Analytics.logCustomEvent(
                        "OnlineResult",
                        "OnlineResult",
                        "OnlineResult_Draw",
                        "Draw"
                    )
                    Analytics.logSelectContent(
                        "OnlineResult_Draw",
                        "OnlineResult_Draw",
                        "OnlineResult_Draw"
                    )
                    if (!Analytics.readFlag(
                            this@OnlineGamePlayActivity,
                            "FIRSTTIME_ONLINEPLAYER_RESULT"
                        )
                    ) {
                        Analytics.logCustomEvent(
                            "FirstOnlineResult",
                            "FirstOnlineResult",
                            "FirstOnlineResult_Draw",
                            "Draw"
                        )
                        Analytics.logSelectContent(
                            "FirstOnlineResult_Draw",
                            "FirstOnlineResult_Draw",
                            "FirstOnlineResult_Draw"
                        )
                        Analytics.saveFlag(
                            this@OnlineGamePlayActivity,
                            "FIRSTTIME_ONLINEPLAYER_RESULT",
                            true
                        )
                    }
                }
                else -> {
                    // Reached only for PLAYER_TWO_WIN: loss sound, broken-heart image and an empty
                    // points line.
                    SoundManager.playSound(SoundType.LOOSE_GAME)
                    reportMatchResult(
                        SDKGameResult.LOSE, wonPoints, SDKGameResultMethod.NORMAL,
                        board.getMancala(p1).stones.size, board.getMancala(p2).stones.size
                    )
                    llGameResult.findViewById<TextView>(R.id.tvResultText).text =
                        resources.getString(R.string.you_lost_this)
                    llGameResult.findViewById<ImageView>(R.id.ivResultStatus).visibility =
                        View.INVISIBLE
                    llGameResult.findViewById<ImageView>(R.id.ivResultStatus)
                        .setImageDrawable(resources.getDrawable(R.drawable.broken_heart))
                    llGameResult.findViewById<TextView>(R.id.tvPlayerPoints).text =
                        ""
                    llGameResult.findViewById<Button>(R.id.tvPlayAgain).text =
                        resources.getString(R.string.try_again)
                    Analytics.logCustomEvent(
                        "OnlineResult",
                        "OnlineResult",
                        "OnlineResult_Lost",
                        "Lost"
                    )
                    Analytics.logSelectContent(
                        "OnlineResult_Lost",
                        "OnlineResult_Lost",
                        "OnlineResult_Lost"
                    )
                    if (!Analytics.readFlag(
                            this@OnlineGamePlayActivity,
                            "FIRSTTIME_ONLINEPLAYER_RESULT"
                        )
                    ) {
                        Analytics.logCustomEvent(
                            "FirstOnlineResult",
                            "FirstOnlineResult",
                            "FirstOnlineResult_Lost",
                            "Lost"
                        )
                        Analytics.logSelectContent(
                            "FirstOnlineResult_Lost",
                            "FirstOnlineResult_Lost",
                            "FirstOnlineResult_Lost"
                        )
                        Analytics.saveFlag(
                            this@OnlineGamePlayActivity,
                            "FIRSTTIME_ONLINEPLAYER_RESULT",
                            true
                        )
                    }
                }
            }

            // For every result the rating row is hidden and the points line shown; for a loss that
            // line is empty.
            llGameResult.findViewById<LinearLayout>(R.id.llRating).visibility =
                View.GONE
            llGameResult.findViewById<TextView>(R.id.tvPlayerPoints).visibility =
                View.VISIBLE
            scaleFinalView(llGameResult)
            llGameResult.findViewById<Button>(R.id.tvPlayAgain)
                .setOnClickListener { view: View? ->
                    clearPopupContent()
                    onPendingMoveResolved(playAgainAction)
                    Analytics.logCustomEvent(
                        "OnlineGamePlayAgainClicked",
                        "OnlineGamePlayAgainClicked",
                        "OnlineGamePlayAgainClicked",
                        "OnlineGamePlayAgainClicked"
                    )
                }

            llGameResult.findViewById<ImageView>(R.id.ivResultClose)
                .setOnClickListener { view: View? ->
                    clearPopupContent()
                    onPendingMoveResolved(closeAction)
                    Analytics.logCustomEvent(
                        "OnlineGameCloseClicked",
                        "OnlineGameCloseClicked",
                        "OnlineGameCloseClicked",
                        "OnlineGameCloseClicked"
                    )
                }
            // The emoji window and the chat panel are closed before the result popup appears, as
            // in the other end-of-match popups.
            if (popupWindow != null) {
                if (popupWindow!!.isShowing) {
                    popupWindow!!.dismiss()
                }
            }
            hideChatPanel()
            showPopupView(llGameResult)
            onResetBoard()
        } catch (ex: Exception) {
            CrashLogger.logException(OnlineGamePlayActivity::class.java.simpleName, ex)
        }
    }

    /**
     * Builds the same connection_lost_view popup with the opponent-left title. finishTurn reaches
     * it when a local move has no recorded hole, after the match has already been reported as a
     * win and the SDK game left.
     */
    private fun showOpponentLeft() {
        if (popupWindow != null) {
            if (popupWindow!!.isShowing) {
                popupWindow!!.dismiss()
            }
        }
        hideChatPanel()
        try {
            val llConnectionLost: View = layoutInflater.inflate(
                R.layout.connection_lost_view,
                findViewById(R.id.popupContentView), false
            )
            FontUtils.applyBoldFontToTextView(llConnectionLost.findViewById(R.id.tvConnectionLost), this)
            FontUtils.applyBoldFontToTextView(llConnectionLost.findViewById(R.id.tvConnectionLostDesc), this)
            FontUtils.applyBoldFontToButton(llConnectionLost.findViewById(R.id.tvPlayAgain), this)
            llConnectionLost.findViewById<TextView>(R.id.tvConnectionLost).text =
                resources.getString(R.string.opponent_left)
            llConnectionLost.findViewById<TextView>(R.id.tvConnectionLostDesc).text =
                resources.getString(R.string.game_over)
            llConnectionLost.findViewById<Button>(R.id.tvPlayAgain).text =
                resources.getString(R.string.try_again)
            llConnectionLost.findViewById<ImageView>(R.id.ivResultStatus).setImageDrawable(
                resources.getDrawable(R.drawable.broken_heart)
            )
            llConnectionLost.findViewById<Button>(R.id.tvPlayAgain).setOnClickListener { view: View? ->
                onPendingMoveResolved(playAgainAction)
                Analytics.logCustomEvent(
                    "OnlineGamePlayAgainClicked",
                    "OnlineGamePlayAgainClicked",
                    "OnlineGamePlayAgainClicked",
                    "OnlineGamePlayAgainClicked"
                )
            }
            llConnectionLost.findViewById<ImageView>(R.id.ivClose)
                .setOnClickListener { view: View? ->
                    clearPopupContent()
                    onPendingMoveResolved(closeAction)
                    Analytics.logCustomEvent(
                        "OnlineGameCloseClicked",
                        "OnlineGameCloseClicked",
                        "OnlineGameCloseClicked",
                        "OnlineGameCloseClicked"
                    )
                }
            showPopupView(llConnectionLost)
            onResetBoard()
        } catch (ex: Exception) {
            CrashLogger.logException(OnlineGamePlayActivity::class.java.simpleName, ex)
        }
    }

    /**
     * Shows whether the local player won the toss, read from currentPlayer as set in
     * onBoardLaidOut: PLAYER_ONE means won. The popup closes itself after 3000 ms unless the close
     * icon got there first; both paths end in onTossDismissed. The game-started event is logged on
     * every call, the first-time event only while its flag is unset.
     */
    private fun showTossPopup() {
        try {
            Analytics.logCustomEvent(
                "OnlineGameStarted",
                "OnlineGameStarted",
                "OnlineGameStarted",
                "OnlineGameStarted"
            )
            if (!Analytics.readFlag(
                    this@OnlineGamePlayActivity,
                    "FIRSTTIME_ONLINEPLAYER_GAME_STARTED"
                )
            ) {
                Analytics.logCustomEvent(
                    "FirstOnlineGameStarted",
                    "FirstOnlineGameStarted",
                    "FirstOnlineGameStarted",
                    "FirstOnlineGameStarted"
                )
                Analytics.saveFlag(
                    this@OnlineGamePlayActivity,
                    "FIRSTTIME_ONLINEPLAYER_GAME_STARTED",
                    true
                )
            }
            val llTossWin: View = layoutInflater.inflate(
                R.layout.toss_view,
                findViewById(R.id.popupContentView), false
            )

            FontUtils.applyBoldFontToTextView(llTossWin.findViewById(R.id.tossText), this)
            if (currentPlayer === Player.PLAYER_ONE) {
                SoundManager.playSound(SoundType.WIN_GAME)
                llTossWin.findViewById<TextView>(R.id.tossText).text =
                    resources.getString(R.string.won_toss)
                llTossWin.findViewById<ImageView>(R.id.ivTossResult).setImageDrawable(
                    resources.getDrawable(R.drawable.thumbs_up)
                )
            } else {
                SoundManager.playSound(SoundType.LOOSE_GAME)
                llTossWin.findViewById<TextView>(R.id.tossText)
                    .text = resources.getString(R.string.lost_toss)
                llTossWin.findViewById<ImageView>(R.id.ivTossResult)
                    .setImageDrawable(resources.getDrawable(R.drawable.broken_heart))
            }
            llTossWin.findViewById<ImageView>(R.id.ivTossClose).setOnClickListener {
                onTossDismissed()
            }
            // Set before the popup is shown and the auto-dismiss posted; onTossDismissed clears
            // it.
            tossShowing = true
            showPopupView(llTossWin)

            // Posted on the toss view, so it runs on the main thread. The tossShowing check makes
            // it a no-op when the close icon already dismissed the toss.
            llTossWin.postDelayed({
                if (tossShowing) onTossDismissed()
            }, 3000)
        } catch (ex: Exception) {
            CrashLogger.logException(OnlineGamePlayActivity::class.java.simpleName, ex)
        }
    }

    /**
     * Adds a waiting view with a five-dot progress animation to waitingRootView and shows it.
     * onBackPressed uses the visibility of waitingRootView to tell that the opponent has not
     * joined yet, and onOpponentReady hides it.
     */
    private fun showWaitingRoom() {
        val view: View = layoutInflater.inflate(
            R.layout.waiting_view,
            findViewById(R.id.waitingRootView), false
        )
        val pbWaiting: DotsProgressBar = view.findViewById(R.id.dotsProgress)
        pbWaiting.setDotsCount(5)
        pbWaiting.startProgress()

        FontUtils.applyBoldFontToTextView(view.findViewById(R.id.tvLoading), this)

        findViewById<RelativeLayout>(R.id.waitingRootView).addView(view)
        findViewById<RelativeLayout>(R.id.waitingRootView).visibility =
            View.VISIBLE
    }

    /**
     * Ends the screen with RESULT_CODE_PLAY_AGAIN and the intent it was started with, so the
     * caller gets its own extras, match_room_id included, back with the play-again code.
     */
    private fun finishWithResultCode() {
        setResult(
            SDKConstants.RESULT_CODE_PLAY_AGAIN, intent
        )
        finish()
    }

    /**
     * Turns completed by each side. finishTurn counts a turn only when it ends without an extra
     * turn, so a turn of two sowings counts once. These counts are read only for the crash log in
     * finishTurn.
     */
    private var playerOneMoveCount = 0
    private var playerTwoMoveCount = 0

    /**
     * Display name of PLAYER_TWO: the SDK name cut to 7 characters with the score appended, or the
     * bot string after startBotOpponent.
     */
    private var opponentName = ""
    /**
     * Next countdown warning to show: 30, then 15, then 5, then 0 for none left. It starts at -1
     * so no warning appears before the first own turn, and startPlayerTurn sets it back to 30.
     */
    private var timerWarning = -1

    /**
     * The side that moved first, kept only for the crash log; it is set once in onBoardLaidOut
     * while still NONE.
     */
    private var startingPlayer = Player.NONE

    /**
     * Starts a local turn: resets opponentMoved, remoteMove and localMove so the new batch starts
     * empty, enables input and highlights the local player's name. Against the bot the own
     * progress bar spins without a time limit; otherwise a CountDownTimer over ownMoveTimeMs fills
     * it once per second and the remaining-time text is shown.
     */
    fun startPlayerTurn() {
        showTurnMessage(turnMessageType, "Your Turn")
        timerWarning = 30
        setInputEnabled(true)
        opponentMoved = false
        findViewById<SquareProgressView>(R.id.playerTwoProgress).resetProgress()
        remoteMove = null
        localMove = null
        if (turnTimer != null) {
            turnTimer!!.cancel()
        }
        if (botOpponent) {
            findViewById<SquareProgressView>(R.id.playerOneProgress).setIndeterminate(true)
            findViewById<SquareProgressView>(R.id.playerTwoProgress).resetProgress()
        } else {
            findViewById<TextView>(R.id.tvPlayerOneTimer).visibility =
                View.VISIBLE
            // Progress is the elapsed share of the move time in percent. Example: ownMoveTimeMs =
            // 60000 with 45000 ms left gives 100 * 15000 / 60000.0 = 25.0. onFinish is empty: this
            // timer only draws progress, and its expiry is not acted on here.
            turnTimer = object : CountDownTimer(ownMoveTimeMs, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // The currentPlayer check keeps a tick that arrives during the other side's
                    // turn from filling this bar.
                    if (currentPlayer === Player.PLAYER_ONE) {
                        findViewById<SquareProgressView>(R.id.playerOneProgress).setProgress(100 * (ownMoveTimeMs - millisUntilFinished) / ownMoveTimeMs.toDouble())
                    }
                }

                override fun onFinish() {}
            }.start()
        }
        findViewById<TextView>(R.id.tvPlayerOne).setTextColor(resources.getColor(R.color.red_dark))
        findViewById<TextView>(R.id.tvPlayerTwo).setTextColor(resources.getColor(R.color.transparent))
    }

    /**
     * Counterpart of startPlayerTurn for PLAYER_TWO. It leaves timerWarning, remoteMove and
     * localMove untouched, hides the local remaining-time text, and enables input just as
     * startPlayerTurn does.
     */
    fun startOpponentTurn() {
        showTurnMessage(turnMessageType, "Opponent Turn")
        setInputEnabled(true)
        opponentMoved = false
        findViewById<SquareProgressView>(R.id.playerOneProgress).resetProgress()
        if (turnTimer != null) {
            turnTimer!!.cancel()
        }
        findViewById<TextView>(R.id.tvPlayerOneTimer).visibility =
            View.INVISIBLE
        if (botOpponent) {
            findViewById<SquareProgressView>(R.id.playerOneProgress).resetProgress()
            findViewById<SquareProgressView>(R.id.playerTwoProgress).setIndeterminate(true)
        } else {
            // Fills PLAYER_TWO's bar over opponentMoveTimeMs with the same percent formula as the
            // local timer.
            turnTimer = object : CountDownTimer(opponentMoveTimeMs, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    if (currentPlayer === Player.PLAYER_TWO) {
                        findViewById<SquareProgressView>(R.id.playerTwoProgress).setProgress(100 * (opponentMoveTimeMs - millisUntilFinished) / opponentMoveTimeMs.toDouble())
                    }
                }

                override fun onFinish() {}
            }.start()
        }
        findViewById<TextView>(R.id.tvPlayerOne).setTextColor(resources.getColor(R.color.transparent))
        findViewById<TextView>(R.id.tvPlayerTwo).setTextColor(resources.getColor(R.color.red_dark))
    }

    /**
     * Created on first use by hideP2EmojiLater; a Handler built with no arguments is bound to the
     * looper of the thread that creates it.
     */
    private var p2EmojiHandler: Handler? = null
    /**
     * Hides the opponent's emoji bubble 3 s after the latest emoji. Pending hides are removed
     * first, so each emoji restarts the delay: emojis at 0 s and 2 s keep the bubble up until 5 s.
     */
    fun hideP2EmojiLater() {
        if (p2EmojiHandler == null)
            p2EmojiHandler = Handler()

        p2EmojiHandler?.removeCallbacksAndMessages(null)
        p2EmojiHandler?.postDelayed({
            findViewById<ConstraintLayout>(R.id.clEmojiChatP2).visibility = View.GONE
        }, 3000L)
    }

    private var p1EmojiHandler: Handler? = null
    /**
     * Same timing for the local player's bubble. It uses its own handler, so clearing one side's
     * pending hide leaves the other side's hide in place.
     */
    fun hideP1EmojiLater() {
        if (p1EmojiHandler == null)
            p1EmojiHandler = Handler()

        p1EmojiHandler?.removeCallbacksAndMessages(null)
        p1EmojiHandler?.postDelayed({
            findViewById<ConstraintLayout>(R.id.clEmojiChatP1).visibility = View.GONE
        }, 3000L)
    }

    /**
     * The emoji window returned by openLandscapeChat, which is given the previous window on each
     * call. It is dismissed before the chat panel or any end-of-match popup is shown.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * Entry point for an opponent move from the SDK: parses the JSON into remoteMove and sows its
     * first hole. Further holes in the same message are extra-turn sowings that finishTurn replays
     * one at a time. The hole is looked up for currentPlayer, so the message has to arrive during
     * PLAYER_TWO's turn.
     */
    fun applyRemoteMove(json: String) {
        opponentMoved = true
        remoteMove = Gson().fromJson(json, OnlineGameData::class.java)
        collectToCounter(
            board.getHole(
                currentPlayer,
                remoteMove!!.removeHoleNum()
            )
        )
    }

    /**
     * Toggled by btn_block. While set, incoming chat and emojis are dropped without being stored,
     * and sending either one shows a toast instead.
     */
    private var chatBlocked = false

    /**
     * Sets up the match once the board is laid out: creates the bot chooser, builds the board
     * views, and starts the SDK game for the match_room_id room with a callback that feeds moves,
     * timer ticks, chat and lifecycle events into this activity. With a manager it makes the toss
     * winner current, shows the waiting room and fills in both players' names and images.
     */
    override fun onBoardLaidOut() {
        try {
            ai = AiMoveChooser(1, Player.PLAYER_TWO)
            setupBoardViews()

            val client = SelriVioSDK.getInstance().multiplayerClient(this)
            gamePlayManager = client.startGame(
                intent.getStringExtra("match_room_id"),
                object : GamePlayCallback {
                    override fun onMoveSent() {}
                    override fun onMoveReceived(json: String) {
                        applyRemoteMove(json)
                    }

                    // Formats the SDK's remaining time in whole seconds, with a leading zero below
                    // 10 s: 45000 ms gives "00:45 Left" and 7000 ms gives "00:07 Left".
                    override fun onTick(millisUntilFinished: Long) {
                        if (millisUntilFinished >= 10000) {
                            findViewById<TextView>(R.id.tvPlayerOneTimer).text =
                                "00:" + millisUntilFinished / 1000 + " Left"
                        } else {
                            findViewById<TextView>(R.id.tvPlayerOneTimer).text =
                                "00:0" + millisUntilFinished / 1000 + " Left"
                        }
                        // One warning per threshold: each toast moves timerWarning on to the next
                        // step, and the else-if chain allows at most one toast per tick. If ticks
                        // jump from 31000 to 14000, only the 30-second toast shows then; the
                        // 15-second one follows on the next tick at or under 15000.
                        if (timerWarning == 30 && millisUntilFinished <= 30000) {
                            Toast.makeText(
                                this@OnlineGamePlayActivity,
                                "30 seconds left.",
                                Toast.LENGTH_SHORT
                            ).show()
                            timerWarning = 15
                        } else if (timerWarning == 15 && millisUntilFinished <= 15000) {
                            Toast.makeText(
                                this@OnlineGamePlayActivity,
                                "15 seconds left.",
                                Toast.LENGTH_SHORT
                            ).show()
                            timerWarning = 5
                        } else if (timerWarning == 5 && millisUntilFinished <= 5000) {
                            Toast.makeText(
                                this@OnlineGamePlayActivity,
                                "5 seconds left.",
                                Toast.LENGTH_SHORT
                            ).show()
                            timerWarning = 0
                        }
                    }

                    override fun opponentReady() {
                        onOpponentReady()
                    }

                    override fun opponentLeft() {
                        // Switches to the bot if the game is running, or closes the screen if it
                        // never started.
                        startBotOpponent()
                    }

                    // When quitGame arrives during a started, undecided game, the match is set to
                    // PLAYER_ONE_LEFT and reported as a 0-point loss, logged as OnTimeFinish. In
                    // every case timeOverAction then shows the time-over popup.
                    override fun quitGame() {
                        if (gameStarted) {
                            if (board.computeResult() == GameResult.IN_PROCESS) {
                                board.gameResult = GameResult.PLAYER_ONE_LEFT
                                reportLeaderboardScore(GameResult.PLAYER_ONE_LEFT, 0)
                                reportMatchResult(
                                    SDKGameResult.LOSE,
                                    0,
                                    SDKGameResultMethod.PLAYER_LEFT,
                                    0,
                                    0
                                )
                                Analytics.logCustomEvent(
                                    "OnlineResult",
                                    "SinglePlayerResult",
                                    "OnlineResult_OnTimeFinish",
                                    "OnTimeFinish"
                                )
                                Analytics.logSelectContent(
                                    "OnlineResult_OnTimeFinish",
                                    "OnlineResult_OnTimeFinish",
                                    "OnlineResult_OnTimeFinish"
                                )
                                if (!Analytics.readFlag(
                                        this@OnlineGamePlayActivity,
                                        "FIRSTTIME_ONLINEPLAYER_RESULT"
                                    )
                                ) {
                                    Analytics.logCustomEvent(
                                        "FirstOnlineResult",
                                        "FirstOnlineResult",
                                        "FirstOnlineResult_OnTimeFinish",
                                        "OnTimeFinish"
                                    )
                                    Analytics.logSelectContent(
                                        "FirstOnlineResult_OnTimeFinish",
                                        "FirstOnlineResult_OnTimeFinish",
                                        "FirstOnlineResult_OnTimeFinish"
                                    )
                                    Analytics.saveFlag(
                                        this@OnlineGamePlayActivity,
                                        "FIRSTTIME_ONLINEPLAYER_RESULT",
                                        true
                                    )
                                }
                            }
                        }
                        onPendingMoveResolved(timeOverAction)
                    }

                    // Draw requests and their refusal are ignored; both callbacks are empty.
                    override fun onDrawRequestReceived(method: SDKGameResultMethod?) {
                    }

                    override fun onDrawRequestDeclined() {
                    }

                    // Reports a connection-error loss only for a started, undecided game, then
                    // lets connectionLostAction decide. The result is not set here, so the
                    // IN_PROCESS check in connectionLostAction still passes and it sets
                    // CONNECTION_LOST and shows the popup, or closes the screen if the game never
                    // started.
                    override fun onNetworkLost() {
                        if (gameStarted) {
                            if (board.computeResult() == GameResult.IN_PROCESS) {
                                reportLeaderboardScore(GameResult.CONNECTION_LOST, 0)
                                reportMatchResult(
                                    SDKGameResult.LOSE,
                                    0,
                                    SDKGameResultMethod.CONNECTION_ERROR,
                                    0,
                                    0
                                )
                                Analytics.logCustomEvent(
                                    "OnlineResult",
                                    "SinglePlayerResult",
                                    "OnlineResult_NetworkLost",
                                    "NetworkLost"
                                )
                                Analytics.logSelectContent(
                                    "OnlineResult_NetworkLost",
                                    "OnlineResult_NetworkLost",
                                    "OnlineResult_NetworkLost"
                                )
                                if (!Analytics.readFlag(
                                        this@OnlineGamePlayActivity,
                                        "FIRSTTIME_ONLINEPLAYER_RESULT"
                                    )
                                ) {
                                    Analytics.logCustomEvent(
                                        "FirstOnlineResult",
                                        "FirstOnlineResult",
                                        "FirstOnlineResult_NetworkLost",
                                        "NetworkLost"
                                    )
                                    Analytics.logSelectContent(
                                        "FirstOnlineResult_NetworkLost",
                                        "FirstOnlineResult_NetworkLost",
                                        "FirstOnlineResult_NetworkLost"
                                    )
                                    Analytics.saveFlag(
                                        this@OnlineGamePlayActivity,
                                        "FIRSTTIME_ONLINEPLAYER_RESULT",
                                        true
                                    )
                                }
                            }
                        }
                        onPendingMoveResolved(connectionLostAction)
                    }

                    // Handled exactly like onNetworkLost, only logged under OnError.
                    override fun onError() {
                        if (gameStarted) {
                            if (board.computeResult() == GameResult.IN_PROCESS) {
                                reportLeaderboardScore(GameResult.CONNECTION_LOST, 0)
                                reportMatchResult(
                                    SDKGameResult.LOSE,
                                    0,
                                    SDKGameResultMethod.CONNECTION_ERROR,
                                    0,
                                    0
                                )
                                Analytics.logCustomEvent(
                                    "OnlineResult",
                                    "SinglePlayerResult",
                                    "OnlineResult_OnError",
                                    "OnError"
                                )
                                Analytics.logSelectContent(
                                    "OnlineResult_OnError",
                                    "OnlineResult_OnError",
                                    "OnlineResult_OnError"
                                )
                                if (!Analytics.readFlag(
                                        this@OnlineGamePlayActivity,
                                        "FIRSTTIME_ONLINEPLAYER_RESULT"
                                    )
                                ) {
                                    Analytics.logCustomEvent(
                                        "FirstOnlineResult",
                                        "FirstOnlineResult",
                                        "FirstOnlineResult_OnError",
                                        "OnError"
                                    )
                                    Analytics.logSelectContent(
                                        "FirstOnlineResult_OnError",
                                        "FirstOnlineResult_OnError",
                                        "FirstOnlineResult_OnError"
                                    )
                                    Analytics.saveFlag(
                                        this@OnlineGamePlayActivity,
                                        "FIRSTTIME_ONLINEPLAYER_RESULT",
                                        true
                                    )
                                }
                            }
                        }
                        onPendingMoveResolved(connectionLostAction)
                    }

                    // Received text pushes the latest line into previousChat and opens or
                    // refreshes the chat panel; a null message is stored as an empty line.
                    override fun onChatMessageReceived(message: String?) {
                        if (!chatBlocked) {
                            Analytics.logCustomEvent(
                                "ChatMessageReceived",
                                "ChatMessageReceived",
                                "ChatMessageReceived",
                                "ChatMessageReceived"
                            )
                            if (latestChat != null) {
                                previousChat = latestChat
                            }
                            latestChat = Pair(
                                2, message ?: ""
                            )
                            showChatPanel()
                        }
                    }

                    // Called when the local player picks an emoji in the SDK's emoji window. Type
                    // 1 loads the emoji image with Glide; any other type shows its chat text. The
                    // bubble appears on PLAYER_ONE's side and is hidden again 3 s later.
                    override fun onEmojiSent(sentEmoji: EmojiChat?) {
                        if (sentEmoji != null) {
                            if (chatBlocked) {
                                Toast.makeText(
                                    this@OnlineGamePlayActivity,
                                    getString(R.string.please_unblock_chat),
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                if (sentEmoji.type() == 1) {
                                    findViewById<TextView>(R.id.tvEmojiChatP1).visibility =
                                        View.INVISIBLE
                                    Glide.with(this@OnlineGamePlayActivity)
                                        .load(sentEmoji.drawable())
                                        .into(findViewById<ImageView>(R.id.ivEmojiChatP1))
                                    findViewById<ImageView>(R.id.ivEmojiChatP1).visibility =
                                        View.VISIBLE
                                } else {
                                    findViewById<TextView>(R.id.tvEmojiChatP1).text =
                                        sentEmoji.chat()
                                    findViewById<TextView>(R.id.tvEmojiChatP1).visibility =
                                        View.VISIBLE
                                    findViewById<ImageView>(R.id.ivEmojiChatP1).visibility =
                                        View.INVISIBLE
                                }
                                findViewById<ConstraintLayout>(R.id.clEmojiChatP1).visibility = View.VISIBLE
                                hideP1EmojiLater()
                                // Only the emoji's description goes to the opponent, through the
                                // same sendChatMessage used for typed text.
                                gamePlayManager?.sendChatMessage(sentEmoji.description())
                                SoundManager.playSound(SoundType.CHAT)
                                Analytics.logCustomEvent(
                                    "EmojiMessageSent",
                                    "Emoji",
                                    sentEmoji.type().toString(),
                                    sentEmoji.id()
                                        .toString()
                                )
                            }
                        }
                    }

                    // Shows the opponent's emoji on PLAYER_TWO's side the same way, then closes
                    // the emoji window and the chat panel. While chat is blocked the emoji is
                    // dropped entirely.
                    override fun onEmojiReceived(emoji: EmojiChat?) {
                        if (!chatBlocked) {
                            if (emoji != null) {
                                if (emoji.type() == 1) {
                                    findViewById<TextView>(R.id.tvEmojiChatP2).visibility =
                                        View.INVISIBLE
                                    Glide.with(this@OnlineGamePlayActivity)
                                        .load(emoji.drawable())
                                        .into(findViewById<ImageView>(R.id.ivEmojiChatP2))
                                    findViewById<ImageView>(R.id.ivEmojiChatP2).visibility =
                                        View.VISIBLE
                                } else {
                                    findViewById<TextView>(R.id.tvEmojiChatP2).text =
                                        emoji.chat()
                                    findViewById<TextView>(R.id.tvEmojiChatP2).visibility =
                                        View.VISIBLE
                                    findViewById<ImageView>(R.id.ivEmojiChatP2).visibility =
                                        View.INVISIBLE
                                }
                                SoundManager.playSound(SoundType.CHAT)
                                Analytics.logCustomEvent(
                                    "EmojiMessageReceived",
                                    "Emoji",
                                    emoji.type().toString(),
                                    emoji.id()
                                        .toString()
                                )
                                findViewById<ConstraintLayout>(R.id.clEmojiChatP2).visibility = View.VISIBLE
                                hideP2EmojiLater()
                                // If a chat popup is showing, dismiss it
                                if (popupWindow != null) {
                                    if (popupWindow!!.isShowing) {
                                        popupWindow!!.dismiss()
                                    }
                                }
                                hideChatPanel()
                            }
                        }
                    }
                })

            // No manager means the room could not be joined, and activityRestarted picks the
            // outcome: a restarted activity logs the room id and shows connection lost, a fresh
            // one shows a toast that the opponent left and finishes. Either way the rest of the
            // setup is skipped.
            if (gamePlayManager == null) {
                if (activityRestarted) {
                    CrashLogger.logException(
                        OnlineGamePlayActivity::class.java.simpleName,
                        Exception(
                            "gamePlayManager is NULL"
                                    + " ROOM ID:" + intent.getStringExtra(
                                "match_room_id"
                            ) + " activityRestarted:" + activityRestarted
                        )
                    )
                    showConnectionLost(false)
                } else {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.opponent_left_result),
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
                return
            }

            // The toss decides who starts: a won toss makes the local player, PLAYER_ONE, the
            // current player.
            setCurrentPlayer(if (gamePlayManager!!.isTossWon) Player.PLAYER_ONE else Player.PLAYER_TWO)
            // Keeps the first value if onBoardLaidOut runs again.
            if (startingPlayer == Player.NONE) {
                startingPlayer = currentPlayer
            }
            showWaitingRoom()

            ownMoveTimeMs = gamePlayManager!!.ownMoveWaitingTime()
            opponentMoveTimeMs = gamePlayManager!!.opponentMoveWaitingTime()
            val info: PlayerInfo = gamePlayManager!!.opponentInfo()
            // Blank or missing names become "Player 2". Names longer than 8 characters are cut to
            // their first 7, and a positive score is appended: "ABCDEFGHIJ" with 120 points shows
            // "ABCDEFG(120 pts)", while an 8-character name stays whole.
            opponentName = if (info.playerName == null || info.playerName.isBlank()) {
                "Player 2"
            } else {
                info.playerName
            }

            if (opponentName.length > 8) {
                opponentName = opponentName.substring(0, 7)
            }

            if (info.score > 0) {
                opponentName += "(" + info.score + " pts)"
            }
            findViewById<TextView>(R.id.tvPlayerOne).text = resources.getString(R.string.player_you)
            findViewById<TextView>(R.id.tvPlayerTwo).text = opponentName

            SelriVioSDK.getInstance().setPlayerImage(
                this@OnlineGamePlayActivity, info.imgUri,
                findViewById<ImageView>(
                    R.id.ivPlayerTwo
                ), false
            )
            SelriVioSDK.getInstance().setPlayerImage(
                this@OnlineGamePlayActivity,
                gamePlayManager!!.myInfo().imgUri,
                findViewById<ImageView>(
                    R.id.ivPlayerOne
                ), false
            )
            // Puts the bottom of the remaining-time text level with the bottom of the local
            // player's icon: y = icon top + icon height - text height.
            val playerOneIconBottom = findViewById<ImageView>(R.id.ivPlayerOne).y + findViewById<ImageView>(
                R.id.ivPlayerOne
            ).height
            findViewById<TextView>(R.id.tvPlayerOneTimer).y = playerOneIconBottom - findViewById<TextView>(
                R.id.tvPlayerOneTimer
            ).height
        } catch (ex: Exception) {
            CrashLogger.logException(OnlineGamePlayActivity::class.java.simpleName, ex)
        }
    }

    /**
     * Stores one online match record through PlayerDao when a manager and opponent info exist;
     * otherwise nothing is recorded. The opponent's name, image and total score come from the
     * manager, the variant from the SDK client's default, and the match time is the current time
     * in milliseconds. Early endings pass 0 for both scores.
     */
    fun reportMatchResult(
        result: SDKGameResult,
        pointsWon: Int,
        method: SDKGameResultMethod,
        playerScore: Int,
        opponentScore: Int
    ) {
        if (gamePlayManager != null && gamePlayManager!!.opponentInfo() != null) {
            PlayerDao.insertOnlineMatchResult(
                null,
                OnlineMatchResult.Builder()
                    .opponentPlayerId(gamePlayManager!!.opponentInfo().playerName)
                    .opponentImg(gamePlayManager!!.opponentInfo().imgUri)
                    .playerScore(playerScore)
                    .opponentScore(opponentScore)
                    .gameResult(result)
                    .gameResultMethod(method)
                    .pointsWon(pointsWon)
                    .opponentTotalScore(gamePlayManager!!.opponentInfo().score)
                    .gameVariant(SelriVioSDK.getInstance().client.defaultGameVariant())
                    .matchTime(Calendar.getInstance().getTimeInMillis())
                    .build()
            )
        }
    }

    /**
     * Central end-of-match dispatcher. finishAction and restartAction end the SDK session and
     * finish, the latter with the play-again code. closeAction and playAgainAction do the same,
     * but when an interstitial is loaded they store the next step in pendingState and show the ad
     * instead. connectionLostAction, timeOverAction and leaveGameAction first show the matching
     * popup or record the local player's exit.
     */
    override fun onPendingMoveResolved(state: Int) {
        if (state == finishAction) {
            gamePlayManager?.onDestroy()
            finish()
        } else if (state == closeAction) {
            gamePlayManager?.onDestroy()
            if (interstitialAd != null) {
                pendingState = finishAction
                interstitialAd!!.show(this)
            } else {
                onPendingMoveResolved(finishAction)
            }
        } else if (state == playAgainAction) {
            gamePlayManager?.onDestroy()
            if (interstitialAd != null) {
                pendingState = restartAction
                interstitialAd!!.show(this)
            } else {
                finishWithResultCode()
            }
        } else if (state == restartAction) {
            gamePlayManager?.onDestroy()
            finishWithResultCode()
        } else if (state == connectionLostAction) {
            // A connection loss after the board already has a result does nothing, so a finished
            // match keeps its result popup. Before the game started there is nothing to record and
            // the screen closes.
            if (board.computeResult() == GameResult.IN_PROCESS) {
                if (gameStarted) {
                    board.gameResult = GameResult.CONNECTION_LOST
                    showConnectionLost(false)
                } else {
                    onPendingMoveResolved(closeAction)
                }
            }
        } else if (state == timeOverAction) {
            showConnectionLost(true)
        } else if (state == leaveGameAction) {
            // The SDK game is left in every case; the loss is recorded and the screen closed only
            // while the game is still undecided.
            gamePlayManager?.leaveGame()
            if (board.computeResult() == GameResult.IN_PROCESS) {
                board.gameResult = GameResult.PLAYER_ONE_LEFT
                reportLeaderboardScore(GameResult.PLAYER_ONE_LEFT, 0)
                reportMatchResult(SDKGameResult.LOSE, 0, SDKGameResultMethod.PLAYER_LEFT, 0, 0)
                onResetBoard()
                onPendingMoveResolved(closeAction)
            }
        }
    }

    /**
     * Called after each sowing, with extraTurn true when the same side moves again. It counts
     * turns, records and sends the local move, then either shows the result or hands the turn on.
     */
    override fun finishTurn(extraTurn: Boolean) {
        if (!extraTurn) {
            if (currentPlayer === Player.PLAYER_ONE) ++playerOneMoveCount
            else ++playerTwoMoveCount
        }
        // Only local moves against a human are recorded and sent; in bot games nothing goes to the
        // SDK.
        if (currentPlayer === Player.PLAYER_ONE && !botOpponent) {
            val position = selectedHole?.position
            if (position == null) {
                // No hole recorded for this move: store the game state and end the match as opponent left
                val crashRef = FirebaseDatabase.getInstance().getReference("online_crash_data").push()
                val logs = OnlineGameLogs(
                    gamePlayManager?.myInfo(), gamePlayManager?.opponentInfo(), currentPlayer,
                    remoteMove, localMove, botOpponent, startingPlayer, activityRestarted,
                    playerOneMoveCount, playerTwoMoveCount
                )
                // The log holds both players' info, both move batches, the bot and restart flags,
                // the starting player and both move counts, stored under a new push key of
                // online_crash_data.
                crashRef.setValue(logs)
                reportLeaderboardScore(GameResult.PLAYER_TWO_LEFT, 0)
                reportMatchResult(SDKGameResult.WIN, 0, SDKGameResultMethod.OPPONENT_LEFT, 0, 0)
                board.gameResult = GameResult.PLAYER_TWO_LEFT
                // After leaving the SDK game the opponent-left popup is shown; returning here
                // skips sending a move and handing the turn on.
                gamePlayManager?.leaveGame()
                showOpponentLeft()
                return
            }
            if (localMove == null) localMove = OnlineGameData()
            // Each sowing of the turn adds its hole. Example: hole 2 earns an extra turn and hole
            // 5 ends the turn, so one message with both holes is sent after the second sowing; the
            // opponent's side replays them one by one through removeHoleNum.
            localMove!!.addHoleNum(position)
            if (!extraTurn) gamePlayManager?.sendMove(Gson().toJson(localMove))
        }
        // A decided board stops the turn loop, and showGameFinished shows the win, loss or draw.
        if (board.computeResult() !== GameResult.IN_PROCESS) {
            showGameFinished()
        } else {
            setInputEnabled(true)
            // On an extra turn the mover stays the same. For PLAYER_ONE only the message is shown
            // and the player taps again; the bot moves again after 1500 ms, and a remote
            // opponent's next batched hole is taken from remoteMove after 1000 ms.
            if (extraTurn) {
                if (currentPlayer === Player.PLAYER_ONE) {
                    showTurnMessage(freeTurnMessageType, "Your Free Turn")
                } else if (currentPlayer === Player.PLAYER_TWO) {
                    showTurnMessage(freeTurnMessageType, "Opponent Free Turn")
                    if (botOpponent) {
                        boardView.postDelayed({
                            scheduleBotMove()
                        }, 1500)
                    } else {
                        boardView.postDelayed({
                            collectToCounter(
                                board.getHole(
                                    currentPlayer,
                                    remoteMove!!.removeHoleNum()
                                )
                            )
                        }, 1000)
                    }
                }
            } else {
                // Normal end of turn: switch sides and start that side's timer. The bot's move is
                // scheduled after 1500 ms; a human opponent's move arrives later through
                // applyRemoteMove.
                setCurrentPlayer(currentPlayer.opponentTurn())
                if (currentPlayer === Player.PLAYER_ONE) {
                    startPlayerTurn()
                } else {
                    startOpponentTurn()
                    if (botOpponent) {
                        boardView.postDelayed({
                            scheduleBotMove()
                        }, 1500)
                    }
                }
            }
        }
    }

    /**
     * Back closes the top layer first: the waiting room (leave the game and close), a result or
     * toss popup (clear it, and close the screen if the board is decided), the chat panel, the
     * emoji window; with none open it asks whether to leave the match. A toss popup cleared here
     * leaves tossShowing set, so the 3-second timer still starts the turn.
     */
    override fun onBackPressed() {
        try {
            if (findViewById<RelativeLayout>(R.id.waitingRootView).visibility == View.VISIBLE) {
                gamePlayManager?.leaveGame()
                onPendingMoveResolved(closeAction)
            } else if (findViewById<RelativeLayout>(R.id.popupContentView).visibility == View.VISIBLE) {
                clearPopupContent()
                if (board.computeResult() !== GameResult.IN_PROCESS) {
                    onPendingMoveResolved(closeAction)
                }
            } else if (findViewById<ConstraintLayout>(R.id.clChatLayout).visibility ==
                View.VISIBLE
            ) {
                hideChatPanel()
            } else {
                if (popupWindow != null) {
                    if (popupWindow!!.isShowing) {
                        popupWindow!!.dismiss()
                        return
                    }
                }
                showBackPressDialog()
            }
        } catch (ex: Exception) {
            CrashLogger.logException(OnlineGamePlayActivity::class.java.simpleName, ex)
        }
    }

    override fun onStart() {
        super.onStart()
        // Passes the start of the lifecycle on to the SDK session, if there is one.
        gamePlayManager?.onStart()
    }

    /**
     * Handles the chat, emoji and block controls registered in onCreate; a click on clChatLayout
     * matches no branch and does nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnChat -> {
                // Opening the chat panel dismisses the emoji window first so the two never
                // overlap.
                if (popupWindow != null) {
                    if (popupWindow!!.isShowing) {
                        popupWindow!!.dismiss()
                    }
                }
                showChatPanel()
            }
            R.id.btnEmoji -> {
                // The emoji button closes the chat panel and has the SDK open its emoji window
                // anchored on the local player's name, passing the previous window and keeping the
                // one it returns.
                hideChatPanel()
                popupWindow = gamePlayManager?.openLandscapeChat(
                    popupWindow, findViewById(R.id.tvPlayerOne)
                )
            }
            R.id.chatSendButton -> {
                if (chatBlocked) {
                    Toast.makeText(
                        this@OnlineGamePlayActivity,
                        getString(R.string.please_unblock_chat),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // Empty input is ignored. A sent line becomes latestChat with first = 1,
                    // pushing the older one into previousChat, and the panel is closed rather than
                    // redrawn.
                    if (findViewById<EditText>(R.id.chatTextEdit).text != null &&
                        findViewById<EditText>(R.id.chatTextEdit).text.isNotEmpty()
                    ) {
                        try {
                            hideChatPanel()
                            val message: String = findViewById<EditText>(
                                R.id.chatTextEdit
                            ).text.toString()
                            if (latestChat != null) {
                                previousChat = latestChat
                            }
                            latestChat = Pair(1, message)
                            Analytics.logCustomEvent(
                                "ChatMessageSent",
                                "ChatMessageSent",
                                "ChatMessageSent",
                                "ChatMessageSent"
                            )
                            gamePlayManager?.sendChatMessage(message)
                        } catch (e: Exception) {
                            CrashLogger.logException(
                                OnlineGamePlayActivity::class.java.simpleName,
                                e
                            )
                        }
                    }
                }
            }
            R.id.btn_block -> {
                // Toggles chatBlocked and the button label; the toast describes the new state.
                if (chatBlocked) {
                    Toast.makeText(this, getString(R.string.unblock_chat_desc), Toast.LENGTH_LONG)
                        .show()
                    findViewById<TextView>(R.id.btn_block).text = (getString(R.string.block_chat))
                    chatBlocked = false
                    Analytics.logCustomEvent(
                        "ChatUnBlocked",
                        "ChatUnBlocked",
                        "ChatUnBlocked",
                        "ChatUnBlocked"
                    )
                } else {
                    Toast.makeText(this, getString(R.string.block_chat_desc), Toast.LENGTH_LONG)
                        .show()
                    findViewById<TextView>(R.id.btn_block).text = (getString(R.string.unblock_chat))
                    chatBlocked = true
                    Analytics.logCustomEvent(
                        "ChatBlocked",
                        "ChatBlocked",
                        "ChatBlocked",
                        "ChatBlocked"
                    )
                }
            }
            R.id.chatClose -> hideChatPanel()
        }
    }

    override fun onStop() {
        // The SDK session is told about the stop before the base class handles it.
        gamePlayManager?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        // Cancels the turn timer before the base teardown, so no more ticks reach this activity's
        // views.
        turnTimer?.cancel()
        super.onDestroy()
    }

    /**
     * animationMode is set before super.onCreate, so any use of it during the base class's own
     * creation already sees 3. The rest wires the chat, emoji and block controls to onClick,
     * applies fonts and clears both progress bars; the match itself is started in onBoardLaidOut.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        animationMode = 3
        super.onCreate(savedInstanceState)
        FontUtils.applyBoldFontToTextView(findViewById(R.id.tvPlayerOneTimer), this)
        Analytics.logItemSelected("OnlineGamePlayActivity")
        findViewById<ImageButton>(R.id.chatClose).setOnClickListener(this)
        findViewById<ImageButton>(R.id.chatSendButton).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnChat).setOnClickListener(this)
        // Setting a listener makes the chat panel clickable, so taps on it are consumed instead of
        // reaching the views behind it.
        findViewById<ConstraintLayout>(R.id.clChatLayout).setOnClickListener(this)
        findViewById<SquareProgressView>(R.id.playerOneProgress).resetProgress()
        findViewById<SquareProgressView>(R.id.playerTwoProgress).resetProgress()
        FontUtils.applyBoldFontToEditText(findViewById(R.id.chatTextEdit), this)

        findViewById<ImageView>(R.id.btnEmoji).setOnClickListener(this)

        findViewById<TextView>(R.id.btn_block).setOnClickListener(this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.btn_block), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvEmojiChatP2), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvEmojiChatP1), this)
    }
}
