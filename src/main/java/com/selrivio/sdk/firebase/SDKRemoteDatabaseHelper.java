/*
 * Builds references to backend storage locations without reading or writing anything itself.
 * Player, friends, guest and leaderboard data live in Cloud Firestore under paths made from the
 * names set in the static block; game rooms, quick and friends matches and server time live in the
 * Realtime Database; leader lists come from Cloud Functions callables. Quick and friends match
 * paths depend on the game variant and on the client read from SelriVioSDK at each call, and
 * quick-match paths call defaultGameVariant on that client directly.
 */
package com.selrivio.sdk.firebase;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.entity.Client;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableReference;

public class SDKRemoteDatabaseHelper {
    private static final String DB_PLAYER_DATA;
    private static final String LEADERS_FETCH_ENDPOINT;
    private static final String MONTHLY_LEADERS_FETCH_ENDPOINT;
    private static final String TABLE_FRIENDS_LIST;
    private static final String TABLE_GAMES;
    private static final String TABLE_GUEST_PLAYERS;
    private static final String TABLE_LAST_GUEST_ID;
    private static final String TABLE_LEADER_BOARD;
    private static final String TABLE_MONTHLY_LEADER_BOARD;
    private static final String TABLE_PLAYER_INFO;
    private static final String TABLE_SERVER_TIME;
    private static final String TABLE_WEEKLY_LEADER_BOARD;
    private static final String WEEKLY_LEADERS_FETCH_ENDPOINT;

    /**
     * Returns the default app's Realtime Database on every call rather than keeping a copy.
     */
    private static FirebaseDatabase dbInstance() {
        return FirebaseDatabase.getInstance();
    }

    public static DocumentReference deprecatedGuestPlayerRecord(String guestId) {
        return FirebaseFirestore.getInstance().collection(TABLE_GUEST_PLAYERS).document(guestId);
    }

    /**
     * A query rather than a single document: it matches every players document whose fid field
     * equals the given value, so the caller must handle zero or several results.
     */
    public static Query fbPlayerRecord(String fid) {
        return playersTable().whereEqualTo("fid", fid);
    }

    public static FirebaseFirestore firestoreDbInstance() {
        return FirebaseFirestore.getInstance();
    }

    public static CollectionReference friendsListRecord(String id) {
        return friendsListTable().collection(id);
    }

    /**
     * The friends_list document inside player_db; friendsListRecord hangs each player's friends
     * off it as a subcollection named by that id.
     */
    public static DocumentReference friendsListTable() {
        return FirebaseFirestore.getInstance().collection(DB_PLAYER_DATA).document(TABLE_FRIENDS_LIST);
    }

    public static DatabaseReference friendsMatchRoomRecord(int gameVariant, String roomKey, String childKey) {
        return friendsMatchRoomRecords(gameVariant, roomKey).child(childKey);
    }

    public static DatabaseReference friendsMatchRoomRecords(int gameVariant, String roomKey) {
        return dbInstance().getReference(getFriendsMatchDb(gameVariant)).child(roomKey);
    }

    public static DatabaseReference gameRoomRecord(String roomId) {
        return gameRoomTable().child(roomId);
    }

    public static DatabaseReference gameRoomTable() {
        return dbInstance().getReference(TABLE_GAMES);
    }

    /**
     * Only the ALIGN_IT_2 client with a non-default variant gets its own node; every other case
     * shares friends_match/rooms/. For example, ALIGN_IT_2 with variant 3, when 3 is not its
     * default, gives friends_match/rooms_3/.
     */
    private static String getFriendsMatchDb(int gameVariant) {
        return (SelriVioSDK.getInstance().getClient() != Client.ALIGN_IT_2 || gameVariant == SelriVioSDK.getInstance().getClient().defaultGameVariant()) ? "friends_match/rooms/" : "friends_match/rooms_" + gameVariant + "/";
    }

    /**
     * The default variant uses quick_match, other variants prefix their number, and
     * THREE_MEN_MORRIS then adds _v2. For example, a non-default variant 3 gives 3_quick_match, or
     * 3_quick_match_v2 for THREE_MEN_MORRIS, which tableQuickMatchRooms turns into
     * 3_quick_match_v2/rooms/.
     */
    private static String getQuickMatchDb(int gameVariant) {
        String dbName = (gameVariant == SelriVioSDK.getInstance().getClient().defaultGameVariant() ? "quick_match" : gameVariant + "_quick_match");
        if (SelriVioSDK.getInstance().getClient() == Client.THREE_MEN_MORRIS) {
            return dbName + "_v2";
        }
        return dbName;
    }

    private static String getSharingMatchRoomDb() {
        return "friends_match/sharing_room/";
    }

    public static DatabaseReference getSharedMatchRoomRef(String roomId) {
        return dbInstance().getReference(getSharingMatchRoomDb()).child(roomId);
    }

    public static DocumentReference lastGuestId() {
        return FirebaseFirestore.getInstance().collection(TABLE_GUEST_PLAYERS).document(TABLE_LAST_GUEST_ID);
    }

    public static DatabaseReference lastQuickMatchRoomTable(int gameVariant) {
        return dbInstance().getReference(tableQuickMatchLastRoomId(gameVariant));
    }

    public static DocumentReference leaderBoardRecord(String boardId, String recordId) {
        return leaderBoardTable(boardId).document(recordId);
    }

    /**
     * Collection named by boardId under the leader_board document in player_db.
     */
    public static CollectionReference leaderBoardTable(String boardId) {
        return FirebaseFirestore.getInstance().collection(DB_PLAYER_DATA).document("leader_board").collection(boardId);
    }

    /**
     * Callable Cloud Function named getLeaders; the caller supplies the request data and handles
     * the result.
     */
    public static HttpsCallableReference leadersRecord() {
        return FirebaseFunctions.getInstance().getHttpsCallable(LEADERS_FETCH_ENDPOINT);
    }

    public static DocumentReference monthlyLeaderBoardRecord(String boardId, String recordId, int monthNum, int year) {
        return monthlyLeaderBoardTable(boardId, monthNum, year).document(recordId);
    }

    /**
     * Year and month number become document and collection ids as text, giving player_db /
     * monthly_leader_board / boardId / year / monthNum; month 3 yields collection id 3, not 03.
     */
    public static CollectionReference monthlyLeaderBoardTable(String boardId, int monthNum, int year) {
        return FirebaseFirestore.getInstance().collection(DB_PLAYER_DATA).document(TABLE_MONTHLY_LEADER_BOARD).collection(boardId).document("" + year).collection("" + monthNum);
    }

    public static HttpsCallableReference monthlyLeadersRecord() {
        return FirebaseFunctions.getInstance().getHttpsCallable(MONTHLY_LEADERS_FETCH_ENDPOINT);
    }

    public static DocumentReference playerRecord(String playerId) {
        return playersTable().document(playerId);
    }

    public static CollectionReference playersTable() {
        return FirebaseFirestore.getInstance().collection(TABLE_PLAYER_INFO);
    }

    public static DatabaseReference quickMatchRoomRecord(String roomId, int gameVariant) {
        return quickMatchRoomsTable(gameVariant).child(roomId);
    }

    public static DatabaseReference quickMatchRoomsTable(int gameVariant) {
        return dbInstance().getReference(tableQuickMatchRooms(gameVariant));
    }

    public static DatabaseReference serverTimeTable() {
        return dbInstance().getReference(TABLE_SERVER_TIME);
    }

    /**
     * The last room id for a variant sits beside its rooms node, under last_room_id_v2/.
     */
    private static String tableQuickMatchLastRoomId(int gameVariant) {
        return getQuickMatchDb(gameVariant) + "/last_room_id_v2/";
    }

    private static String tableQuickMatchRooms(int gameVariant) {
        return getQuickMatchDb(gameVariant) + "/rooms/";
    }

    public static void connectionListener() {
    }

    public static DocumentReference weeklyLeaderBoardRecord(String boardId, String recordId, int weekNum, int year) {
        return weeklyLeaderBoardTable(boardId, weekNum, year).document(recordId);
    }

    /**
     * Same layout as the monthly table with the week number in place of the month: player_db /
     * weekly_leader_board / boardId / year / weekNum, both numbers turned into text by string
     * concatenation.
     */
    public static CollectionReference weeklyLeaderBoardTable(String boardId, int weekNum, int year) {
        return FirebaseFirestore.getInstance().collection(DB_PLAYER_DATA).document(TABLE_WEEKLY_LEADER_BOARD).collection(boardId).document("" + year).collection("" + weekNum);
    }

    public static HttpsCallableReference weeklyLeadersRecord() {
        return FirebaseFunctions.getInstance().getHttpsCallable(WEEKLY_LEADERS_FETCH_ENDPOINT);
    }

    static {
        // Runs once when the class is first initialized, so every name is set before any helper
        // builds a path from it.
        DB_PLAYER_DATA = "player_db";
        TABLE_PLAYER_INFO = "players";
        TABLE_FRIENDS_LIST = "friends_list";
        TABLE_SERVER_TIME = "server_time";
        TABLE_GAMES = "games/";
        TABLE_LEADER_BOARD = "leader_board";
        TABLE_GUEST_PLAYERS = "guest_players";
        TABLE_LAST_GUEST_ID = "last_guest_id";
        TABLE_MONTHLY_LEADER_BOARD = "monthly_leader_board";
        TABLE_WEEKLY_LEADER_BOARD = "weekly_leader_board";
        LEADERS_FETCH_ENDPOINT = "getLeaders";
        MONTHLY_LEADERS_FETCH_ENDPOINT = "getMonthlyLeaders";
        WEEKLY_LEADERS_FETCH_ENDPOINT = "getWeeklyLeaders";
    }
}
