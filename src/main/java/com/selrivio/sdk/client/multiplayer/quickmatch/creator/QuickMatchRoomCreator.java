/*
 * Runs the owner's side of a quick match and reports through QuickMatchRoomCreatorCallback:
 * onMatchFound once the room has a joiner and a decided first turn, timeout when the expiry
 * passes, onFail when the listener is cancelled, and emptyRoomExist when a rescan finds another
 * player's open room. createRoom must be called first; it writes the room, publishes its id, and
 * arms the timeout and the rescans on one main-thread handler. finished is the shared stop flag:
 * leaveRoom sets it and clears the handler, and each callback checks it first, so at most one
 * outcome reaches the callback.
 */
package com.selrivio.sdk.client.multiplayer.quickmatch.creator;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.selrivio.sdk.entity.CachedRoom;
import com.selrivio.sdk.entity.MatchRoom;
import com.selrivio.sdk.entity.PlayerInfo;
import com.selrivio.sdk.firebase.SDKRemoteDatabaseHelper;
import com.selrivio.sdk.firebase.remotecofnig.SDKRemoteConfigHelper;
import com.selrivio.sdk.utils.PrefDao;
import com.selrivio.sdk.utils.SDKLoggingHelper;

/**
 * Creates a quick match room under quick_match/rooms, points quick_match/last_room_id_v2 at it and
 * waits for a joiner. While waiting it rescans for a newer open room of another player (which it
 * joins instead); when the room expires without a joiner it reports a timeout.
 */
public class QuickMatchRoomCreator implements ValueEventListener {
    private final Activity activity;
    private final int gameVariant;
    private final PlayerInfo playerInfo;
    private final QuickMatchRoomCreatorCallback callback;
    /**
     * The join and create iteration counts are only logged in this class.
     */
    private final int roomJoinIteration;
    private final int roomCreateIteration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by createRoom; leaveRoom also copes with it still being null.
     */
    private DatabaseReference roomRef;
    private MatchRoom matchRoom;
    /**
     * Set by leaveRoom and never cleared, so an instance serves a single wait.
     */
    private boolean finished;
    /**
     * Set only when a match is found, so that leaveRoom keeps the room for the joiner instead of
     * deleting it.
     */
    private boolean matched;

    public QuickMatchRoomCreator(Activity activity, int gameVariant, PlayerInfo playerInfo,
                                 QuickMatchRoomCreatorCallback callback, int roomJoinIteration, int roomCreateIteration) {
        this.activity = activity;
        this.gameVariant = gameVariant;
        this.playerInfo = playerInfo;
        this.callback = callback;
        this.roomJoinIteration = roomJoinIteration;
        this.roomCreateIteration = roomCreateIteration;
    }

    public void createRoom() {
        SDKLoggingHelper.log("QuickMatchRoomCreator", "createRoom join:" + roomJoinIteration + " create:" + roomCreateIteration);
        roomRef = SDKRemoteDatabaseHelper.quickMatchRoomsTable(gameVariant).push();
        String roomId = roomRef.getKey();
        // Only a key is generated for the game; nothing is written under the game room table here.
        String gameId = SDKRemoteDatabaseHelper.gameRoomTable().push().getKey();
        matchRoom = new MatchRoom(playerInfo, roomId, gameId, gameVariant, null);
        // The room is written before its id is published below.
        roomRef.setValue(matchRoom);
        // Replaces the previously published room id; rescans of other creators read this value.
        SDKRemoteDatabaseHelper.lastQuickMatchRoomTable(gameVariant).setValue(roomId);
        // Only the creator writes this, so deleteExpiredRooms removes rooms this device created.
        PrefDao.saveStringVal(activity, "pref_last_saved_quick_match_room",
                new Gson().toJson(new CachedRoom(roomId, gameVariant)));
        // This object is the room's listener; it gets the current room first and then every
        // change.
        roomRef.addValueEventListener(this);
        // The timeout runs after the expiry time, in milliseconds.
        handler.postDelayed(timeout, SDKRemoteConfigHelper.expiryTime());
        scheduleRescan();
    }

    public void leaveRoom() {
        finished = true;
        // null removes every pending callback, both the timeout and the next rescan.
        handler.removeCallbacksAndMessages(null);
        if (roomRef != null) {
            roomRef.removeEventListener(this);
            // An unmatched room is deleted so no one joins it any more.
            if (!matched) {
                // The listener was removed just above, so this delete does not come back through
                // onDataChange.
                roomRef.setValue(null);
            }
        }
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        MatchRoom room = dataSnapshot.getValue(MatchRoom.class);
        // A null room is ignored rather than treated as a failure.
        if (finished || room == null) {
            return;
        }
        // A joiner alone is not enough; the first turn must also be decided before the room counts
        // as matched.
        if (room.getJoinerPlayerInfo() != null && room.getFirstTurn() != MatchRoom.NOT_DECIDED) {
            // matched is set before leaveRoom so the room is kept for the joiner.
            matched = true;
            leaveRoom();
            callback.onMatchFound(room);
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        SDKLoggingHelper.log("QuickMatchRoomCreator", "Cancelled: " + databaseError.getMessage());
        if (!finished) {
            leaveRoom();
            callback.onFail();
        }
    }

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (!finished) {
                leaveRoom();
                callback.timeout();
            }
        }
    };

    private void scheduleRescan() {
        // With rescans turned off in remote config, only a match, a cancel or the timeout ends the
        // wait.
        if (SDKRemoteConfigHelper.canRescanForRooms()) {
            // Each rescan that finds nothing schedules the next one, so rescans repeat every
            // rescanTime milliseconds until finished.
            handler.postDelayed(rescan, SDKRemoteConfigHelper.rescanTime());
        }
    }

    /**
     * Looks at the last created room. When it is another player's room that still waits for a
     * joiner, this room is given up and the caller joins that one.
     */
    private final Runnable rescan = new Runnable() {
        @Override
        public void run() {
            if (finished) {
                return;
            }
            SDKRemoteDatabaseHelper.lastQuickMatchRoomTable(gameVariant).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Object lastRoomId = dataSnapshot.getValue();
                    // finished is checked again after each asynchronous read, as leaveRoom may
                    // have run while the read was pending.
                    if (finished) {
                        return;
                    }
                    // A missing id, one that is not a string, or this room's own id means there is
                    // no other room to switch to.
                    if (!(lastRoomId instanceof String) || lastRoomId.equals(matchRoom.getRoomId())) {
                        scheduleRescan();
                        return;
                    }
                    SDKRemoteDatabaseHelper.quickMatchRoomRecord((String) lastRoomId, gameVariant).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            MatchRoom room = dataSnapshot.getValue(MatchRoom.class);
                            if (finished) {
                                return;
                            }
                            // Switches only to a room that has no joiner yet, has an owner, and
                            // belongs to another uid, so a player never joins their own earlier
                            // room.
                            if (room != null && room.getJoinerPlayerInfo() == null && room.getOwnerPlayerInfo() != null
                                    && !playerInfo.getUid().equals(room.getOwnerPlayerInfo().getUid())) {
                                // leaveRoom deletes this unmatched room before the callback, so
                                // the player does not keep an open room while joining another.
                                leaveRoom();
                                callback.emptyRoomExist();
                            } else {
                                scheduleRescan();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A failed read only retries later; it does not end the wait.
                            scheduleRescan();
                        }
                    });
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    scheduleRescan();
                }
            });
        }
    };
}
