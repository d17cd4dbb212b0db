/*
 * Holds the Remote Config key names and a static table of built-in default values for them. The
 * table is filled once, when the class loads. SDKRemoteConfigHelper reads single defaults through
 * the typed getters when the config accessor yields nothing or a number is non-positive. It also
 * merges the whole table into caller defaults via getRemoteConfigValues.
 */
package com.selrivio.sdk.firebase.remotecofnig;

import java.util.HashMap;
import java.util.Map;

public class SDKRemoteConfigKeys {
    static final String GAME_FRIENDS_CACHE_EXPIRY_TIME = "game_friends_cache_expiry_time";
    static final String GOOGLE_LOGIN_POINTS = "google_login_points";
    static final String GUEST_LOGIN_ENABLED = "guest_login_enabled_v3";
    public static final String KEY_CAN_RESCAN_FOR_ROOMS = "can_rescan_for_room";
    public static final String KEY_LEADERBOARD_MAX_PAGES = "leaderboard_max_pages";
    public static final String KEY_LEADERBOARD_PAGE_SIZE = "leaderboard_page_size";
    static final String KEY_LEADERBOARD_TABS = "leaderboard_tabs";
    public static final String KEY_NOTIFICATIONS = "notifications";
    static final String KEY_NOTIFICATIONS_ORDER = "notifications_order";
    public static final String KEY_ONLINE_MATCH_RESCAN_TIME = "online_match_room_rescan_time";

    public static final String KEY_ONLINE_MATCH_ROOM_EXPIRY_TIME = "online_match_room_expiry_time";
    public static final String KEY_ONLINE_MATCH_WAIT_TIME = "online_match_wait_time";
    public static final String KEY_OPPONENT_MOVE_WAITING_TIME = "opponent_move_waiting_time";
    public static final String KEY_OWN_MOVE_ACK_WAITING_TIME = "own_move_ack_waiting_time";
    public static final String KEY_OWN_MOVE_WAITING_TIME = "own_move_waiting_time";
    public static final String KEY_PLAYER_SEARCH_PAGE_SIZE = "player_search_page_size";
    public static final String KEY_SHARED_MATCH_ROOM_EXPIRY_TIME = "shared_match_room_expiry_time";
    static final String PLAYER_NAME_GENERATE_MAX_ATTEMPTS = "player_name_generate_max_attempts";
    static final String PLAYER_NAME_MAX_LENGTH = "player_name_max_length";
    static final String PLAYER_NAME_MIN_LENGTH = "player_name_min_length";
    static final String RECENT_PLAYERS_EXPIRY_TIME = "recent_players_expiry_time";
    static final String RECENT_PLAYERS_MAX_LIMIT = "recent_players_max_limit";
    static final String SHOW_FACEBOOK_FRIENDS = "show_facebook_friends";
    /**
     * Numbers are stored as boxed Integer, since every literal and product here is an int
     * expression; the largest, 12 * 60 * 60 * 1000 = 43200000, stays well within int range.
     */
    private static Map<String, Object> defaultValues = new HashMap<>();

    static {
        defaultValues.put(KEY_ONLINE_MATCH_WAIT_TIME, 20 * 1000);
        defaultValues.put(KEY_ONLINE_MATCH_ROOM_EXPIRY_TIME, 90 * 1000);
        defaultValues.put(KEY_ONLINE_MATCH_RESCAN_TIME, 20 * 1000);
        defaultValues.put(KEY_SHARED_MATCH_ROOM_EXPIRY_TIME, 10 * 60 * 1000);
        defaultValues.put(KEY_PLAYER_SEARCH_PAGE_SIZE, 1000);

        defaultValues.put(KEY_OWN_MOVE_WAITING_TIME, 60 * 1000);
        defaultValues.put(KEY_OWN_MOVE_ACK_WAITING_TIME, 30 * 1000);
        defaultValues.put(KEY_OPPONENT_MOVE_WAITING_TIME, 60 * 1000);

        // Empty strings make SDKRemoteConfigHelper fall through to the SDK client's notification
        // JSON.
        defaultValues.put(KEY_NOTIFICATIONS, "");
        defaultValues.put(KEY_NOTIFICATIONS_ORDER, "");

        defaultValues.put(RECENT_PLAYERS_EXPIRY_TIME, 12 * 60 * 60 * 1000);
        defaultValues.put(RECENT_PLAYERS_MAX_LIMIT, 5);

        defaultValues.put(KEY_LEADERBOARD_PAGE_SIZE, 25);
        defaultValues.put(KEY_LEADERBOARD_MAX_PAGES, 4);

        defaultValues.put(PLAYER_NAME_MAX_LENGTH, 20);
        defaultValues.put(PLAYER_NAME_MIN_LENGTH, 5);
        defaultValues.put(PLAYER_NAME_GENERATE_MAX_ATTEMPTS, 6);

        defaultValues.put(GAME_FRIENDS_CACHE_EXPIRY_TIME, 12 * 60 * 60 * 1000);

        defaultValues.put(SHOW_FACEBOOK_FRIENDS, true);

        defaultValues.put(GOOGLE_LOGIN_POINTS, 25);

        defaultValues.put(GUEST_LOGIN_ENABLED, true);

        defaultValues.put(KEY_CAN_RESCAN_FOR_ROOMS, true);

        // A three-element JSON list, matching the only size leaderboardTabsOrder accepts.
        defaultValues.put(KEY_LEADERBOARD_TABS, "[2,1,3]");
    }

    /**
     * Unboxes directly, so the key must map to a Boolean; three keys in the table do.
     */
    public static boolean getBooleanDefaultValue(String key) {
        return (boolean) getDefaultValue(key);
    }

    private static Object getDefaultValue(String key) {
        return defaultValues.get(key);
    }

    /**
     * The key must map to an Integer; for a key missing from the table, the unboxing throws a
     * NullPointerException.
     */
    public static int getIntDefaultValue(String key) {
        return (int) getDefaultValue(key);
    }

    /**
     * Long-valued settings are stored as Integer, so the value is unboxed as int and then widened;
     * casting the Object straight to long would throw ClassCastException on an Integer.
     */
    public static long getLongDefaultValue(String key) {
        return ((int) getDefaultValue(key));
    }

    /**
     * Returns the live table, not a copy; appendRemoteConfigValues copies it into a new map before
     * adding it to the caller's defaults.
     */
    static Map<String, Object> getRemoteConfigValues() {
        return defaultValues;
    }
}
