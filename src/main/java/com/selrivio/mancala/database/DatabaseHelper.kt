/*
 * Owns the app's single SQLite database and defines its schema. A fresh install gets all three
 * tables from onCreate at version 3, while an existing install gets from onUpgrade only the tables
 * its old version lacks, so both paths end with the same schema.
 */
package com.selrivio.mancala.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.selrivio.mancala.SelriVioApplication
import com.selrivio.mancala.dao.SubscriptionDao

/**
 * This class is the Helper for creating `SQLiteOpenHelper`. It will create a DB with version,
 * having the tables `level_data`, the subscription table and `view_state_logs`.
 */
class DatabaseHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "alignitdb"
        private const val DB_VERSION = 3

        /**
         * Volatile so a thread that sees a non-null instance outside the lock also sees it fully
         * constructed.
         */
        @Volatile
        private var instance: DatabaseHelper? = null

        fun getInstance(): DatabaseHelper? {
            if (instance == null) {
                synchronized(DatabaseHelper::class.java) {
                    // The second check inside the lock stops two racing threads from both building
                    // a helper.
                    if (instance == null) {
                        instance = DatabaseHelper(SelriVioApplication.instance)
                    }
                }
            }
            return instance
        }

        /**
         * This call will ensure Database Helper initialized.
         */
        fun ensureInitialized() {
            // Only constructs the helper; the database file is opened, and onCreate or onUpgrade
            // run, on the first database request.
            getInstance()
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // ON CONFLICT REPLACE makes an insert with an existing level_id delete the old row and
        // insert the new one, which gets a new level_auto_id.
        db.execSQL(
            "CREATE TABLE level_data(level_auto_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "level_id INTEGER, " +
                    "easy_unlocked INTEGER, " +
                    "medium_unlocked INTEGER, " +
                    "hard_unlocked INTEGER, " +
                    "easy_win_count INTEGER, " +
                    "medium_win_count INTEGER, " +
                    "hard_win_count INTEGER, " +
                    "easy_draw_count INTEGER, " +
                    "medium_draw_count INTEGER, " +
                    "hard_draw_count INTEGER, " +
                    "easy_lose_count INTEGER, " +
                    "medium_lose_count INTEGER, " +
                    "hard_lose_count INTEGER, " +
                    "easy_rating INTEGER," +
                    "medium_rating INTEGER," +
                    "hard_rating INTEGER," +
                    "UNIQUE (level_id) ON CONFLICT REPLACE"
                    + ");"
        )
        db.execSQL(SubscriptionDao.createTableSql)
        db.execSQL("CREATE TABLE view_state_logs(auto_id INTEGER PRIMARY KEY AUTOINCREMENT,state TEXT);")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // For example, upgrading from version 1 runs both blocks and creates the subscription and
        // view_state_logs tables; from version 2 only view_state_logs is created.
        if (oldVersion < 2) {
            db.execSQL(SubscriptionDao.createTableSql)
        }
        if (oldVersion < 3) {
            db.execSQL("CREATE TABLE view_state_logs(auto_id INTEGER PRIMARY KEY AUTOINCREMENT,state TEXT);")
        }
    }

    /**
     * Get a writable instance of the database.
     */
    override fun getWritableDatabase(): SQLiteDatabase {
        return super.getWritableDatabase()
    }
}
