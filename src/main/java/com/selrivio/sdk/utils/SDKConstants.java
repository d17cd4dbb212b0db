/*
 * Shared constant values used across the SDK. They cover limits, chat type codes, draw-request
 * message texts, intent extra keys, activity request and result codes, online match modes,
 * notification ids and preference key strings. The class holds no logic; the values matter only in
 * that code compares them, stores them or uses them as keys.
 */
package com.selrivio.sdk.utils;

public class SDKConstants {
    public static final int FIRESTORE_MAX_IN_QUERY_LIMIT = 10;
    public static final int INVITATION_SUPPORTED_VERSION = 4;
    /**
     * Chat type codes; the two must stay distinct for a message's type to be told apart.
     */
    public static final int EMOJI_CHAT = 1;
    public static final int TEXT_CHAT = 2;
    /**
     * Message texts, with their double spaces kept as written. Any comparison against them is
     * exact, so a changed constant no longer equals text produced with the old wording.
     */
    public static final String DRAW_REQUEST = "Asking for  Draw!?";
    public static final String DRAW_DECLINE = "Declined Draw  Request!!";
    public static final String DRAW_REQUEST_MOVES_WITHOUT_SUCCESS = "Asking for without result moves Draw!?";
    public static final String DRAW_REQUEST_THREEFOLD_REPETITION = "Asking for Threefold repetition Draw!?";
    public static final String PLAY_GAMES_DEEPLINK = "https://play.google.com/store/apps/details?id=com.google.android.play.games&hl=en";
    public static final String PLAY_GAMES_PACKAGE = "com.google.android.play.games";

    /**
     * Intent extra keys; the sending side and the reading side must use the same constant.
     */
    public static final String EXTRA_OPPONENT_UID = "opponent_uid";
    public static final String EXTRA_MATCH_ROOM_ID = "match_room_id";
    public static final String EXTRA_MATCH_GAME_VARIANT = "match_game_variant";
    public static final String EXTRA_ONLINE_MATCH_TYPE = "match_type";
    public static final String EXTRA_ROOM_OWNER = "room_owner";

    // In app update request code
    public static final int REQUEST_CODE_IN_APP_UPDATE_IMMEDIATE = 9010;
    public static final int REQUEST_CODE_IN_APP_UPDATE_FLEXIBLE = 9011;
    public static final int REQUEST_CODE_QUICK_MATCH = 9002;  // Quick match play results
    public static final int REQUEST_CODE_GAME_PLAY_QUICK_MATCH = 9012;  // Game play in quick match
    public static final int REQUEST_CODE_JOIN_ROOM_BY_ID = 9013;  // Match activity request in case join room by id
    public static final int REQUEST_CODE_GAME_PLAY = 9007;  // Game play in play on invitation and online quick match
    public static final int REQUEST_CODE_MATCH_RESULTS = 9008;  // Match results in play on invitation and online quick match


    public static final int REQUEST_CODE_INVITATION_INBOX = 9003;  // Invitation list from fellow users

    public static final int REQUEST_CODE_PROFILE_EDIT = 9009; // Profile edit activity

    /**
     * Online play modes numbered 1–3.
     */
    public static final int ONLINE_QUICK_MATCH = 1;  // Play online quick match
    public static final int ONLINE_PLAY_ON_INVITATION = 2; // Play online game on invitation
    public static final int ONLINE_PLAY_INVITE_FRIENDS = 3; // Play online invite friends

    /**
     * Negative, so it can never equal the 999 that NotificationUtils uses as its notification id.
     */
    public static final int ONLINE_PLAY_INVITATION_NOTIFICATION_ID = -999;


    /**
     * Preference keys; renaming one makes the value stored under the old key unreachable.
     */
    public static final String PREF_USER = "pref_user_data";
    public static final String PREF_FCM_REGISTRATION_TOKEN = "fcm_registration_token";
    public static final String PREF_FORCE_SYNC_LEADERBOARD = "pref_force_sync_leaderboard_";
    /**
     * The current and deprecated guest records use separate keys, so both can be read side by
     * side.
     */
    public static final String PREF_GUEST_USER = "pref_guest_user_data_v2";
    public static final String PREF_DEPRECATED_GUEST_USER = "pref_guest_user_data";
    public static final String PREF_FB_FRIENDS = "pref_fb_friends";
    public static final String PREF_FB_FRIENDS_LIST = "pref_fb_friends_list";
    public static final String PREF_FB_FRIENDS_LIST_CACHE_TIME = "pref_fb_friends_list_cache_time";
    public static final String PREF_GAME_FRIENDS_LIST = "pref_game_friends_list";
    public static final String PREF_GAME_FRIENDS_LIST_CACHE_TIME = "pref_game_friends_list_cache_time";
    public static final String PREF_GAME_FRIEND_IDS = "pref_game_friend_ids";
    public static final String PREF_SERVER_TIME = "pref_server_time";

    public static final String PREF_LAST_SAVED_QUICK_MATCH_ROOM = "pref_last_saved_quick_match_room";
    public static final String PREF_ROOM_CACHE = "pref_room_cache";

    public static final String PREF_LAST_SAVED_GAME_ID="pref_last_saved_game_id";

    public static final int REQUEST_CODE_SELECT_OPPONENT = 9001; // Opponent selection
    public static final int REQUEST_CODE_LEADERBOARD = 9004; // Leaderboard
    public static final int REQUEST_CODE_SIGN_IN = 9006;
    public static final int REQUEST_CODE_ACHIEVEMENTS = 9005;

    /**
     * Result codes start at 101, well clear of RESULT_CANCELED (0) and RESULT_OK (-1).
     */
    public static final int RESULT_CODE_CLEAR_ACTIVITY = 101;
    public static final int RESULT_CODE_FAILED = 102;
    public static final int RESULT_CODE_SIGN_OUT = 103;
    public static final int RESULT_CODE_PLAY_AGAIN = 104;
    public static final int RESULT_CODE_PROFILE_UPDATED = 105;
    public static final int RESULT_CODE_MATCH_AGAIN = 106;
}
