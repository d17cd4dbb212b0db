/*
 * Tests the online hub screen and the quick match flow under Robolectric. The opponent's device is
 * played by writing MatchRoom entries under quick_match/rooms, and by pointing
 * quick_match/last_room_id_v2 at a room. openQuickMatch clicks quick game, checks the request
 * code, and builds the quick match screen from the hub's intent. hubStartsGameWith hands that
 * screen's result back to the hub and returns the game intent the hub starts. The tests cover
 * creating a room, joining an open one, skipping an expired one, taking over a newer one, timing
 * out, and cleanup of expired rooms.
 */
package com.selrivio.mancala.online

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.selrivio.mancala.R
import com.selrivio.mancala.online.OnlineTestDevice.ME
import com.selrivio.mancala.online.OnlineTestDevice.OPP
import com.selrivio.mancala.online.OnlineTestDevice.context
import com.selrivio.mancala.online.OnlineTestDevice.idle
import com.selrivio.mancala.online.OnlineTestDevice.opponent
import com.selrivio.mancala.online.OnlineTestDevice.read
import com.selrivio.mancala.online.OnlineTestDevice.write
import com.selrivio.mancala.view.activity.OnlineDashboardActivity
import com.selrivio.mancala.view.activity.OnlineGamePlayActivity
import com.selrivio.sdk.SelriVioSDK
import com.selrivio.sdk.client.leaderboard.LeaderboardActivity
import com.selrivio.sdk.client.matchresult.OnlineMatchResultActivity
import com.selrivio.sdk.client.multiplayer.MultiPlayerDataCache
import com.selrivio.sdk.client.multiplayer.invitation.inbox.InvitationInboxActivity
import com.selrivio.sdk.client.multiplayer.invitation.select.SelectOpponentActivity
import com.selrivio.sdk.client.multiplayer.quickmatch.QuickMatchActivity
import com.selrivio.sdk.client.profile.ProfileActivity
import com.selrivio.sdk.entity.MatchRoom
import com.selrivio.sdk.entity.SDKGameResult
import com.selrivio.sdk.utils.PrefDao
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OnlineHubAndQuickMatchTest {
    /**
     * Rebuilt in each setUp, after signing in and submitting a score.
     */
    private lateinit var hub: OnlineDashboardActivity

    @After
    fun tearDown() = OnlineTestDevice.signOut()

    @Before
    fun setUp() {
        OnlineTestDevice.signIn()
        // A winning score of 150 is submitted before the hub is built, so the hub has a score
        // above zero to show.
        SelriVioSDK.getInstance().leaderboardClient(context).submitScore(150, SDKGameResult.WIN)
        hub = Robolectric.buildActivity(OnlineDashboardActivity::class.java).setup().get()
        idle()
    }

    /** Quick game from the hub: the quick match screen, as the hub starts it. */
    private fun openQuickMatch(): QuickMatchActivity {
        hub.findViewById<View>(R.id.llQuickGame).performClick()
        val started = shadowOf(hub).nextStartedActivityForResult
        // The hub must start the quick match for a result under request code 9002.
        assertEquals(9002, started.requestCode)
        val quickMatch = Robolectric.buildActivity(QuickMatchActivity::class.java, started.intent).setup().get()
        idle()
        return quickMatch
    }

    /** The quick match result handed back to the hub, which opens the game with it. */
    private fun hubStartsGameWith(quickMatch: QuickMatchActivity): Intent {
        assertEquals(Activity.RESULT_OK, shadowOf(quickMatch).resultCode)
        val data = shadowOf(quickMatch).resultIntent
        // The hub receives the quick match data as RESULT_OK and is expected to start the game
        // screen under request code 9007.
        shadowOf(hub).receiveResult(Intent(hub, QuickMatchActivity::class.java), Activity.RESULT_OK, data)
        val game = shadowOf(hub).nextStartedActivityForResult
        assertEquals(OnlineGamePlayActivity::class.java.name, game.intent.component!!.className)
        assertEquals(9007, game.requestCode)
        return game.intent
    }

    @Test
    fun hubShowsThePlayerAndOpensEachScreen() {
        assertEquals("Alice", hub.findViewById<TextView>(R.id.tvUserName).text.toString())
        // The picture must load to something other than the player-one placeholder.
        assertTrue(OnlineTestDevice.showsPicture(hub.findViewById(R.id.ivUser), R.drawable.ic_player_one_placeholder))
        val score = SelriVioSDK.getInstance().leaderboardClient(context).leaderBoardData(true).score
        assertTrue(score > 0)
        assertEquals(hub.getString(R.string.online_score) + " " + score,
            hub.findViewById<TextView>(R.id.tvUserScore).text.toString())
        val screens = listOf(
            R.id.llQuickGame to QuickMatchActivity::class.java,
            R.id.llPlayWithFriends to SelectOpponentActivity::class.java,
            R.id.llCheckInvitations to InvitationInboxActivity::class.java,
            R.id.llLeaderboard to LeaderboardActivity::class.java,
            R.id.llGameHistory to OnlineMatchResultActivity::class.java,
            R.id.btnPlay to ProfileActivity::class.java
        )
        // nextStartedActivity takes each started intent off the queue, so every loop checks the
        // screen started by its own click.
        for ((button, screen) in screens) {
            hub.findViewById<View>(button).performClick()
            assertEquals(screen.name, shadowOf(hub).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun withNoOpenRoomARoomIsCreatedAndTheJoinerMakesTheMatch() {
        val quickMatch = openQuickMatch()
        // The quick match records the id of its room under last_room_id_v2, which is how the test
        // finds the room.
        val roomId = read("quick_match/last_room_id_v2") as String
        val room = read("quick_match/rooms/$roomId", MatchRoom::class.java)!!
        assertEquals(ME, room.ownerPlayerInfo.uid)
        assertNull(room.joinerPlayerInfo)
        // With no joiner yet, the quick match screen keeps waiting.
        assertTrue(!quickMatch.isFinishing)

        // the other device finds the room and joins it
        room.joinerPlayerInfo = opponent
        room.decideTurn(MatchRoom.NOT_DECIDED)
        write("quick_match/rooms/$roomId", room)

        val gameIntent = hubStartsGameWith(quickMatch)
        assertEquals(roomId, gameIntent.getStringExtra("match_room_id"))
        assertEquals(OPP, gameIntent.getStringExtra("opponent_uid"))
        assertTrue(gameIntent.getBooleanExtra("room_owner", false))
        // The cached match room must be the same room that was written, with the same game id.
        assertEquals(room.gameId, MultiPlayerDataCache.getInstance().getCurrentMatchRoom(context, roomId).gameId)
    }

    @Test
    fun anOpenRoomOfAnotherPlayerIsJoined() {
        // the other device created a room and waits
        val roomRef = FirebaseDatabase.getInstance().getReference("quick_match/rooms/").push()
        write("quick_match/rooms/${roomRef.key}", MatchRoom(opponent, roomRef.key, "game-bob", -1, null))
        write("quick_match/last_room_id_v2", roomRef.key)

        val gameIntent = hubStartsGameWith(openQuickMatch())
        assertEquals(roomRef.key, gameIntent.getStringExtra("match_room_id"))
        assertEquals(OPP, gameIntent.getStringExtra("opponent_uid"))
        val room = read("quick_match/rooms/${roomRef.key}", MatchRoom::class.java)!!
        assertEquals(ME, room.joinerPlayerInfo.uid)
        // The joining side decides the first turn, so it must be either owner or joiner and no
        // longer undecided.
        assertTrue(room.firstTurn == MatchRoom.FIRST_TURN_OWNER || room.firstTurn == MatchRoom.FIRST_TURN_JOINER)
        // only the creator of a room keeps it for the stale room cleanup
        assertNull(PrefDao.getStringVal(context, "pref_last_saved_quick_match_room"))
    }

    @Test
    fun anExpiredRoomIsNotJoinedButANewerOpenRoomIsTakenOverWhileWaiting() {
        // a room of the other device older than the room expiry time
        val oldRef = FirebaseDatabase.getInstance().getReference("quick_match/rooms/").push()
        write("quick_match/rooms/${oldRef.key}", MatchRoom(opponent, oldRef.key, "game-old", -1, null))
        // The creation time is set 100,000 ms (100 s) in the past; this test counts that as older
        // than the room expiry.
        write("quick_match/rooms/${oldRef.key}/creationTime", System.currentTimeMillis() - 100_000)
        write("quick_match/last_room_id_v2", oldRef.key)
        val quickMatch = openQuickMatch()
        val myRoomId = read("quick_match/last_room_id_v2") as String
        assertTrue(myRoomId != oldRef.key)
        assertNull(read("quick_match/rooms/${oldRef.key}/joinerPlayerInfo"))

        // meanwhile the other device opens a new room: the rescan gives up ours and joins it
        val newRef = FirebaseDatabase.getInstance().getReference("quick_match/rooms/").push()
        write("quick_match/rooms/${newRef.key}", MatchRoom(opponent, newRef.key, "game-new", -1, null))
        write("quick_match/last_room_id_v2", newRef.key)
        // 21 s of waiting lets the quick match rescan. It finds the newer room, deletes mine and
        // joins that one.
        idle(21)
        assertNull(read("quick_match/rooms/$myRoomId"))
        assertEquals(newRef.key, hubStartsGameWith(quickMatch).getStringExtra("match_room_id"))
    }

    @Test
    fun noOpponentInTimeGivesNotEnoughPlayers() {
        val quickMatch = openQuickMatch()
        val roomId = read("quick_match/last_room_id_v2") as String
        // 91 s with no joiner ends the quick match with result 102, a not-enough-players toast,
        // and my room deleted.
        idle(91)
        assertEquals(102, shadowOf(quickMatch).resultCode)
        assertTrue(quickMatch.isFinishing)
        assertEquals(quickMatch.getString(R.string.sdk_not_enough_players), ShadowToast.getTextOfLatestToast())
        assertNull(read("quick_match/rooms/$roomId"))
    }

    @Test
    fun deleteExpiredRoomsRemovesTheLastGameAndQuickMatchRoom() {
        val quickMatch = openQuickMatch()
        val roomId = read("quick_match/last_room_id_v2") as String
        val room = read("quick_match/rooms/$roomId", MatchRoom::class.java)!!
        room.joinerPlayerInfo = opponent
        room.decideTurn(MatchRoom.FIRST_TURN_OWNER)
        write("quick_match/rooms/$roomId", room)
        // The game screen must run so that games/<gameId> exists before cleanup.
        Robolectric.buildActivity(OnlineGamePlayActivity::class.java, hubStartsGameWith(quickMatch)).setup()
        idle()
        assertNotNull(read("games/${room.gameId}"))

        // The cleanup removes the game room and the quick match room this device last used.
        SelriVioSDK.getInstance().deleteExpiredRooms()
        idle()
        assertNull(read("games/${room.gameId}"))
        assertNull(read("quick_match/rooms/$roomId"))
    }
}
