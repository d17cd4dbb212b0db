package com.selrivio.sdk.client.multiplayer;

import android.content.Context;

import com.google.gson.Gson;
import com.selrivio.sdk.entity.MatchRoom;
import com.selrivio.sdk.utils.PrefDao;

/**
 * Holds the match room of the current online game, from the screen that found it to the game
 * screen that plays it. It is also kept in the preferences, so a restarted process still finds it.
 */
public class MultiPlayerDataCache {
    private static final String PREF_CURRENT_MATCH_ROOM = "pref_current_match_room";
    private static MultiPlayerDataCache instance;
    private MatchRoom currentMatchRoom;

    public static synchronized MultiPlayerDataCache getInstance() {
        if (instance == null) {
            instance = new MultiPlayerDataCache();
        }
        return instance;
    }

    /**
     * Returns null when no room is cached or the cached room has another id.
     */
    public MatchRoom getCurrentMatchRoom(Context context, String roomId) {
        if (currentMatchRoom == null) {
            String json = PrefDao.getStringVal(context, PREF_CURRENT_MATCH_ROOM);
            if (json != null && !json.isEmpty()) {
                currentMatchRoom = new Gson().fromJson(json, MatchRoom.class);
            }
        }
        if (currentMatchRoom != null && currentMatchRoom.getRoomId() != null
                && currentMatchRoom.getRoomId().equals(roomId)) {
            return currentMatchRoom;
        }
        return null;
    }

    /**
     * A null room clears the cache.
     */
    public void setCurrentMatchRoom(Context context, MatchRoom matchRoom) {
        currentMatchRoom = matchRoom;
        PrefDao.saveStringVal(context, PREF_CURRENT_MATCH_ROOM, matchRoom == null ? null : new Gson().toJson(matchRoom));
    }
}
