/*
 * Drives the online game screen under Robolectric, with the opponent acting by reading and
 * rewriting the shared database room through OnlineTestDevice. setUp signs in and opens "game-1"
 * with the owner's turn first, and tearDown resets SDK state. playToTheEnd alternates turns. My
 * turns are taps on the board view, and the opponent acknowledges each sent move in the room. The
 * opponent's turns are chains of pits written as one move body, and the screen's board is compared
 * against the same chain played on a snapshot. The other tests cover the turn timer, chat, the
 * opponent leaving, quitting, network loss, the V2 manager and the rematch path through the hub,
 * and read outcomes back from the SDK's stored match results.
 */
package com.selrivio.mancala.online

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.selrivio.mancala.R
import com.selrivio.mancala.ai.Board
import com.selrivio.mancala.model.Player
import com.selrivio.mancala.model.game.GameResult
import com.selrivio.mancala.model.game.OnlineGameData
import com.selrivio.mancala.online.OnlineTestDevice.ME
import com.selrivio.mancala.online.OnlineTestDevice.OPP
import com.selrivio.mancala.online.OnlineTestDevice.context
import com.selrivio.mancala.online.OnlineTestDevice.idle
import com.selrivio.mancala.online.OnlineTestDevice.opponentJoinsAndTossEnds
import com.selrivio.mancala.online.OnlineTestDevice.opponentUpdatesGame
import com.selrivio.mancala.online.OnlineTestDevice.read
import com.selrivio.mancala.online.OnlineTestDevice.tapHole
import com.selrivio.mancala.view.activity.OnlineDashboardActivity
import com.selrivio.mancala.view.activity.OnlineGamePlayActivity
import com.selrivio.sdk.SdkTestSupport
import com.selrivio.sdk.SelriVioSDK
import com.selrivio.sdk.callback.GamePlayCallback
import com.selrivio.sdk.client.multiplayer.game.GamePlayManager
import com.selrivio.sdk.client.multiplayer.game.GamePlayManagerV2
import com.selrivio.sdk.client.multiplayer.invitation.select.SelectOpponentActivity
import com.selrivio.sdk.client.multiplayer.quickmatch.QuickMatchActivity
import com.selrivio.sdk.dao.PlayerDao
import com.selrivio.sdk.entity.GameRoom
import com.selrivio.sdk.entity.GameRoomV2
import com.selrivio.sdk.entity.MatchRoom
import com.selrivio.sdk.entity.MoveData
import com.selrivio.sdk.entity.PlayerInfo
import com.selrivio.sdk.entity.SDKGameResult
import com.selrivio.sdk.entity.SDKGameResultMethod
import com.selrivio.sdk.utils.PrefDao
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class OnlineGameTest {
    private lateinit var game: OnlineGamePlayActivity

    @After
    fun tearDown() = OnlineTestDevice.signOut()

    @Before
    fun setUp() {
        OnlineTestDevice.signIn()
        // Must run after signIn, because signIn clears the SDK cache and database instance that
        // startMatchedGame then fills with room-1 and game-1.
        game = OnlineTestDevice.startMatchedGame().get()
    }

    private fun text(id: Int) = game.findViewById<TextView>(id).text.toString()

    /**
     * Looks inside popupContentView, the popup in which the toss, result and connection messages
     * are read by these tests.
     */
    private fun popupText(id: Int) = game.findViewById<View>(R.id.popupContentView).findViewById<TextView>(id).text.toString()

    /**
     * Takes the first entry of the SDK's stored online results; the tests treat it as the outcome
     * of the game just played.
     */
    private fun lastResult() = PlayerDao.onlineMatchResultList(-1, true).first()

    /** Extra turn first, then a capture, then the last pit with stones. */
    private fun choosePit(board: Board, player: Player): Int {
        // Only pits holding stones are candidates. pits.last() throws on an empty list, so callers
        // stop before a side's row is empty.
        val pits = (0 until 6).filter { board.getPit(player, it).stones > 0 }
        return pits.firstOrNull { board.simulateMove(player, it).hasExtraTurn }
            ?: pits.firstOrNull { board.simulateMove(player, it).hasCapture } ?: pits.last()
    }

    private fun rowEmpty(board: Board, player: Player) = (0 until 6).all { board.getPit(player, it).stones == 0 }

    /**
     * Each round advances the main looper one second and sleeps 20 ms for work on other threads,
     * for at most 60 rounds. It returns early once done() holds or the game has ended. Otherwise
     * it returns quietly, and the caller's asserts report the failure.
     */
    private fun settle(done: () -> Boolean) {
        for (i in 0 until 60) {
            idle(1)
            Thread.sleep(20)
            if (done() || game.board.gameResult != GameResult.IN_PROCESS) return
        }
    }

    /**
     * Gives seven numbers per player other than NONE: the six pit counts, then the store value.
     * Two boards are equal as lists only if every pit and store matches.
     */
    private fun counts(board: Board) = Player.values().filter { it != Player.NONE }
        .map { p -> (0 until 6).map { board.getPit(p, it).stones } + board.getStore(p).value }

    /**
     * Plays to the end: my moves by touch (acknowledged by the opponent), its turns sent as one
     * move, each checked against the same turn played on a copy of the board.
     */
    private fun playToTheEnd(): Triple<List<List<Int>>, List<List<Int>>, Boolean> {
        val sent = mutableListOf<List<Int>>()
        val received = mutableListOf<List<Int>>()
        var captured = false
        // The 200-turn cap ends the loop if the game stalls; the caller's result asserts then
        // fail.
        for (turn in 0 until 200) {
            if (game.board.gameResult != GameResult.IN_PROCESS) break
            if (game.currentPlayer == Player.PLAYER_ONE) {
                val pit = choosePit(game.board.createSnapshot(), Player.PLAYER_ONE)
                // The capture is checked on a fresh snapshot, before the tap changes the live
                // board.
                captured = captured || game.board.createSnapshot().simulateMove(Player.PLAYER_ONE, pit).hasCapture
                tapHole(game, pit)
                settle { game.currentPlayer == Player.PLAYER_TWO || game.inputEnabled }
                val room = read("games/game-1", GameRoom::class.java)!!
                // After a tap that earns a free turn, the chain has not been sent yet, so the room
                // holds nothing new. Only a completed move from ME that is not yet acknowledged is
                // recorded, so no move is counted twice.
                if (room.moveBody != null && room.senderId == ME && !room.isAcknowledged) {
                    sent += Gson().fromJson(room.moveBody, OnlineGameData::class.java).moves
                    // The opponent's acknowledgement, as its device would write it, lets the
                    // screen go on.
                    opponentUpdatesGame("game-1") { it.isAcknowledged = true }
                }
            } else {
                var board = game.board.createSnapshot()
                val chain = mutableListOf<Int>()
                // The opponent's whole turn is built on a snapshot. It keeps choosing while a move
                // earns a free turn and both rows still hold stones, because once a row is empty
                // choosePit has nothing to pick.
                do {
                    val pit = choosePit(board, Player.PLAYER_TWO)
                    chain += pit
                    board = board.simulateMove(Player.PLAYER_TWO, pit)
                    captured = captured || board.hasCapture
                } while (board.hasExtraTurn && !rowEmpty(board, Player.PLAYER_ONE) && !rowEmpty(board, Player.PLAYER_TWO))
                received += chain
                // The whole chain goes as one move body; for example, chain [2, 5] is written as
                // {"moveIndex":0,"moves":[2, 5]}.
                opponentUpdatesGame("game-1") { it.setMoveBody(OPP, "{\"moveIndex\":0,\"moves\":$chain}") }
                // write idles the looper, so by now the screen must have taken the move and marked
                // it acknowledged.
                assertTrue(read("games/game-1", GameRoom::class.java)!!.isAcknowledged)
                settle { game.currentPlayer == Player.PLAYER_ONE }
                // The screen's board must match the simulated copy pit for pit, but only while the
                // game is still in process.
                if (game.board.gameResult == GameResult.IN_PROCESS) assertEquals(counts(board), counts(game.board.createSnapshot()))
            }
        }
        return Triple(sent, received, captured)
    }

    @Test
    fun tossMovesFreeTurnsCapturesAndResultOverTheSharedRoom() {
        // Until the opponent joins, the waiting view is shown, and the room names me as owner with
        // no joiner.
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.waitingRootView).visibility)
        val created = read("games/game-1", GameRoom::class.java)!!
        assertEquals(ME, created.ownerPlayerInfo.uid)
        assertNull(created.joinerPlayerInfo)

        OnlineTestDevice.opponentUpdatesGame("game-1") { it.joinerPlayerInfo = OnlineTestDevice.opponent }
        assertEquals(game.getString(R.string.won_toss), popupText(R.id.tossText))
        idle(4)
        assertEquals(Player.PLAYER_ONE, game.currentPlayer)
        assertTrue(text(R.id.tvPlayerTwo).startsWith("Bob"))

        val (sent, received, captured) = playToTheEnd()
        // my first turn: pit 2 ends in my store, the free turn goes on, both holes go as one move
        assertEquals(2, sent.first().first())
        // At least one multi-pit chain must go each way and at least one capture must happen, so
        // the run covers free turns and captures as well as plain moves.
        assertTrue(sent.any { it.size > 1 } && received.any { it.size > 1 } && captured)
        // Stone counts in each store on the finished board, expected as my score and the
        // opponent's score in the stored result.
        val stores = game.board.getMancala(Player.PLAYER_ONE).stones.size to game.board.getMancala(Player.PLAYER_TWO).stones.size

        val result = lastResult()
        assertEquals(SDKGameResultMethod.NORMAL, result.gameResultMethod)
        // Both sides pick by the same fixed rule, so the game from this start always plays out the
        // same way, and the test expects my win.
        assertEquals(SDKGameResult.WIN, result.gameResult)
        assertEquals(stores, result.playerScore to result.opponentScore)
        assertEquals("Bob", result.opponentPlayerId)
        assertEquals(game.getString(R.string.cong_you_won), popupText(R.id.tvResultText))
        // the points won go to the leaderboard the hub shows
        assertTrue(result.pointsWon > 0)
        // setUp reset all state, so the leaderboard score is exactly the points of this one win.
        assertEquals(result.pointsWon.toLong(), SelriVioSDK.getInstance().leaderboardClient(context).leaderBoardData(true).score)
        // the own-move time passing after the end changes nothing
        idle(61)
        assertEquals(game.getString(R.string.cong_you_won), popupText(R.id.tvResultText))
        assertEquals(SDKGameResult.WIN, lastResult().gameResult)
    }

    @Test
    fun ownTurnTimeRunsOutAsALoss() {
        opponentJoinsAndTossEnds()
        // My turn runs out without a move. The countdown shows toasts at 30, 15 and 5 seconds
        // left, the game room is deleted, and a loss is stored with the PLAYER_LEFT method.
        idle(61)
        for (left in listOf(30, 15, 5)) assertTrue(ShadowToast.showedToast("$left seconds left."))
        assertNull(read("games/game-1"))
        assertEquals(game.getString(R.string.time_over), popupText(R.id.tvConnectionLost))
        assertEquals(SDKGameResultMethod.PLAYER_LEFT, lastResult().gameResultMethod)
        assertEquals(SDKGameResult.LOSE, lastResult().gameResult)
    }

    @Test
    fun emojiAndTextChatBothWaysUntilChatIsBlocked() {
        opponentJoinsAndTossEnds()
        // emoji window: pick the first emoji
        game.findViewById<View>(R.id.btnEmoji).performClick()
        val window = shadowOf(game.application).latestPopupWindow!!
        val emojis = window.contentView.findViewById<RecyclerView>(com.selrivio.sdk.R.id.rv_emoji_chats)
        // The RecyclerView gets no children until it is measured and laid out; 500 by 500 is
        // enough space for the four items.
        emojis.measure(0, 0); emojis.layout(0, 0, 500, 500)
        assertEquals(4, emojis.childCount)
        for (i in 0 until 4) assertTrue(OnlineTestDevice.showsPicture(emojis.getChildAt(i) as ImageView))
        emojis.getChildAt(0).performClick()
        idle()
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.clEmojiChatP1).visibility)
        assertTrue(OnlineTestDevice.showsPicture(game.findViewById(R.id.ivEmojiChatP1)))
        var room = read("games/game-1", GameRoom::class.java)!!
        // The first emoji goes out as "emoji_smile", with my id as the sender.
        assertEquals("emoji_smile" to ME, room.chatMessage to room.chatSenderId)

        // text sent from the chat panel
        game.findViewById<View>(R.id.btnChat).performClick()
        game.findViewById<EditText>(R.id.chatTextEdit).setText("good luck")
        game.findViewById<View>(R.id.chatSendButton).performClick()
        idle()
        room = read("games/game-1", GameRoom::class.java)!!
        assertEquals("good luck" to ME, room.chatMessage to room.chatSenderId)

        // the opponent's emoji and text arrive, and are cleared from the room once read
        opponentUpdatesGame("game-1") { it.setChatMessage(OPP, "EMOJI_LAUGH") }
        assertEquals(View.VISIBLE, game.findViewById<View>(R.id.clEmojiChatP2).visibility)
        assertTrue(OnlineTestDevice.showsPicture(game.findViewById(R.id.ivEmojiChatP2)))
        assertNull(read("games/game-1", GameRoom::class.java)!!.chatMessage)
        opponentUpdatesGame("game-1") { it.setChatMessage(OPP, "see you") }
        idle(1)
        val chats = game.findViewById<android.view.ViewGroup>(R.id.llChatMessages)
        // The newest bubble is the last child of llChatMessages.
        assertEquals("see you", chats.getChildAt(chats.childCount - 1).findViewById<TextView>(R.id.tvChat).text.toString())

        // blocked: nothing goes out, nothing comes in
        game.findViewById<View>(R.id.chatClose).performClick()
        idle(1)
        // The panel is closed first, and then chat is blocked from the screen.
        game.findViewById<View>(R.id.btn_block).performClick()
        opponentUpdatesGame("game-1") { it.setChatMessage(OPP, "hello?") }
        idle(1)
        // The chat layout stays gone after "hello?", so incoming text is not shown while chat is
        // blocked.
        assertEquals(View.GONE, game.findViewById<View>(R.id.clChatLayout).visibility)
        game.findViewById<EditText>(R.id.chatTextEdit).setText("are you there")
        game.findViewById<View>(R.id.chatSendButton).performClick()
        idle()
        assertEquals(game.getString(R.string.please_unblock_chat), ShadowToast.getTextOfLatestToast())
        // A null message here means my blocked text was never written and the incoming "hello?"
        // was cleared.
        assertNull(read("games/game-1", GameRoom::class.java)!!.chatMessage)
    }

    @Test
    fun opponentLeavingMidGameLeavesTheBotToPlayOn() {
        opponentJoinsAndTossEnds()
        // One move from pit 0 hands the turn to the opponent before it leaves.
        tapHole(game, 0)
        settle { game.currentPlayer == Player.PLAYER_TWO }
        // The opponent's hole counts are saved before it leaves, so a changed list later shows
        // that the bot made a move.
        val before = (0 until 6).map { game.board.getHole(Player.PLAYER_TWO, it).stones.size }
        // Marking the room inactive for OPP is how the opponent leaves. The room is deleted, the
        // bot takes player two, and chat is hidden.
        opponentUpdatesGame("game-1") { it.setActive(false, OPP) }
        assertNull(read("games/game-1"))
        assertEquals(game.getString(R.string.bot), text(R.id.tvPlayerTwo))
        assertEquals(View.INVISIBLE, game.findViewById<View>(R.id.btnChat).visibility)
        settle { game.currentPlayer == Player.PLAYER_ONE }
        assertEquals(Player.PLAYER_ONE, game.currentPlayer)
        assertTrue(before != (0 until 6).map { game.board.getHole(Player.PLAYER_TWO, it).stones.size })
    }

    @Test
    fun leavingTheGameIsALossWithPlayerLeft() {
        opponentJoinsAndTossEnds()
        game.onBackPressed()
        // Back opens a confirm popup, and its tvAction confirms leaving.
        game.findViewById<View>(R.id.popupContentView).findViewById<View>(R.id.tvAction).performClick()
        idle()
        assertTrue(game.isFinishing)
        assertEquals(SDKGameResult.LOSE to SDKGameResultMethod.PLAYER_LEFT, lastResult().gameResult to lastResult().gameResultMethod)
        assertNull(read("games/game-1"))
    }

    private fun loseTheNetwork(gameId: String = "game-1") {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // Clearing the active network and sending CONNECTIVITY_ACTION makes the screen see the
        // network as lost.
        shadowOf(manager).setActiveNetworkInfo(null)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Polls at most 100 rounds of idle plus 50 ms until the game room is deleted, then idles
        // once more so the popup and stored result settle.
        for (i in 0 until 100) {
            idle(); Thread.sleep(50)
            if (read("games/$gameId") == null) break
        }
        idle()
    }

    /** The reachability probe of [manager] failed on a worker thread, not in a main-thread message. */
    private fun assertProbedOffTheMainThread(manager: Class<*>) {
        // Takes the first throwable logged under SDKNetworkHelper whose stack has a class nested
        // in manager (a name followed by "$"). first() fails the test if no such probe was logged.
        val probe = ShadowLog.getLogsForTag("SDKNetworkHelper").map { it.throwable }
            .first { t -> t.stackTrace.any { it.className.startsWith(manager.name + "$") } }
        // No Handler frame in the stack means the probe ran on a worker thread and not in a
        // main-thread message.
        assertTrue(probe.stackTrace.none { it.className == android.os.Handler::class.java.name })
    }

    @Test
    fun networkLostMidGameIsALossWithConnectionError() {
        opponentJoinsAndTossEnds()
        loseTheNetwork()
        assertEquals(game.getString(R.string.connection_lost), popupText(R.id.tvConnectionLost))
        assertEquals(SDKGameResult.LOSE to SDKGameResultMethod.CONNECTION_ERROR, lastResult().gameResult to lastResult().gameResultMethod)
        assertProbedOffTheMainThread(GamePlayManager::class.java)
    }

    @Test
    fun startingAGameWithNoSignedInPlayerGivesNoManager() {
        // With the guest data and the cached user both cleared, no player is signed in, so
        // startGame returns null.
        PrefDao.saveStringVal(context, "pref_guest_user_data", null)
        SdkTestSupport.forgetUser()
        assertNull(SelriVioSDK.getInstance().multiplayerClient(game).startGame("room-1", null))
    }

    @Test
    fun managerV2TakesTheOpponentsFirstMoveAndProbesTheNetworkOffTheMainThread() {
        val events = mutableListOf<String>()
        // Records every callback by name, followed by its arguments, except onTick, which fires
        // too often to compare. The proxy returns null from every method.
        val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GamePlayCallback::class.java)) { _, m, args ->
            if (m.name != "onTick") events += m.name + (args?.joinToString(prefix = " ") ?: ""); null
        } as GamePlayCallback
        val match = MatchRoom(PlayerInfo.Builder().uid(ME).playerName("Alice").sdkVersion(47).build(), "room-2", "game-2", -1, null)
        match.joinerPlayerInfo = OnlineTestDevice.opponent
        // The joiner, the opponent, moves first, so the manager waits for the opponent's room and
        // move.
        match.decideTurn(MatchRoom.FIRST_TURN_JOINER)
        GamePlayManagerV2(game, ME, match, callback).startGame()
        // the opponent has the first turn: it creates the room, then sends move 1
        OnlineTestDevice.write("games/game-2", GameRoomV2(null, OnlineTestDevice.opponent))
        val room = read("games/game-2", GameRoomV2::class.java)!!
        room.currentMove = MoveData("[2]", OPP, false, 1)
        OnlineTestDevice.write("games/game-2", room)
        // Exactly these two events, in this order: the opponent is ready, then its move arrives.
        assertEquals(listOf("opponentReady", "onMoveReceived [2]"), events)
        assertTrue(read("games/game-2", GameRoomV2::class.java)!!.currentMove.isAcknowledged)

        loseTheNetwork("game-2")
        assertEquals("onNetworkLost", events.last())
        assertProbedOffTheMainThread(GamePlayManagerV2::class.java)
    }

    /** The hub opens a game from a quick match result carrying the given match extras. */
    private fun hubOpensGame(hub: OnlineDashboardActivity, match: Intent): Intent {
        hub.findViewById<View>(R.id.llQuickGame).performClick()
        shadowOf(hub).receiveResult(shadowOf(hub).nextStartedActivityForResult.intent, Activity.RESULT_OK, match)
        return shadowOf(hub).nextStartedActivityForResult.intent
    }

    @Test
    fun playAgainGoesBackThroughTheHubToTheSameOpponentElseQuickMatch() {
        val hub = Robolectric.buildActivity(OnlineDashboardActivity::class.java).setup().get()
        // The first game carries this game's extras, including opponent_uid. The second carries
        // only a room id and match type, so it has no known opponent.
        val gameIntent = hubOpensGame(hub, Intent().putExtras(game.intent))
        val otherGame = hubOpensGame(hub, Intent().putExtra("match_room_id", "room-2").putExtra("match_type", 1))
        opponentJoinsAndTossEnds()
        loseTheNetwork()
        game.findViewById<View>(R.id.popupContentView).findViewById<View>(R.id.tvPlayAgain).performClick()
        // Play again on the connection-lost popup finishes the screen with result code 104.
        assertEquals(104, shadowOf(game).resultCode)

        // Given code 104 and the game's result for the first game, the hub starts
        // SelectOpponentActivity for the same opponent under request code 9001.
        shadowOf(hub).receiveResult(gameIntent, 104, shadowOf(game).resultIntent)
        val rematch = shadowOf(hub).nextStartedActivityForResult
        assertEquals(SelectOpponentActivity::class.java.name, rematch.intent.component!!.className)
        assertEquals(9001, rematch.requestCode)
        assertEquals(OPP, rematch.intent.getStringExtra("opponent_uid"))

        // a game with no known opponent goes to a quick match
        shadowOf(hub).receiveResult(otherGame, 104, Intent().putExtra("match_type", 1))
        assertEquals(QuickMatchActivity::class.java.name, shadowOf(hub).nextStartedActivityForResult.intent.component!!.className)
    }
}
