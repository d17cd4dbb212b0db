/*
 * Reads and writes two local SQLite tables: recently met players, one row per uid, and a log of
 * online match results. Both table schemas are defined here as CREATE strings that
 * SDKDatabaseHelper runs when building or upgrading the database, so column constants and schema
 * strings must change together. The insert methods either join a transaction the caller already
 * holds or open and commit their own. Insert and delete methods log and swallow exceptions; read
 * methods do the same once their query has run. Reads rebuild entity objects through their
 * builders and return rows newest first by stored time.
 */
package com.selrivio.sdk.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selrivio.sdk.entity.OnlineMatchResult;
import com.selrivio.sdk.entity.RecentPlayerInfo;
import com.selrivio.sdk.entity.SDKGameResult;
import com.selrivio.sdk.entity.SDKGameResultMethod;
import com.selrivio.sdk.firebase.remotecofnig.SDKRemoteConfigHelper;
import com.selrivio.sdk.utils.SDKLoggingHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PlayerDao {

    public static final String TABLE_ONLINE_MATCH_RESULT = "online_match_result";

    private static final String ONLINE_MATCH_AUTO_ID = "auto_id";
    private static final String OPPONENT_PLAYER_ID = "opponent_player_id";
    private static final String OPPONENT_IMG_URL = "opponent_img_url";
    private static final String PLAYER_MATCH_SCORE = "player_score";
    private static final String OPPONENT_MATCH_SCORE = "opponent_score";
    private static final String OPPONENT_TOTAL_SCORE = "opponent_total_score";
    private static final String POINTS_WON = "points_won";
    /**
     * Holds the id() of an SDKGameResult; the next column does the same for SDKGameResultMethod,
     * and reads map both back to enums through valueOf.
     */
    private static final String MATCH_RESULT = "result";
    private static final String MATCH_RESULT_METHOD = "result_method";
    private static final String MATCH_TIME = "match_time";
    private static final String GAME_VARIANT = "game_variant";

    /**
     * Rows have no key besides auto_id, which inserts never set, so each insert adds a new row
     * even when the same match is written twice.
     */
    public static final String CREATE_TABLE_ONLINE_MATCH_RESULT = "CREATE TABLE " +
            TABLE_ONLINE_MATCH_RESULT + "(" +
            ONLINE_MATCH_AUTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            OPPONENT_PLAYER_ID + " VARCHAR NOT NULL, " +
            OPPONENT_IMG_URL + " VARCHAR NOT NULL, " +
            PLAYER_MATCH_SCORE + " INTEGER, " +
            OPPONENT_MATCH_SCORE + " INTEGER, " +
            OPPONENT_TOTAL_SCORE + " BIGINT, " +
            POINTS_WON + " INTEGER, " +
            MATCH_RESULT + " INTEGER, " +
            MATCH_RESULT_METHOD + " INTEGER, " +
            GAME_VARIANT + " INTEGER, " +
            MATCH_TIME + " INTEGER" +
            ");";

    private static final String PLAYER_AUTO_ID = "auto_id";
    private static final String PLAYER_UID = "uid";
    private static final String PLAYER_NAME = "player_name";
    private static final String FCM_TOKEN = "fcm_token";
    private static final String IMG_URL = "img_url";
    private static final String PLAYER_SCORE = "score";
    /**
     * Compared against the current epoch milliseconds in deleteExpiredPlayers, so values must be
     * stored in that same unit.
     */
    private static final String PLAY_TIME = "play_time";
    public static final String SDK_VERSION = "sdk_version";
    public static final String PLAYER_TYPE = "player_type";
    public static final String TABLE_RECENT_PLAYERS = "recent_players";

    /**
     * The UNIQUE uid clause with ON CONFLICT REPLACE keeps one row per player: a second insert for
     * the same uid deletes the old row and writes a new one with a fresh auto_id.
     */
    public static final String CREATE_TABLE_RECENT_PLAYERS = "CREATE TABLE " +
            TABLE_RECENT_PLAYERS + "(" +
            PLAYER_AUTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            PLAYER_UID + " VARCHAR NOT NULL, " +
            PLAYER_NAME + " VARCHAR NOT NULL, " +
            FCM_TOKEN + " TEXT NULL, " +
            IMG_URL + " VARCHAR NULL, " +
            PLAYER_SCORE + " BIGINT, " +
            PLAY_TIME + " INTEGER, " +
            SDK_VERSION + " INTEGER, " +
            PLAYER_TYPE + " INTEGER, " +
            "UNIQUE (" + PLAYER_UID + ") ON CONFLICT REPLACE" +
            ");";

    /**
     * With a caller's db the caller owns the transaction and its commit; with null the method
     * opens its own transaction on the shared helper and marks it successful only if the insert
     * did not throw.
     */
    public static void insertRecentPlayer(SQLiteDatabase db, RecentPlayerInfo playerInfo) {
        boolean newTransaction = false;
        if (db == null) {
            db = SDKDatabaseHelper.getInstance().getWritableDatabase();
            db.beginTransaction();
            newTransaction = true;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put(PLAYER_UID, playerInfo.getUid());
            cv.put(PLAYER_NAME, playerInfo.getPlayerName());
            cv.put(FCM_TOKEN, playerInfo.getFcmToken());
            cv.put(IMG_URL, playerInfo.getImgUri());
            cv.put(PLAYER_SCORE, playerInfo.getScore());
            cv.put(PLAY_TIME, playerInfo.getPlayTime());
            cv.put(SDK_VERSION, playerInfo.getSdkVersion());
            cv.put(PLAYER_TYPE, playerInfo.getPlayerType());

            // Every column is written, so a replacing row keeps nothing from the row it replaces.
            db.insertWithOnConflict(TABLE_RECENT_PLAYERS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            if (newTransaction) {
                db.setTransactionSuccessful();
            }

        } catch (Exception e) {
            SDKLoggingHelper.logException(ScoreManagerDao.class.getSimpleName(), e);

        } finally {
            // Ends only a transaction opened here; if success was not marked, the insert is rolled
            // back.
            if (newTransaction) {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns the row for uid, or null when none exists or reading fails. A null uid goes through
     * String.valueOf and is matched as the text null.
     */
    public static RecentPlayerInfo recentPlayerInfo(String uid) {
        SQLiteDatabase db = SDKDatabaseHelper.getInstance().getWritableDatabase();
        String sql = "select * from " + TABLE_RECENT_PLAYERS + " where " + PLAYER_UID
                + " = ?";
        // The query runs before the try, so an error raised here reaches the caller instead of the
        // log.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(uid)});

        try {
            // moveToFirst already fails on an empty cursor; the count check only short-circuits
            // it.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                return new RecentPlayerInfo.Builder()
                        .uid(cursor.getString(cursor.getColumnIndex(PLAYER_UID)))
                        .playerName(cursor.getString(cursor.getColumnIndex(PLAYER_NAME)))
                        .fcmToken(cursor.getString(cursor.getColumnIndex(FCM_TOKEN)))
                        .imgUri(cursor.getString(cursor.getColumnIndex(IMG_URL)))
                        .score(cursor.getLong(cursor.getColumnIndex(PLAYER_SCORE)))
                        .playTime(cursor.getLong(cursor.getColumnIndex(PLAY_TIME)))
                        .sdkVersion(cursor.getInt(cursor.getColumnIndex(SDK_VERSION)))
                        .playerType(cursor.getInt(cursor.getColumnIndex(PLAYER_TYPE)))
                        .build();
            }
        } catch (Exception e) {
            SDKLoggingHelper.logException(ScoreManagerDao.class.getSimpleName(), e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Ordered by play time, most recent first. An empty table yields an empty list, and a read
     * error partway returns the players built before it.
     */
    public static List<RecentPlayerInfo> recentPlayerInfoList() {
        SQLiteDatabase db = SDKDatabaseHelper.getInstance().getWritableDatabase();
        String sql = "select * from " + TABLE_RECENT_PLAYERS + " order by " + PLAY_TIME + " desc";
        Cursor cursor = db.rawQuery(sql, null);
        List<RecentPlayerInfo> recentPlayers = new ArrayList<>();

        try {
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    recentPlayers.add(new RecentPlayerInfo.Builder()
                            .uid(cursor.getString(cursor.getColumnIndex(PLAYER_UID)))
                            .playerName(cursor.getString(cursor.getColumnIndex(PLAYER_NAME)))
                            .fcmToken(cursor.getString(cursor.getColumnIndex(FCM_TOKEN)))
                            .imgUri(cursor.getString(cursor.getColumnIndex(IMG_URL)))
                            .score(cursor.getLong(cursor.getColumnIndex(PLAYER_SCORE)))
                            .playTime(cursor.getLong(cursor.getColumnIndex(PLAY_TIME)))
                            .sdkVersion(cursor.getInt(cursor.getColumnIndex(SDK_VERSION)))
                            .playerType(cursor.getInt(cursor.getColumnIndex(PLAYER_TYPE)))
                            .build());
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            SDKLoggingHelper.logException(ScoreManagerDao.class.getSimpleName(), e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return recentPlayers;
    }

    static public void deleteRecentPlayer(String playerUid) {
        try {
            SQLiteDatabase db = SDKDatabaseHelper.getInstance().getWritableDatabase();

            String sql = "DELETE FROM " + TABLE_RECENT_PLAYERS
                    + " WHERE " + PLAYER_UID + " = ?";
            // The uid is bound as an argument, so it is matched as data; since uid is unique, at
            // most one row goes, and an unknown uid changes nothing.
            db.execSQL(sql, new Object[]{String.valueOf(playerUid)});

        } catch (Exception e) {
            SDKLoggingHelper.logException(ScoreManagerDao.class.getSimpleName(), e);
        }
    }

    static public void deleteExpiredPlayers() {
        try {
            // remove the players last played before the configured expiry time
            Calendar calendar = Calendar.getInstance();
            SQLiteDatabase db = SDKDatabaseHelper.getInstance().getWritableDatabase();

            long expiryTime = SDKRemoteConfigHelper.recentPlayersExpiryTime();
            // Example: a current time of 1,000,000,000 ms and an expiry of 86,400,000 give a
            // cutoff of 913,600,000, so rows with a play_time below that are deleted. Rows whose
            // play_time is NULL never satisfy the comparison and stay.
            long expiryTimeToCompare = calendar.getTimeInMillis() - expiryTime;
            String sql = "DELETE FROM " + TABLE_RECENT_PLAYERS
                    + " WHERE " + PLAY_TIME + " < " + expiryTimeToCompare;
            db.execSQL(sql);

        } catch (Exception e) {
            SDKLoggingHelper.logException(ScoreManagerDao.class.getSimpleName(), e);
        }
    }

    /**
     * Same transaction rule as insertRecentPlayer. A null game result or result method throws on
     * id(), so nothing is stored and an own transaction is rolled back.
     */
    public static void insertOnlineMatchResult(SQLiteDatabase db, OnlineMatchResult result) {
        boolean newTransaction = false;
        if (db == null) {
            db = SDKDatabaseHelper.getInstance().getWritableDatabase();
            db.beginTransaction();
            newTransaction = true;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put(OPPONENT_PLAYER_ID, result.getOpponentPlayerId());
            cv.put(OPPONENT_IMG_URL, result.getOpponentImg());

            cv.put(PLAYER_MATCH_SCORE, result.getPlayerScore());
            cv.put(OPPONENT_MATCH_SCORE, result.getOpponentScore());
            cv.put(OPPONENT_TOTAL_SCORE, result.getOpponentTotalScore());
            cv.put(POINTS_WON, result.getPointsWon());

            cv.put(MATCH_RESULT, result.getGameResult().id());
            cv.put(MATCH_RESULT_METHOD, result.getGameResultMethod().id());
            cv.put(GAME_VARIANT, result.getGameVariant());

            cv.put(MATCH_TIME, result.getMatchTime());

            db.insertWithOnConflict(TABLE_ONLINE_MATCH_RESULT, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            if (newTransaction) {
                db.setTransactionSuccessful();
            }

        } catch (Exception e) {
            SDKLoggingHelper.logException(ScoreManagerDao.class.getSimpleName(), e);

        } finally {
            if (newTransaction) {
                db.endTransaction();
            }
        }
    }

    /**
     * includeAll true returns every match and ignores gameVariant; false keeps only rows whose
     * game_variant equals it, so 2 returns only variant-2 matches. Both orders are newest first by
     * match_time.
     */
    public static List<OnlineMatchResult> onlineMatchResultList(int gameVariant, boolean includeAll) {
        SQLiteDatabase db = SDKDatabaseHelper.getInstance().getWritableDatabase();
        Cursor cursor;
        if (includeAll) {
            String sql = "select * from " + TABLE_ONLINE_MATCH_RESULT
                    + " order by " + MATCH_TIME + " desc";
            cursor = db.rawQuery(sql, null);
        } else {
            String sql = "select * from " + TABLE_ONLINE_MATCH_RESULT
                    + " where " + GAME_VARIANT + " = " + gameVariant
                    + " order by " + MATCH_TIME + " desc";
            cursor = db.rawQuery(sql, null);
        }
        List<OnlineMatchResult> resultList = new ArrayList<>();
        try {
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    resultList.add(new OnlineMatchResult.Builder()
                            .opponentPlayerId(cursor.getString(cursor.getColumnIndex(OPPONENT_PLAYER_ID)))
                            .opponentImg(cursor.getString(cursor.getColumnIndex(OPPONENT_IMG_URL)))
                            .playerScore(cursor.getInt(cursor.getColumnIndex(PLAYER_MATCH_SCORE)))
                            .opponentScore(cursor.getInt(cursor.getColumnIndex(OPPONENT_MATCH_SCORE)))
                            .opponentTotalScore(cursor.getLong(cursor.getColumnIndex(OPPONENT_TOTAL_SCORE)))
                            .pointsWon(cursor.getInt(cursor.getColumnIndex(POINTS_WON)))
                            .gameResult(SDKGameResult.valueOf(cursor.getInt(cursor.getColumnIndex(MATCH_RESULT))))
                            .gameResultMethod(SDKGameResultMethod.valueOf(cursor.getInt(cursor.getColumnIndex(MATCH_RESULT_METHOD))))
                            .gameVariant(cursor.getInt(cursor.getColumnIndex(GAME_VARIANT)))
                            .matchTime(cursor.getLong(cursor.getColumnIndex(MATCH_TIME)))
                            .build());
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure partway through the rows returns the matches read before it.
            SDKLoggingHelper.logException(ScoreManagerDao.class.getSimpleName(), e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return resultList;
    }
}
