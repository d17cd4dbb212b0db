/*
 * Owns the SQLite file that holds the SDK's local tables: three leader board tables, an up sync
 * score table, and the two tables PlayerDao defines. Fresh installs get every table at once in
 * onCreate, while existing files are brought forward by onUpgrade's chain of version checks.
 * Callers reach the database only through the lazily built shared instance.
 */
package com.selrivio.sdk.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selrivio.sdk.SelriVioSDK;

/**
 * One helper per process, built from SelriVioSDK's app context. That context must be available
 * before the first getInstance call.
 */
public class SDKDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each bump
     * needs a matching block there and the same final schema in onCreate.
     */
    private static final int DB_VERSION = 11;
    public static final String DATABASE_NAME = "sdkdb";
    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built helper.
     */
    private static volatile SDKDatabaseHelper instance = null;

    public static SDKDatabaseHelper getInstance() {
        // The outer check skips locking once the helper exists; the inner one stops two threads
        // that both saw null from each building a helper.
        if (instance == null) {
            synchronized (SDKDatabaseHelper.class) {
                if (instance == null) {
                    instance = new SDKDatabaseHelper(SelriVioSDK.getInstance().getAppContext());
                }
            }
        }
        return instance;
    }

    /**
     * Builds the helper if needed and reports whether it exists; SQLiteOpenHelper opens no
     * database file until getWritableDatabase is called.
     */
    public static boolean initialize() {
        getInstance();
        return instance != null;
    }

    private SDKDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    /**
     * Creates the schema at the current version directly, so none of the onUpgrade steps run for a
     * new install.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // leader board table
        db.execSQL("CREATE TABLE leader_board_data(auto_id INTEGER PRIMARY KEY AUTOINCREMENT,id VARCHAR NOT NULL, user_id VARCHAR NOT NULL, score BIGINT, win_count INTEGER, draw_count INTEGER, lose_count INTEGER, up_sync_pending_v2 INTEGER, is_guest_to_merge INTEGER, UNIQUE (user_id,id) ON CONFLICT REPLACE);");

        // up sync cache table
        db.execSQL("CREATE TABLE online_score_upsync(auto_id INTEGER PRIMARY KEY AUTOINCREMENT,leaderboard_id VARCHAR NOT NULL, score BIGINT, week_num INTEGER, month INTEGER, year INTEGER, game_play_time INTEGER, game_result INTEGER);");

        // recent players
        db.execSQL(PlayerDao.CREATE_TABLE_RECENT_PLAYERS);

        // online match result
        db.execSQL(PlayerDao.CREATE_TABLE_ONLINE_MATCH_RESULT);

        // weekly leader board
        db.execSQL("CREATE TABLE weekly_leader_board(auto_id INTEGER PRIMARY KEY AUTOINCREMENT,id VARCHAR NOT NULL, user_id VARCHAR NOT NULL, score BIGINT, win_count INTEGER, draw_count INTEGER, lose_count INTEGER, week_num INTEGER, year INTEGER, last_play_time BIGINT, up_sync_pending INTEGER, is_guest_to_merge INTEGER, UNIQUE (user_id,id) ON CONFLICT REPLACE);");

        // monthly leader board
        db.execSQL("CREATE TABLE monthly_leader_board(auto_id INTEGER PRIMARY KEY AUTOINCREMENT,id VARCHAR NOT NULL, user_id VARCHAR NOT NULL, score BIGINT, win_count INTEGER, draw_count INTEGER, lose_count INTEGER, month_num INTEGER, year INTEGER, last_play_time BIGINT, up_sync_pending INTEGER, is_guest_to_merge INTEGER, UNIQUE (user_id,id) ON CONFLICT REPLACE);");
    }

    /**
     * The checks are independent ifs, not else-ifs, so an old file runs every later step in order.
     * For example, oldVersion 3 creates the match table, adds up_sync_pending_v2, builds the
     * weekly and monthly boards and adds is_guest_to_merge, then recreates the up sync and recent
     * player tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 3) {
            // version 3 -> 4 : online match result added
            db.execSQL(PlayerDao.CREATE_TABLE_ONLINE_MATCH_RESULT);
        }

        if (oldVersion <= 7) {
            // version 7 -> 8 : up sync pending flag added to the leader board table
            db.execSQL("ALTER TABLE leader_board_data ADD COLUMN up_sync_pending_v2 INTEGER");
        }

        if (oldVersion <= 8) {
            // version 8 -> 9 : new column added to the leader board -> is_guest_to_merge
            // add the weekly and monthly leader board

            db.execSQL("CREATE TABLE weekly_leader_board(auto_id INTEGER PRIMARY KEY AUTOINCREMENT,id VARCHAR NOT NULL, user_id VARCHAR NOT NULL, score BIGINT, win_count INTEGER, draw_count INTEGER, lose_count INTEGER, week_num INTEGER, year INTEGER, last_play_time BIGINT, up_sync_pending INTEGER, is_guest_to_merge INTEGER, UNIQUE (user_id,id) ON CONFLICT REPLACE);");
            db.execSQL("CREATE TABLE monthly_leader_board(auto_id INTEGER PRIMARY KEY AUTOINCREMENT,id VARCHAR NOT NULL, user_id VARCHAR NOT NULL, score BIGINT, win_count INTEGER, draw_count INTEGER, lose_count INTEGER, month_num INTEGER, year INTEGER, last_play_time BIGINT, up_sync_pending INTEGER, is_guest_to_merge INTEGER, UNIQUE (user_id,id) ON CONFLICT REPLACE);");
            db.execSQL("ALTER TABLE leader_board_data ADD COLUMN is_guest_to_merge INTEGER");
        }

        // Dropping and recreating discards every row still held in this table.
        if (oldVersion <= 9) {
            // version 9 -> 10 : score up sync table dropped and recreated
            db.execSQL("DROP TABLE IF EXISTS online_score_upsync");
            db.execSQL("CREATE TABLE online_score_upsync(auto_id INTEGER PRIMARY KEY AUTOINCREMENT,leaderboard_id VARCHAR NOT NULL, score BIGINT, week_num INTEGER, month INTEGER, year INTEGER, game_play_time INTEGER, game_result INTEGER);");
        }

        // Stored recent players are lost here; the table comes back with PlayerDao's current
        // schema, including the unique uid rule.
        if (oldVersion <= 10) {
            // version 10 -> 11 : recent players table dropped and recreated
            db.execSQL("DROP TABLE IF EXISTS " + PlayerDao.TABLE_RECENT_PLAYERS);
            db.execSQL(PlayerDao.CREATE_TABLE_RECENT_PLAYERS);
        }
    }
}
