package com.selrivio.sdk.client.multiplayer.quickmatch.joiner;

import com.selrivio.sdk.entity.MatchRoom;

public interface QuickMatchRoomJoinerCallback {
    /**
     * No open room to join, so this player should create one.
     */
    void noRoomsAvailable();

    /**
     * An open room was found and is being joined.
     */
    void onPlayerFound(MatchRoom matchRoom);

    void onMatchFound(MatchRoom matchRoom);

    void onFail();

    /**
     * The room went away or another player joined it first, so the search starts again.
     */
    void queryAgain();
}
