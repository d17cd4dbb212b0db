package com.selrivio.sdk.client.multiplayer.quickmatch.creator;

import com.selrivio.sdk.entity.MatchRoom;

public interface QuickMatchRoomCreatorCallback {
    void onFail();

    /**
     * Another player's room waits for a joiner, so this player should join it instead.
     */
    void emptyRoomExist();

    /**
     * No player joined before the room expired.
     */
    void timeout();

    void onMatchFound(MatchRoom matchRoom);
}
