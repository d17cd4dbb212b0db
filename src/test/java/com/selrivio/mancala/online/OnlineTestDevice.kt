package com.selrivio.mancala.online

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.widget.ImageView
import org.robolectric.RuntimeEnvironment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.selrivio.mancala.model.Player
import com.selrivio.mancala.view.activity.OnlineGamePlayActivity
import com.selrivio.sdk.SdkTestSupport
import com.selrivio.sdk.client.multiplayer.MultiPlayerDataCache
import com.selrivio.sdk.client.signin.SignInHelper
import com.selrivio.sdk.entity.GameRoom
import com.selrivio.sdk.entity.MatchRoom
import com.selrivio.sdk.entity.PlayerInfo
import com.selrivio.sdk.entity.User
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The signed-in player of these tests, and the opponent: a second device that plays by writing its
 * side of the rooms through the same database stand-in.
 */
object OnlineTestDevice {
    const val ME = "uid-alice"
    const val OPP = "uid-bob"
    val context: Context get() = RuntimeEnvironment.getApplication()
    val opponent: PlayerInfo = PlayerInfo.Builder().uid(OPP).playerName("Bob").imgUri("player_icons/icon2.png")
        .score(120).playerType(1).fcmToken("bob-token").sdkVersion(47).build()

    /** A fresh process: the SDK's cached state and the database stand-in are dropped first. */
    fun signIn() {
        SdkTestSupport.resetState()
        FirebaseDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        SignInHelper.saveUser(context, User.Builder().uid(ME).playerName("Alice").playerImg("player_icons/icon1.png")
            .playerType(User.GUEST_PLAYER_DEPRECATED).fcmToken("alice-token").build())
    }

    /** Leaves no signed-in player cached for the tests that follow. */
    fun signOut() = SdkTestSupport.resetState()

    fun idle(seconds: Long = 0) {
        if (seconds == 0L) shadowOf(Looper.getMainLooper()).idle()
        else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    /** Glide loads off the main thread: true once [view] shows a picture other than [placeholder] (10 s at most). */
    fun showsPicture(view: ImageView, placeholder: Int = 0): Boolean {
        val deadline = System.currentTimeMillis() + 10000
        fun shown() = view.drawable != null && shadowOf(view.drawable).createdFromResId != placeholder
        while (!shown() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50); idle()
        }
        return shown()
    }

    fun read(path: String): Any? {
        var value: Any? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }

    fun <T> read(path: String, type: Class<T>): T? {
        var value: T? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.getValue(type) }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }

    fun write(path: String, value: Any?) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value)
        idle()
    }

    /** The opponent's device changes the shared game room as its GamePlayManager would. */
    fun opponentUpdatesGame(gameId: String, change: (GameRoom) -> Unit) {
        val room = read("games/$gameId", GameRoom::class.java)!!
        change(room)
        write("games/$gameId", room)
    }

    /**
     * A quick match between me (room owner) and the opponent, found as QuickMatchActivity leaves it:
     * the match room cached and the game screen started with the extras the hub passes on.
     */
    fun startMatchedGame(firstTurn: Int = MatchRoom.FIRST_TURN_OWNER): ActivityController<OnlineGamePlayActivity> {
        val me = PlayerInfo.Builder().uid(ME).playerName("Alice").imgUri("player_icons/icon1.png")
            .playerType(1).sdkVersion(47).build()
        val room = MatchRoom(me, "room-1", "game-1", -1, null)
        room.joinerPlayerInfo = opponent
        room.decideTurn(firstTurn)
        MultiPlayerDataCache.getInstance().setCurrentMatchRoom(context, room)
        val intent = Intent(context, OnlineGamePlayActivity::class.java)
            .putExtra("match_type", 1).putExtra("match_room_id", "room-1")
            .putExtra("opponent_uid", OPP).putExtra("room_owner", true)
        val controller = Robolectric.buildActivity(OnlineGamePlayActivity::class.java, intent).setup()
        idle()
        return controller
    }

    /** Opponent joins the game room, then the toss popup closes by itself. */
    fun opponentJoinsAndTossEnds() {
        opponentUpdatesGame("game-1") { it.joinerPlayerInfo = opponent }
        idle(4)
    }

    fun tapHole(game: OnlineGamePlayActivity, position: Int) {
        val center = game.board.getHole(Player.PLAYER_ONE, position).holeCenterPoint()
        val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, center.x, center.y, 0)
        game.boardView.dispatchTouchEvent(event)
        idle(10)
    }

    fun resultOf(activity: Activity) = shadowOf(activity).resultCode
}
