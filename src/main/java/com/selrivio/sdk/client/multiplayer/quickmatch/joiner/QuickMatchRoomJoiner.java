/*
 * Finds and joins an open quick match room through two chained single reads: first the last room
 * id stored for the game variant, then that room's record. If the record passes the checks, the
 * joiner writes itself into the room. It then keeps a listener on the room to learn whether its
 * own write is the one that stayed. The state shared across callbacks is roomRef, set before the
 * room read, and the finished flag. Every callback checks finished before acting, so a leaveRoom
 * call at any point silences later results.
 */
package com.selrivio.sdk.client.multiplayer.quickmatch.joiner;

import android.app.Activity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.selrivio.sdk.entity.MatchRoom;
import com.selrivio.sdk.entity.PlayerInfo;
import com.selrivio.sdk.firebase.SDKRemoteDatabaseHelper;
import com.selrivio.sdk.firebase.remotecofnig.SDKRemoteConfigHelper;
import com.selrivio.sdk.utils.SDKLoggingHelper;

/**
 * Looks up the last created quick match room (quick_match/last_room_id_v2) and joins it when it is
 * another player's room, still without a joiner and not older than the room expiry time at the
 * given server time. The joiner writes its info and the first turn into the room.
 */
public class QuickMatchRoomJoiner implements ValueEventListener {
    private final Activity activity;
    private final int gameVariant;
    private final PlayerInfo playerInfo;
    /**
     * Room age is serverTime minus the room's creation time, compared with the remote-config
     * expiry. For example, a creation time of 1000, serverTime 31000 and expiry 20000 give an age
     * of 30000, so no room is available.
     */
    private final long serverTime;
    private final QuickMatchRoomJoinerCallback callback;
    /**
     * Both iteration counters are only written to the log line in queryRooms.
     */
    private final int roomJoinIteration;
    private final int roomCreateIteration;
    /**
     * Null until the last room id has been read, which is why leaveRoom checks it before removing
     * the listener.
     */
    private DatabaseReference roomRef;
    /**
     * Set only by leaveRoom and never reset, so an instance serves a single search.
     */
    private boolean finished;

    public QuickMatchRoomJoiner(Activity activity, int gameVariant, PlayerInfo playerInfo, long serverTime,
                                QuickMatchRoomJoinerCallback callback, int roomJoinIteration, int roomCreateIteration) {
        this.activity = activity;
        this.gameVariant = gameVariant;
        this.playerInfo = playerInfo;
        this.serverTime = serverTime;
        this.callback = callback;
        this.roomJoinIteration = roomJoinIteration;
        this.roomCreateIteration = roomCreateIteration;
    }

    public void queryRooms() {
        SDKLoggingHelper.log("QuickMatchRoomJoiner", "queryRooms join:" + roomJoinIteration + " create:" + roomCreateIteration);
        SDKRemoteDatabaseHelper.lastQuickMatchRoomTable(gameVariant).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The snapshot is read before the finished check, so a leaveRoom that lands while
                // the read is in flight drops the result.
                Object lastRoomId = dataSnapshot.getValue();
                if (finished) {
                    return;
                }
                // A missing node reads as null, so a missing node, a non-string value and an empty
                // id all lead to noRoomsAvailable.
                if (!(lastRoomId instanceof String) || ((String) lastRoomId).isEmpty()) {
                    callback.noRoomsAvailable();
                    return;
                }
                roomRef = SDKRemoteDatabaseHelper.quickMatchRoomRecord((String) lastRoomId, gameVariant);
                roomRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        MatchRoom room = dataSnapshot.getValue(MatchRoom.class);
                        if (finished) {
                            return;
                        }
                        // A room is rejected if it is missing, has no owner, already has a joiner,
                        // is this player's own room, or is older than the expiry. The comparison
                        // is strict, so an age equal to the expiry can still be joined.
                        if (room == null || room.getOwnerPlayerInfo() == null || room.getJoinerPlayerInfo() != null
                                || playerInfo.getUid().equals(room.getOwnerPlayerInfo().getUid())
                                || serverTime - room.getCreationTimeLong() > SDKRemoteConfigHelper.expiryTime()) {
                            callback.noRoomsAvailable();
                        } else {
                            joinRoom(room);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        QuickMatchRoomJoiner.this.onCancelled(databaseError);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                QuickMatchRoomJoiner.this.onCancelled(databaseError);
            }
        });
    }

    /**
     * onPlayerFound fires before the write. setValue replaces the whole room record, joiner info
     * and turn included.
     */
    private void joinRoom(MatchRoom room) {
        callback.onPlayerFound(room);
        room.setJoinerPlayerInfo(playerInfo);
        room.decideTurn(MatchRoom.NOT_DECIDED);
        // The listener is attached before the write. A snapshot that still shows no joiner falls
        // through onDataChange unchanged, so the listener keeps waiting.
        roomRef.addValueEventListener(this);
        roomRef.setValue(room);
    }

    /**
     * Can be called more than once. It only stops this listener and does not remove the joiner
     * info from the room.
     */
    public void leaveRoom() {
        finished = true;
        if (roomRef != null) {
            roomRef.removeEventListener(this);
        }
    }

    /**
     * Follows the joined room: our own info as joiner means the match is made; another joiner or
     * a deleted room means the search starts again.
     */
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        MatchRoom room = dataSnapshot.getValue(MatchRoom.class);
        if (finished) {
            return;
        }
        if (room == null) {
            // leaveRoom runs before the callback, so a new search started from queryAgain cannot
            // see this instance react again.
            leaveRoom();
            callback.queryAgain();
        } else if (room.getJoinerPlayerInfo() != null) {
            leaveRoom();
            if (playerInfo.getUid().equals(room.getJoinerPlayerInfo().getUid())) {
                callback.onMatchFound(room);
            } else {
                callback.queryAgain();
            }
        }
    }

    /**
     * Serves both single reads and the room listener. It always logs, but reports onFail only
     * while not finished, and at most once because leaveRoom sets finished first.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {
        SDKLoggingHelper.log("QuickMatchRoomJoiner", "Cancelled: " + databaseError.getMessage());
        if (!finished) {
            leaveRoom();
            callback.onFail();
        }
    }
}
