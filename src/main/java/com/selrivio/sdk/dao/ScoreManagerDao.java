/*
 * Reads go through query, which binds every argument as text and always uses the helper's writable
 * database. Writes accept a database, so they can run on a caller's open database, or on the
 * helper's when null is passed. Single-row readers map the first cursor row to a builder entity,
 * or return null when there is no row; the list and set readers walk every row. Inserts replace on
 * conflict, and board deletes remove every row of one user and board. The pending-set and
 * pending-flag queries combine queued scores with flagged rows so that a sync knows which months
 * or weeks to push.
 */
package com.selrivio.sdk.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.selrivio.sdk.entity.LeaderBoardData;
import com.selrivio.sdk.entity.MonthlyLeaderBoard;
import com.selrivio.sdk.entity.OnlinePendingScore;
import com.selrivio.sdk.entity.SDKGameResult;
import com.selrivio.sdk.entity.WeeklyLeaderBoard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * SQLite access for the lifetime, monthly and weekly boards and the queue of scores not yet
 * pushed (tables made by SDKDatabaseHelper). A null db means the helper's writable database.
 * Monthly and weekly tables keep one row per user and board (UNIQUE user_id, id), so the row
 * holds the last month or week played. Guest rows flagged is_guest_to_merge wait under the guest's
 * uid until a signed-in user's sync merges them.
 */
public class ScoreManagerDao {
    /**
     * Lifetime board. Its pending flag column is up_sync_pending_v2, while the monthly and weekly
     * tables use up_sync_pending.
     */
    private static final String TABLE_LEADER_BOARD = "leader_board_data";
    private static final String TABLE_UPSYNC = "online_score_upsync";
    private static final String TABLE_MONTHLY = "monthly_leader_board";
    private static final String TABLE_WEEKLY = "weekly_leader_board";
    /**
     * Appended after a where clause that already has placeholders. Its one placeholder is the
     * current uid, so callers pass that uid as the last argument. It matches flagged rows of any
     * user other than the current one.
     */
    private static final String GUEST_TO_MERGE = " and user_id != ? and is_guest_to_merge = 1";

    private static SQLiteDatabase db(SQLiteDatabase db) {
        return db != null ? db : SDKDatabaseHelper.getInstance().getWritableDatabase();
    }

    /**
     * Each argument goes through String.valueOf, so month 3 is bound as "3" and a null argument
     * becomes the text "null".
     */
    private static Cursor query(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        return db(null).rawQuery(sql, values);
    }

    /**
     * True when the query returns at least one row. The cursor is closed by try-with-resources
     * whatever the outcome.
     */
    private static boolean exists(String sql, Object... args) {
        try (Cursor cursor = query(sql, args)) {
            return cursor.moveToFirst();
        }
    }

    // lifetime board

    public static LeaderBoardData getLeaderBoardData(String uid, String boardId) {
        return leaderBoardData("select * from " + TABLE_LEADER_BOARD + " where user_id = ? and id = ?", uid, boardId);
    }

    public static LeaderBoardData getGuestLeaderBoardDataToMigrate(String currentUid, String boardId) {
        // The argument order follows the SQL: boardId for id, then currentUid for the placeholder
        // in GUEST_TO_MERGE.
        return leaderBoardData("select * from " + TABLE_LEADER_BOARD + " where id = ?" + GUEST_TO_MERGE, boardId, currentUid);
    }

    /**
     * Only the first row is used. getColumnIndexOrThrow throws if a column is missing, and flags
     * are read as value == 1, so any stored value other than 1 reads as false.
     */
    private static LeaderBoardData leaderBoardData(String sql, Object... args) {
        try (Cursor c = query(sql, args)) {
            if (!c.moveToFirst()) {
                return null;
            }
            return new LeaderBoardData.Builder()
                    .id(c.getString(c.getColumnIndexOrThrow("id")))
                    .uId(c.getString(c.getColumnIndexOrThrow("user_id")))
                    .score(c.getLong(c.getColumnIndexOrThrow("score")))
                    .wCnt(c.getInt(c.getColumnIndexOrThrow("win_count")))
                    .dCnt(c.getInt(c.getColumnIndexOrThrow("draw_count")))
                    .lCnt(c.getInt(c.getColumnIndexOrThrow("lose_count")))
                    .upSyncPending(c.getInt(c.getColumnIndexOrThrow("up_sync_pending_v2")) == 1)
                    .guestRecordToMigrate(c.getInt(c.getColumnIndexOrThrow("is_guest_to_merge")) == 1)
                    .build();
        }
    }

    /**
     * CONFLICT_REPLACE means a row that clashes on a unique constraint is replaced instead of the
     * insert failing.
     */
    public static void insertLeaderBoardData(SQLiteDatabase db, LeaderBoardData data) {
        ContentValues cv = counts(data.getId(), data.getuId(), data.getScore(), data.getwCnt(), data.getdCnt(), data.getlCnt(), data.isGuestRecordToMigrate());
        cv.put("up_sync_pending_v2", data.upSyncPending() ? 1 : 0);
        db(db).insertWithOnConflict(TABLE_LEADER_BOARD, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void deleteLeaderBoardData(SQLiteDatabase db, String uid, String boardId) {
        db(db).delete(TABLE_LEADER_BOARD, "user_id = ? and id = ?", new String[]{uid, boardId});
    }

    /**
     * Builds the columns the three board tables share; each caller adds its table-specific columns
     * after this.
     */
    private static ContentValues counts(String id, String uid, long score, int wins, int draws, int losses, boolean guestToMerge) {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("user_id", uid);
        cv.put("score", score);
        cv.put("win_count", wins);
        cv.put("draw_count", draws);
        cv.put("lose_count", losses);
        cv.put("is_guest_to_merge", guestToMerge ? 1 : 0);
        return cv;
    }

    // queue of scores to push

    public static List<OnlinePendingScore> getUserOnlineScoreUpSync(String boardId) {
        // Returns queued scores for the board from all months and weeks; the two methods below
        // narrow it to one period.
        return pendingScores("select * from " + TABLE_UPSYNC + " where leaderboard_id = ?", boardId);
    }

    public static List<OnlinePendingScore> getUserOnlineScoreUpSyncForMonth(String boardId, int month, int year) {
        return pendingScores("select * from " + TABLE_UPSYNC + " where leaderboard_id = ? and month = ? and year = ?", boardId, month, year);
    }

    public static List<OnlinePendingScore> getUserOnlineScoreUpSyncForWeek(String boardId, int week, int year) {
        return pendingScores("select * from " + TABLE_UPSYNC + " where leaderboard_id = ? and week_num = ? and year = ?", boardId, week, year);
    }

    private static List<OnlinePendingScore> pendingScores(String sql, Object... args) {
        List<OnlinePendingScore> scores = new ArrayList<>();
        // The order by is appended after any where clause, so rows come back in ascending auto_id.
        try (Cursor c = query(sql + " order by auto_id", args)) {
            while (c.moveToNext()) {
                scores.add(new OnlinePendingScore(c.getString(c.getColumnIndexOrThrow("leaderboard_id")),
                        c.getLong(c.getColumnIndexOrThrow("score")),
                        SDKGameResult.valueOf(c.getInt(c.getColumnIndexOrThrow("game_result"))),
                        c.getInt(c.getColumnIndexOrThrow("week_num")),
                        c.getInt(c.getColumnIndexOrThrow("month")),
                        c.getInt(c.getColumnIndexOrThrow("year")),
                        c.getLong(c.getColumnIndexOrThrow("game_play_time"))));
            }
        }
        return scores;
    }

    public static boolean isUserOnlineScoreUpSyncPending(String boardId) {
        // Only checks whether the queue holds a row for the board; the board tables' flags are not
        // consulted.
        return exists("select auto_id from " + TABLE_UPSYNC + " where leaderboard_id = ?", boardId);
    }

    /**
     * A plain insert with no conflict rule, so identical scores queue up as separate rows, each
     * with its own auto_id.
     */
    public static void insertScoreUpsync(SQLiteDatabase db, OnlinePendingScore score) {
        ContentValues cv = new ContentValues();
        cv.put("leaderboard_id", score.getLeaderBoardId());
        cv.put("score", score.getScore());
        cv.put("week_num", score.getWeekNum());
        cv.put("month", score.getMonth());
        cv.put("year", score.getYear());
        cv.put("game_play_time", score.getGamePlayTime());
        cv.put("game_result", score.getGameResult().id());
        db(db).insert(TABLE_UPSYNC, null, cv);
    }

    /**
     * Clears the board's queue across all periods; the two methods below clear only the given
     * month or week.
     */
    public static void deleteUpSyncData(SQLiteDatabase db, String boardId) {
        db(db).delete(TABLE_UPSYNC, "leaderboard_id = ?", new String[]{boardId});
    }

    public static void deleteUpSyncDataForMonth(SQLiteDatabase db, String boardId, int month, int year) {
        // month and year are turned into strings by concatenation, like the arguments of query, to
        // fill the placeholders.
        db(db).delete(TABLE_UPSYNC, "leaderboard_id = ? and month = ? and year = ?", new String[]{boardId, "" + month, "" + year});
    }

    public static void deleteUpSyncDataForWeek(SQLiteDatabase db, String boardId, int week, int year) {
        db(db).delete(TABLE_UPSYNC, "leaderboard_id = ? and week_num = ? and year = ?", new String[]{boardId, "" + week, "" + year});
    }

    // monthly board

    public static MonthlyLeaderBoard getMonthlyLeaderBoard(String uid, String boardId, int month, int year) {
        return monthly("select * from " + TABLE_MONTHLY + " where user_id = ? and id = ? and month_num = ? and year = ?", uid, boardId, month, year);
    }

    public static MonthlyLeaderBoard getGuestMonthlyLeaderBoardToMigrate(String uid, String boardId, int month, int year) {
        // The placeholder order is boardId, month, year, and then uid for GUEST_TO_MERGE.
        return monthly("select * from " + TABLE_MONTHLY + " where id = ? and month_num = ? and year = ?" + GUEST_TO_MERGE, boardId, month, year, uid);
    }

    public static MonthlyLeaderBoard getRecentMonthlyLeaderBoard(String uid, String boardId) {
        // Sorted by year first, then month, so month 1 of year 2 comes before month 12 of year 1,
        // and the first row is the latest period.
        return monthly("select * from " + TABLE_MONTHLY + " where user_id = ? and id = ? order by year desc, month_num desc", uid, boardId);
    }

    private static MonthlyLeaderBoard monthly(String sql, Object... args) {
        try (Cursor c = query(sql, args)) {
            if (!c.moveToFirst()) {
                return null;
            }
            return new MonthlyLeaderBoard.Builder()
                    .id(c.getString(c.getColumnIndexOrThrow("id")))
                    .uId(c.getString(c.getColumnIndexOrThrow("user_id")))
                    .score(c.getLong(c.getColumnIndexOrThrow("score")))
                    .wCnt(c.getInt(c.getColumnIndexOrThrow("win_count")))
                    .dCnt(c.getInt(c.getColumnIndexOrThrow("draw_count")))
                    .lCnt(c.getInt(c.getColumnIndexOrThrow("lose_count")))
                    .month(c.getInt(c.getColumnIndexOrThrow("month_num")))
                    .year(c.getInt(c.getColumnIndexOrThrow("year")))
                    .lastPlayTime(c.getLong(c.getColumnIndexOrThrow("last_play_time")))
                    .upSyncPending(c.getInt(c.getColumnIndexOrThrow("up_sync_pending")) == 1)
                    .guestRecordToMigrate(c.getInt(c.getColumnIndexOrThrow("is_guest_to_merge")) == 1)
                    .build();
        }
    }

    /**
     * Stores the period, last play time and pending flag on top of the shared count columns. A
     * conflict on the user and board key replaces the previous period's row.
     */
    public static void insertMonthlyLeaderBoard(SQLiteDatabase db, MonthlyLeaderBoard board) {
        ContentValues cv = counts(board.getId(), board.getuId(), board.getScore(), board.getwCnt(), board.getdCnt(), board.getlCnt(), board.isGuestRecordToMigrate());
        cv.put("month_num", board.getMonth());
        cv.put("year", board.getYear());
        cv.put("last_play_time", board.getLastPlayTime());
        cv.put("up_sync_pending", board.upSyncPending() ? 1 : 0);
        db(db).insertWithOnConflict(TABLE_MONTHLY, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Removes the user's row for every month of this board.
     */
    public static void deleteMonthlyLeaderBoard(SQLiteDatabase db, String uid, String boardId) {
        db(db).delete(TABLE_MONTHLY, "user_id = ? and id = ?", new String[]{uid, boardId});
    }

    /**
     * (month, year) pairs with queued scores, an unpushed row of this user, or a guest row to merge.
     * Mutable: the caller adds the current month when a sync is forced.
     */
    public static Set<Pair<Integer, Integer>> getUpSyncPendingMonthSet(String uid, String boardId) {
        // The first select reads the queue and the second reads the monthly table. The arguments
        // are boardId for the queue, then boardId, uid and uid for the table's own-pending or
        // other-user-guest condition. Union drops duplicate pairs, and the HashSet would drop them
        // anyway.
        return periods("select month, year from " + TABLE_UPSYNC + " where leaderboard_id = ? union select month_num, year from " + TABLE_MONTHLY
                + " where id = ? and ((user_id = ? and up_sync_pending = 1) or (user_id != ? and is_guest_to_merge = 1))", boardId, boardId, uid, uid);
    }

    public static boolean isMonthlyLeaderBoardUpSyncPending(String uid, String boardId) {
        // Same row condition as the set query above, but only tests whether such a row exists and
        // ignores the queue.
        return exists("select auto_id from " + TABLE_MONTHLY + " where id = ? and ((user_id = ? and up_sync_pending = 1) or (user_id != ? and is_guest_to_merge = 1))", boardId, uid, uid);
    }

    /**
     * Reads columns by position, (0, 1), because the month query names them month and month_num,
     * and the week query uses week_num.
     */
    private static Set<Pair<Integer, Integer>> periods(String sql, Object... args) {
        Set<Pair<Integer, Integer>> periods = new HashSet<>();
        try (Cursor c = query(sql, args)) {
            while (c.moveToNext()) {
                // Pair equality compares both components, so the set keeps each (period, year)
                // once.
                periods.add(new Pair<>(c.getInt(0), c.getInt(1)));
            }
        }
        return periods;
    }

    // weekly board

    public static WeeklyLeaderBoard getWeeklyLeaderBoard(String uid, String boardId, int week, int year) {
        // Weekly lookup by user, board and week; it mirrors the monthly lookup, with week_num in
        // place of month_num.
        return weekly("select * from " + TABLE_WEEKLY + " where user_id = ? and id = ? and week_num = ? and year = ?", uid, boardId, week, year);
    }

    public static WeeklyLeaderBoard getGuestWeeklyLeaderBoardToMigrate(String uid, String boardId, int week, int year) {
        // The placeholder order is boardId, week, year, then uid for GUEST_TO_MERGE.
        return weekly("select * from " + TABLE_WEEKLY + " where id = ? and week_num = ? and year = ?" + GUEST_TO_MERGE, boardId, week, year, uid);
    }

    public static WeeklyLeaderBoard getRecentWeeklyLeaderBoard(String uid, String boardId) {
        // Orders by year, then week_num, both descending, so the first row is the latest week.
        return weekly("select * from " + TABLE_WEEKLY + " where user_id = ? and id = ? order by year desc, week_num desc", uid, boardId);
    }

    private static WeeklyLeaderBoard weekly(String sql, Object... args) {
        try (Cursor c = query(sql, args)) {
            if (!c.moveToFirst()) {
                return null;
            }
            return new WeeklyLeaderBoard.Builder()
                    .id(c.getString(c.getColumnIndexOrThrow("id")))
                    .uId(c.getString(c.getColumnIndexOrThrow("user_id")))
                    .score(c.getLong(c.getColumnIndexOrThrow("score")))
                    .wCnt(c.getInt(c.getColumnIndexOrThrow("win_count")))
                    .dCnt(c.getInt(c.getColumnIndexOrThrow("draw_count")))
                    .lCnt(c.getInt(c.getColumnIndexOrThrow("lose_count")))
                    .weekNum(c.getInt(c.getColumnIndexOrThrow("week_num")))
                    .year(c.getInt(c.getColumnIndexOrThrow("year")))
                    .lastPlayTime(c.getLong(c.getColumnIndexOrThrow("last_play_time")))
                    .upSyncPending(c.getInt(c.getColumnIndexOrThrow("up_sync_pending")) == 1)
                    .guestRecordToMigrate(c.getInt(c.getColumnIndexOrThrow("is_guest_to_merge")) == 1)
                    .build();
        }
    }

    /**
     * Same layout as the monthly insert, with week_num as the period column.
     */
    public static void insertWeeklyLeaderBoard(SQLiteDatabase db, WeeklyLeaderBoard board) {
        ContentValues cv = counts(board.getId(), board.getuId(), board.getScore(), board.getwCnt(), board.getdCnt(), board.getlCnt(), board.isGuestRecordToMigrate());
        cv.put("week_num", board.getWeekNum());
        cv.put("year", board.getYear());
        cv.put("last_play_time", board.getLastPlayTime());
        cv.put("up_sync_pending", board.upSyncPending() ? 1 : 0);
        db(db).insertWithOnConflict(TABLE_WEEKLY, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void deleteWeeklyLeaderBoard(SQLiteDatabase db, String uid, String boardId) {
        db(db).delete(TABLE_WEEKLY, "user_id = ? and id = ?", new String[]{uid, boardId});
    }

    public static Set<Pair<Integer, Integer>> getUpSyncPendingWeekSet(String uid, String boardId) {
        // Same union as the month set, reading week_num and year from the queue and the weekly
        // table.
        return periods("select week_num, year from " + TABLE_UPSYNC + " where leaderboard_id = ? union select week_num, year from " + TABLE_WEEKLY
                + " where id = ? and ((user_id = ? and up_sync_pending = 1) or (user_id != ? and is_guest_to_merge = 1))", boardId, boardId, uid, uid);
    }

    public static boolean isWeeklyLeaderBoardUpSyncPending(String uid, String boardId) {
        // Existence test on the weekly table only, with the same own-pending or other-user-guest
        // condition.
        return exists("select auto_id from " + TABLE_WEEKLY + " where id = ? and ((user_id = ? and up_sync_pending = 1) or (user_id != ? and is_guest_to_merge = 1))", boardId, uid, uid);
    }
}
