/*
 * Drives on-screen play of a two-sided sowing game with six holes per side. It places the board
 * and player indicators, turns a touch on a hole into a chain of per-stone animations, and hands
 * each finished turn to a subclass through finishTurn. Every stone move updates the hole or
 * mancala model first and then animates, and each animation's end listener starts the next step,
 * so sowing, capture and the end-of-game sweep run as one callback chain. inputEnabled,
 * currentPlayer, animationMode and pendingState are shared with subclasses. It also shows turn
 * messages and popups and loads banner and interstitial ads.
 */
package com.selrivio.mancala.view.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView

import com.selrivio.mancala.R
import com.selrivio.mancala.ads.AdLoader
import com.selrivio.mancala.analytics.Analytics
import com.selrivio.mancala.board.BoardLayout
import com.selrivio.mancala.board.BoardView
import com.selrivio.mancala.database.dao.PrefDao
import com.selrivio.mancala.dao.SinglePlayerDao
import com.selrivio.mancala.helpers.SoundManager
import com.selrivio.mancala.model.Hole
import com.selrivio.mancala.model.Player
import com.selrivio.mancala.model.SoundType
import com.selrivio.mancala.model.Stone
import com.selrivio.mancala.util.CrashLogger
import com.selrivio.mancala.view.utils.SquareProgressView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import java.util.LinkedList

abstract class BaseGamePlayActivity : BaseActivity(), View.OnTouchListener {
    // Flow States
    private val STATE_START = 1
    /**
     * Passed to showTurnMessage to play the capture sound and maybe a hint toast;
     * SowingEndListener sends it when the last stone lands in an empty own hole facing stones.
     */
    private val STATE_CAPTURE = 2

    /**
     * Plays the free-turn sound in showTurnMessage; freeTurnMessageType returns it, and
     * playAgainAction has the same value 3.
     */
    private val STATE_FREE_TURN = 3

    /**
     * STATE_SOW is the default animationMode and the only mode in which sowStones logs each
     * landing point.
     */
    private val STATE_SOW = 1
    /**
     * When animationMode equals this, onTouch also accepts touches while PLAYER_TWO is current.
     */
    private val STATE_TRANSFER = 2
    /**
     * STATE_COUNTER, STATE_STORE and STATE_PICK are not read as modes in this class; they only
     * back the action getters below.
     */
    private val STATE_COUNTER = 3
    private val STATE_STORE = 4
    private val STATE_PICK = 5
    /**
     * Ends sowFromHole's sweep: holes are indexed 0 to 5, and reaching 6 passes the turn. The same
     * value backs leaveGameAction.
     */
    private val HOLES_PER_SIDE = 6
    private val STATE_END = 7
    private val STATE_RESET = 8

    /**
     * These getters expose the private codes to subclasses, but the groups share integers:
     * stateStart, turnMessageType and finishAction are all 1. A code therefore only has meaning
     * next to the group it came from.
     */
    val stateStart: Int get() = STATE_START
    val stateCapture: Int get() = STATE_CAPTURE
    val stateFreeTurn: Int get() = STATE_FREE_TURN

    val stateEnd: Int get() = STATE_END
    /**
     * finishAction through timeOverAction map to 1, 2, 3, 4, 5, 6 and 8 in that order; 7 is left
     * to stateEnd.
     */
    val finishAction: Int get() = STATE_SOW
    val closeAction: Int get() = STATE_TRANSFER
    val playAgainAction: Int get() = STATE_COUNTER
    val restartAction: Int get() = STATE_STORE
    val connectionLostAction: Int get() = STATE_PICK
    val leaveGameAction: Int get() = HOLES_PER_SIDE
    val timeOverAction: Int get() = STATE_RESET
    val turnMessageType: Int get() = STATE_START
    val freeTurnMessageType: Int get() = STATE_FREE_TURN

    /**
     * Created in setupBoardViews. Reading it earlier throws UninitializedPropertyAccessException,
     * and onTouch and every sowing method read it.
     */
    lateinit var board: BoardLayout
        private set
    lateinit var boardView: BoardView
    /**
     * The setter is renamed on the JVM so the explicit setCurrentPlayer below does not clash with
     * the property's generated setter; both assign the same field.
     */
    @set:JvmName("assignCurrentPlayer") lateinit var currentPlayer: Player
    fun setCurrentPlayer(player: Player) { currentPlayer = player }
    /**
     * The running message scale-up, kept so a newer message can cancel it.
     */
    private var messageAnimator: AnimatorSet? = null
    /**
     * The delayed hide posted after a message finishes scaling in, kept so it can be removed when
     * the next message starts.
     */
    private var hideMessage: Runnable? = null
    @JvmField var inputEnabled = false
    fun setInputEnabled(enabled: Boolean) { inputEnabled = enabled }

    /**
     * Set on each accepted ACTION_UP, and set to null when the touch misses every hole of the
     * current player.
     */
    var selectedHole: Hole? = null
    /**
     * Holds a loaded interstitial; it is cleared when loading fails or when the ad starts showing.
     */
    var interstitialAd: InterstitialAd? = null

    /**
     * Inflated once in onCreate without being attached; it stays detached until passed to
     * showPopupView.
     */
    var popupView: View? = null

    /**
     * True only when onCreate found the saved restart flag. sowStones passes it to
     * board.logStoneIssue while in STATE_SOW mode.
     */
    var restartPending = false
        private set
    val activityRestarted get() = restartPending
    fun onResetBoard() {}

    open fun onTurnEnded() {}
    abstract fun onBoardLaidOut()
    abstract fun finishTurn(extraTurn: Boolean)
    /**
     * Every end point of the move chain goes through here. The flag is true only when the last
     * sown stone lands in the mover's mancala, and false after captures, plain moves and end
     * sweeps.
     */
    private fun passTurn(extraTurn: Boolean) = finishTurn(extraTurn)
    /**
     * Called with pendingState when the interstitial is dismissed or fails to show, so the
     * subclass can resume whatever waited for the ad.
     */
    abstract fun onPendingMoveResolved(state: Int)

    /**
     * When true and PLAYER_ONE captures, showTurnMessage shows a hint toast, bumps a stored
     * counter and clears this flag.
     */
    var isHintPending = false
    // Animation state flow
    var animationMode = STATE_SOW
    @JvmField var pendingState = -1
    fun setPendingState(state: Int) { pendingState = state }


    /**
     * Needs boardRootView already measured, because its width and height size the BoardLayout. It
     * then attaches stone and score views and pins each player's progress view, icon and name
     * beside that player's mancala counter.
     */
    fun setupBoardViews() {
        board = BoardLayout(findViewById<FrameLayout>(R.id.boardRootView).width.toFloat(),
            findViewById<FrameLayout>(R.id.boardRootView).height.toFloat())
        boardView = BoardView(this, board)
        boardView.setOnTouchListener(this)
        findViewById<FrameLayout>(R.id.boardRootView).addView(boardView)

        // Keeps the stone layer drawn above the board view added just before.
        findViewById<FrameLayout>(R.id.stoneView).bringToFront()

        //finding mancala and holes ready to populate stones
        board.attachViews(layoutInflater, findViewById<FrameLayout>(R.id.stoneView),
            findViewById<FrameLayout>(R.id.scoreView))

        // Player one's icon sits one icon_32 left of its counter end point and padding_4 below it.
        // With an end point at (500, 300), a 32 px icon and 4 px padding, it lands at (468, 304).
        findViewById<SquareProgressView>(R.id.playerOneProgress).x =
            board.getMancala(Player.PLAYER_ONE).counterEndPoint.x - resources.getDimension(R.dimen.icon_32)
        findViewById<SquareProgressView>(R.id.playerOneProgress).y =
            board.getMancala(Player.PLAYER_ONE).counterEndPoint.y +
                    resources.getDimension(R.dimen.padding_4)

        findViewById<ImageView>(R.id.ivPlayerOne).x =
            board.getMancala(Player.PLAYER_ONE).counterEndPoint.x - resources.getDimension(R.dimen.icon_32)
        findViewById<ImageView>(R.id.ivPlayerOne).y =
            board.getMancala(Player.PLAYER_ONE).counterEndPoint.y +
                    resources.getDimension(R.dimen.padding_4)

        // The name is right-aligned to the icon's left edge and bottom-aligned with it, using the
        // widths and heights measured so far.
        findViewById<TextView>(R.id.tvPlayerOne).x =
            findViewById<ImageView>(R.id.ivPlayerOne)!!.x - findViewById<TextView>(R.id.tvPlayerOne)!!.width
        findViewById<TextView>(R.id.tvPlayerOne).y =
            (findViewById<ImageView>(R.id.ivPlayerOne)!!.y +
                    findViewById<ImageView>(R.id.ivPlayerOne)!!.height) - findViewById<TextView>(R.id.tvPlayerOne)!!.height

        // Player two mirrors this: the icon starts at the counter start point and sits padding_4
        // plus icon_32 above it, so a y of 300 becomes 264.
        findViewById<SquareProgressView>(R.id.playerTwoProgress).x =
            board.getMancala(Player.PLAYER_TWO).counterStartPoint.x
        findViewById<SquareProgressView>(R.id.playerTwoProgress).y =
            board.getMancala(Player.PLAYER_TWO).counterStartPoint.y -
                    resources.getDimension(R.dimen.padding_4) -
                    resources.getDimension(R.dimen.icon_32)

        findViewById<ImageView>(R.id.ivPlayerTwo).x =
            board.getMancala(Player.PLAYER_TWO).counterStartPoint.x
        findViewById<ImageView>(R.id.ivPlayerTwo).y =
            board.getMancala(Player.PLAYER_TWO).counterStartPoint.y -
                    resources.getDimension(R.dimen.padding_4) - resources.getDimension(R.dimen.icon_32)

        // The name starts just right of the icon and shares the progress view's top.
        findViewById<TextView>(R.id.tvPlayerTwo).x =
            findViewById<ImageView>(R.id.ivPlayerTwo)!!.x + resources.getDimension(R.dimen.icon_32)
        findViewById<TextView>(R.id.tvPlayerTwo).y = findViewById<SquareProgressView>(R.id.playerTwoProgress)!!.y

        // The indicators are made visible only once their positions are set.
        findViewById<SquareProgressView>(R.id.playerOneProgress)!!.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivPlayerOne)!!.visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvPlayerOne)!!.visibility = View.VISIBLE

        findViewById<SquareProgressView>(R.id.playerTwoProgress)!!.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivPlayerTwo)!!.visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvPlayerTwo)!!.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_play)
        // Deferred with post rather than called directly, because the root view has no size yet
        // during onCreate.
        findViewById<FrameLayout>(R.id.boardRootView).post { onBoardLaidOut() }

        loadInterstitialAd()
        // attachToRoot is false, so the parent only supplies layout params.
        popupView = layoutInflater.inflate(R.layout.popup_message_view, findViewById(R.id.popupContentView),
            false)
        // Consumes clicks so they do not reach the views behind the popup
        findViewById<RelativeLayout>(R.id.popupContentView).setOnClickListener { }

        AdLoader.loadBanner(findViewById<AdView>(R.id.adView), BaseGamePlayActivity::class.java.simpleName)

        // A fresh start, or saved state without a true flag, clears the stored view-state logs.
        // Only a recreation keeps them and sets restartPending.
        if (savedInstanceState == null || !savedInstanceState.containsKey("extra_activity_restart") ||
            !savedInstanceState.getBoolean("extra_activity_restart")
        ) {
            SinglePlayerDao.clearViewStateLogs()
        } else
            restartPending = savedInstanceState.getBoolean("extra_activity_restart")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Always true, so any recreation from saved state, such as after a rotation, counts as a
        // restart in onCreate.
        outState.putBoolean("extra_activity_restart", true)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        // The banner is paused, resumed and destroyed along with the activity; ?. skips the call
        // if the view is not found.
        findViewById<AdView>(R.id.adView)?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        keepScreenOn()
        findViewById<AdView>(R.id.adView)?.resume()
    }

    override fun onStop() {
        super.onStop()
        // This undoes the flag set by keepScreenOn, which onResume sets again.
        allowScreenOff()
    }

    override fun onDestroy() {
        findViewById<AdView>(R.id.adView)?.destroy()
        super.onDestroy()
    }

    /**
     * Picks the touched hole of the player allowed to move and starts sowing from it
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        // Only a finger lift counts, and only while input is enabled. Returning true for every
        // event keeps the gesture coming to this view after ACTION_DOWN.
        if (event != null && event.action == MotionEvent.ACTION_UP && inputEnabled) {
            // && binds tighter than ||: player one may always pick, and player two only while
            // animationMode is STATE_TRANSFER.
            if (currentPlayer == Player.PLAYER_ONE || animationMode == STATE_TRANSFER &&
                currentPlayer == Player.PLAYER_TWO) {
                val hole = board.findHoleAt(currentPlayer, event)
                selectedHole = hole
                if (hole != null) {
                    // collectToCounter disables input and starts the animation chain, while
                    // onTurnEnded runs right away, before any stone has moved.
                    collectToCounter(hole)
                    onTurnEnded()
                }
            }
        }
        return true
    }

    fun showTurnMessage(state: Int, message: String) {
        // Only free turns and captures get a sound, 300 ms after the call; every state still shows
        // the message card.
        if (state == STATE_FREE_TURN || state == STATE_CAPTURE)
        {
            boardView.postDelayed({
                if (state == stateFreeTurn)
                    SoundManager.playSound(SoundType.FREE_TURN)
                else if (state == stateCapture)
                {
                    SoundManager.playSound(SoundType.CAPTURE)
                    // The toast needs a player-one capture while isHintPending is set. Clearing
                    // the flag first gives one toast per arming, and the stored count grows by one
                    // each time, so 2 becomes 3.
                    if (currentPlayer == Player.PLAYER_ONE && isHintPending)
                    {
                        isHintPending = false
                        val hintShowCount = PrefDao.getInt(this,
                            "PREF_CAPTURING_MOVE_HINT_COUNT", 0) + 1
                        PrefDao.putInt(this, "PREF_CAPTURING_MOVE_HINT_COUNT", hintShowCount)
                        Toast.makeText(this, resources.getString(R.string.after_capture_move_hint),
                            Toast.LENGTH_LONG).show()
                    }
                }
            }, 300)
        }
        // Any running message animation is cancelled before a new one animates the same card, and
        // the hide that the earlier message left pending is dropped.
        messageAnimator?.cancel()
        // Order matters: cancelling a running AnimatorSet also calls its onAnimationEnd, which
        // posts a fresh hide. Removing callbacks afterwards drops whichever hide is newest.
        findViewById<CardView>(R.id.cvPlayerMessage).removeCallbacks(hideMessage)

        // The card grows from zero to full size over 700 ms, then stays 1000 ms before being
        // hidden, about 1.7 s in all.
        messageAnimator = AnimatorSet()
        val scaleYAnim = ObjectAnimator.ofFloat(findViewById<CardView>(R.id.cvPlayerMessage), "scaleY", 0f, 1f)
        val scaleXAnim = ObjectAnimator.ofFloat(findViewById<CardView>(R.id.cvPlayerMessage), "scaleX", 0f, 1f)
        messageAnimator!!.playTogether(scaleXAnim, scaleYAnim)
        messageAnimator!!.duration = 700

        messageAnimator!!.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
                // The text changes when the scale-up starts, not when the method is called.
                findViewById<TextView>(R.id.tvPlayerMessage).text = message
            }

            override fun onAnimationEnd(animation: Animator) {
                // Hiding sets the scale to 0 instead of changing visibility, which is the state
                // the next scale-up starts from.
                hideMessage = Runnable {
                    findViewById<CardView>(R.id.cvPlayerMessage).scaleX = 0f
                    findViewById<CardView>(R.id.cvPlayerMessage).scaleY = 0f
                }
                findViewById<CardView>(R.id.cvPlayerMessage).postDelayed(hideMessage, 1000)
            }
            override fun onAnimationRepeat(p0: Animator) {
            }

            override fun onAnimationCancel(p0: Animator) {
            }

        }
        )
        messageAnimator!!.start()
    }

    /**
     * startOffset is used as the starting Y scale, while X always starts at 0. With 0, both axes
     * grow from nothing to full size in 200 ms.
     */
    fun scaleInView(view: View, startOffset: Int) {
        val scaleAnim = AnimatorSet()
        val scaleYAnim = ObjectAnimator.ofFloat(view, "scaleY", startOffset.toFloat(), 1f)
        val scaleXAnim = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f)
        scaleAnim.playTogether(scaleXAnim, scaleYAnim)
        scaleAnim.duration = 200
        scaleAnim.start()
    }

    /**
     * Waits 500 ms, then shows the result status image and grows it from zero.
     */
    fun scaleFinalView(resultView: View) {
        resultView.postDelayed({
            resultView.findViewById<ImageView>(R.id.ivResultStatus).visibility = View.VISIBLE
            scaleInView(resultView.findViewById<ImageView>(R.id.ivResultStatus), 0)
        }, 500)
    }

    /**
     * Clears earlier content so the container holds only this view, and brings it above the board
     * and stones.
     */
    fun showPopupView(view: View) {
        findViewById<RelativeLayout>(R.id.popupContentView).bringToFront()
        findViewById<RelativeLayout>(R.id.popupContentView).removeAllViews()
        findViewById<RelativeLayout>(R.id.popupContentView).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.popupContentView).addView(view)
    }

    /**
     * INVISIBLE hides the container but keeps its place in layout.
     */
    fun clearPopupContent() {
        findViewById<RelativeLayout>(R.id.popupContentView).removeAllViews()
        findViewById<RelativeLayout>(R.id.popupContentView).visibility = View.INVISIBLE
    }

    private fun keepScreenOn() {
        // A failure here is logged rather than thrown, so onResume carries on.
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        catch (e: Exception) {
            CrashLogger.logException(BaseGamePlayActivity::class.java.simpleName, e)
        }
    }

    private fun loadInterstitialAd()
    {
        try {
            // With no request available, the method returns without loading, and interstitialAd
            // stays null.
            val adRequest: AdRequest? = AdLoader.buildAdRequest()
            if (adRequest == null) {
                return
            }
            // This method is private and called only from onCreate, so at most one interstitial is
            // loaded per activity creation.
            InterstitialAd.load(
                this,
                resources.getString(R.string.full_screen_ad_unit_id), adRequest, object :
                    InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        interstitialAd = null
                    }

                    // The content callback is attached here because it belongs to the loaded ad
                    // object.
                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                        Analytics.logSelectContent(
                            "GamePlayScreen_Interstitial_onAdLoaded",
                            "GamePlayScreen_Interstitial_onAdLoaded",
                            "GamePlayScreen_Interstitial_onAdLoaded"
                        )

                        interstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                Analytics.logSelectContent(
                                    "GamePlayScreen_Interstitial_onAdClosed",
                                    "GamePlayScreen_Interstitial_onAdClosed",
                                    "GamePlayScreen_Interstitial_onAdClosed"
                                )
                                // Dismissal and failure to show both resume the deferred flow with
                                // pendingState, so the game continues either way.
                                onPendingMoveResolved(pendingState)
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                // Called when fullscreen content failed to show.
                                onPendingMoveResolved(pendingState)
                            }

                            override fun onAdImpression() {
                                Analytics.logSelectContent(
                                    "GamePlayScreen_Interstitial_onAdImpression",
                                    "GamePlayScreen_Interstitial_onAdImpression",
                                    "GamePlayScreen_Interstitial_onAdImpression"
                                )
                            }

                            override fun onAdShowedFullScreenContent() {
                                Analytics.logSelectContent(
                                    "GamePlayScreen_Interstitial_onAdOpened",
                                    "GamePlayScreen_Interstitial_onAdOpened",
                                    "GamePlayScreen_Interstitial_onAdOpened"
                                )
                                // Once the ad is showing, a later check of interstitialAd finds no
                                // ad.
                                interstitialAd = null

                            }
                        })
                    }
                })
        }
        catch (e: Exception) {
            CrashLogger.logException(BaseGamePlayActivity::class.java.simpleName, e)
        }
    }

    private fun allowScreenOff()
    {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Moves the stones left on the given player's side into that player's mancala,
     * hole by hole starting at index, then passes the turn
     */
    private fun sowFromHole(player: Player, index: Int) {
        // At 6, every hole of this side has been emptied, and the turn passes with no extra turn.
        if (index == HOLES_PER_SIDE) {
            passTurn(false)
        } else {
            val fromHole = board.getHole(player, index)
            // Empty holes are skipped at once, without an animation.
            if (fromHole.isEmpty()) {
                sowFromHole(player, index + 1)
            } else {
                // remove the stone from source hole
                val stone = fromHole.removeStone()
                // Raising the moving stone makes it draw above the other stones during its flight.
                stone.view.bringToFront()
                // add stone to mancala
                val mancala = board.getMancala(player)
                // The mancala model is updated before the animation, which only moves the view to
                // match.
                mancala.addStone(stone)
                // Start drop stone animation
                val anim = fromHole.animStoneToEndPoint(stone, mancala.randomPoint())
                anim.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {}

                    override fun onAnimationRepeat(animator: Animator) {}

                    override fun onAnimationEnd(animator: Animator) {
                        SoundManager.playSound(SoundType.STONE_DROP)
                        // A hole with stones left is visited again at the same index. For holes
                        // holding 0, 2, 0, 0, 0, 0: hole 0 is skipped, two moves empty hole 1,
                        // holes 2 to 5 are skipped, then passTurn(false).
                        if (fromHole.isEmpty()) {
                            sowFromHole(player, index + 1)
                        } else {
                            sowFromHole(player, index)
                        }
                    }

                    override fun onAnimationCancel(animator: Animator) {}
                })
                anim.start()
            }
        }
    }

    /**
     * Disables input for the whole move, gathers the hole's stones to its counter, then sows them
     * from one position past the hole. The hole must hold stones, since sowStones removes one
     * right away.
     */
    fun collectToCounter(hole: Hole) {
        inputEnabled = false
        val anim = hole.animStonesToCounter(hole)
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                // removeAllStones empties the hole only after the gather animation ends, and it
                // supplies the list that the sowing chain uses up.
                sowStones(hole, 1, hole.removeAllStones())
            }

            override fun onAnimationCancel(animator: Animator) {}
        })
        anim.start()
    }

    /**
     * Moves the captured stones one by one into the current player's mancala
     * and then checks whether a side of the board is empty
     */
    private fun sowAndCheckTurn(previousHole: Hole, dropHole: Hole) {
        // remove the stone from the captured hole
        val stone = dropHole.removeStone()
        // Each call moves one stone from the captured hole into the mover's mancala, animated by
        // previousHole, and then calls itself until the captured hole is empty.
        stone.view.bringToFront()
        // add stone to mancala
        val mancala = board.getMancala(currentPlayer)
        mancala.addStone(stone)
        // Start drop stone animation
        val anim = previousHole.animStoneToEndPoint(stone, mancala.randomPoint())
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                SoundManager.playSound(SoundType.STONE_DROP)

                // After the last captured stone, an empty side ends the game, and sowFromHole
                // sweeps the other side's stones to their owner, checking the mover's side first.
                // If neither side is empty, the turn passes with no extra turn.
                if (dropHole.isEmpty()) {
                    if (board.isSideEmpty(currentPlayer)) {
                        sowFromHole(currentPlayer.opponentTurn(), 0)
                    }
                    else if (board.isSideEmpty(currentPlayer.opponentTurn())) {
                        sowFromHole(currentPlayer, 0)
                    }
                    else {
                        passTurn(false)
                    }
                }
                else {
                    sowAndCheckTurn(previousHole, dropHole)
                }
            }

            override fun onAnimationCancel(animator: Animator) {}
        })
        anim.start()
    }

    /**
     * Starts a capture by moving the single landing stone into the mover's mancala; its end hands
     * over to sowAndCheckTurn for the opposite hole's stones.
     */
    private fun transferStone(fromHole: Hole, toHole: Hole) {
        val stone = fromHole.removeStone()
        stone.view.bringToFront()
        val mancala = board.getMancala(currentPlayer)
        mancala.addStone(stone)
        val anim = fromHole.animStoneToEndPoint(stone, mancala.randomPoint())
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                SoundManager.playSound(SoundType.STONE_DROP)
                sowAndCheckTurn(fromHole, toHole)
            }

            override fun onAnimationCancel(animator: Animator) {}
        })
        anim.start()
    }

    /**
     * Sowing and capturing based on the pick action
     * Animation of dropping stones in either side of board
     * At the end of sowing capturing is done based on the turn and game ends when side has no stones
     */
    private fun sowStones(fromHole: Hole, index: Int, stones: LinkedList<Stone>) {
        // Positions flagged by landsOnMancala are skipped by raising index without taking a stone,
        // so no stone is placed there.
        if (board.landsOnMancala(fromHole, index))
        {
            sowStones(fromHole, index + 1, stones)
            return
        }
        // Stones come off the end of the shared list. The list must not be empty, because
        // removeLast throws NoSuchElementException.
        val stone = stones.removeLast()
        stone.view.bringToFront()
        // A null hole means this position is the current player's mancala.
        val hole: Hole? = board.getHoleAfter(fromHole, index)
        val endPoint = if (hole != null) {
            hole.addStone(stone)
            val point = hole.randomPoint()
            if (animationMode == STATE_SOW) {
                board.logStoneIssue(hole, point, restartPending)
            }
            point
        }
        else {
            // add stone to mancala
            val mancala = board.getMancala(currentPlayer)
            mancala.addStone(stone)
            mancala.randomPoint()
        }
        // Every flight is animated from fromHole, and index tells the listener where to continue.
        val anim = fromHole.animStoneToEndPoint(stone, endPoint)
        anim.addListener(SowingEndListener(stones, hole, fromHole, index))
        anim.start()
    }

    /**
     * Carries one step's context to its animation end: the shared stone list, the hole reached
     * (null for the mancala), the source hole and the position index.
     */
    inner class SowingEndListener(private var stones: LinkedList<Stone>,
                                  private val hole: Hole?,
                                  private val fromHole: Hole,
                                  private val index: Int) : Animator.AnimatorListener {

        override fun onAnimationRepeat(p0: Animator) {
        }

        override fun onAnimationStart(animator: Animator) {}

        override fun onAnimationEnd(animator: Animator) {
            SoundManager.playSound(SoundType.STONE_DROP)
            // An empty list means the last stone has landed and the outcome is decided; otherwise
            // sowing goes on at the next position.
            if (stones.size == 0) {
                // The mover's empty side is checked first, so it ends the game with an opponent
                // sweep even when the last stone reached the mancala.
                if (board.isSideEmpty(currentPlayer)) {
                    sowFromHole(currentPlayer.opponentTurn(), 0)
                }
                else
                {
                    // The last stone reached the mover's mancala, so the mover gets an extra turn.
                    if (hole == null)
                        passTurn(true)
                    else {
                        // Collect opposite stones if possible
                        if (hole.stones.size == 1 && hole.player == currentPlayer) {
                            // Exactly one stone in an own hole means the hole was empty before
                            // this stone, and a capture also needs stones in the opposite hole.
                            val oppositeHole: Hole = board.getOppositeHole(hole)
                            if (!oppositeHole.isEmpty()) {
                                // The message starts now and the transfer 1000 ms later, after the
                                // 700 ms scale-up has finished.
                                showTurnMessage(stateCapture, "Captured")
                                boardView.postDelayed({
                                    transferStone(hole, oppositeHole)
                                }, 1000)
                            }
                            else {
                                // There is nothing opposite, so no capture happens and there is no
                                // extra turn.
                                passTurn(false)
                            }
                        }
                        else {
                            passTurn(false)
                        }
                    }
                }
            } else {
                // A hole of 3 stones fills positions 1, 2 and 3, plus one more position for each
                // one skipped.
                sowStones(fromHole, index + 1, stones)
            }
        }

        override fun onAnimationCancel(animator: Animator) {}
    }
}
