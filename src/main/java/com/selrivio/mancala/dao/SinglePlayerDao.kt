/*
 * Reads and writes single-player data in a SQLite database reached through the DatabaseHelper
 * singleton. It uses two tables: view_state_logs, which holds state strings, and level_data, which
 * holds per-level unlocked flags, win, draw and lose counts and ratings for difficulty indices 1,
 * 2 and 3. Reads open a cursor and map rows inside try/catch, log any exception through
 * CrashLogger and close the cursor in finally. If a read finds nothing or fails, it falls back to
 * an empty list, zero or a locked default score. Each insert either joins a transaction on a
 * database the caller passes in, or opens, commits and ends its own when given null.
 */
package com.selrivio.mancala.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.selrivio.mancala.database.DatabaseHelper
import com.selrivio.mancala.model.game.UserLevelScore
import com.selrivio.mancala.util.CrashLogger

object SinglePlayerDao {

    fun getViewStateLogs(): List<String> {
        // The !! throws NullPointerException before any query runs if the helper singleton does
        // not exist yet; every method here depends on it the same way.
        val helper = DatabaseHelper.getInstance()!!
        val database = helper.writableDatabase
        val query = "select * from view_state_logs"
        val cursor: Cursor? = database.rawQuery(query, null)
        val viewStateLogs = ArrayList<String>()
        try {
            // An empty table or a null cursor skips the loop, so the caller gets an empty list.
            // Rows come back in whatever order SQLite scans them, since the query has no ORDER BY.
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                do {
                    viewStateLogs.add(cursor.getString(cursor.getColumnIndex("state")))
                } while (cursor.moveToNext())
            }
        } catch (ex: Exception) {
            // The catch logs the failure and the method still returns whatever rows were collected
            // before it.
            CrashLogger.logException(SinglePlayerDao::class.java.simpleName, ex)
        } finally {
            cursor?.close()
        }
        return viewStateLogs
    }

    fun clearViewStateLogs() {
        val helper = DatabaseHelper.getInstance()!!
        val database = helper.writableDatabase
        val query = "DELETE FROM view_state_logs"
        // This runs outside any transaction and without a catch, so a SQLiteException reaches the
        // caller instead of being logged.
        database.execSQL(query)
    }

    val totalWinCount: Int
        get() {
            val helper = DatabaseHelper.getInstance()!!
            val database = helper.readableDatabase
            // An aggregate query without GROUP BY always yields exactly one row, so moveToFirst
            // succeeds. For example, rows with easy wins 3 and 1, medium 2 and hard 0 give 4 + 2 +
            // 0 = 6.
            val query =
                "select sum(easy_win_count) as easyTotal,sum(medium_win_count) as mediumTotal, sum(hard_win_count) as hardTotal from level_data"
            val cursor: Cursor? = database.rawQuery(query, null)
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    val easy = cursor.getInt(cursor.getColumnIndex("easyTotal"))
                    val medium = cursor.getInt(cursor.getColumnIndex("mediumTotal"))
                    val hard = cursor.getInt(cursor.getColumnIndex("hardTotal"))
                    return easy + medium + hard }
            } catch (ex: Exception) {
                CrashLogger.logException(SinglePlayerDao::class.java.simpleName, ex)
            } finally {
                cursor?.close()
            }
            // This is reached only when the cursor is null or reading it threw.
            return 0

        }

    /**
     * get user score for given level id.
     */
    fun getLevelScore(levelId: Int): UserLevelScore {
        val databaseHelper = DatabaseHelper.getInstance()!!
        val database = databaseHelper.writableDatabase
        val query = "select * from level_data where level_id = $levelId"
        val cursor: Cursor? = database.rawQuery(query, null)
        try {
            // Only the first row is mapped; any further rows with the same level_id are ignored.
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                return cursorToLevelScore(cursor)
            }
        } catch (ex: Exception) {
            CrashLogger.logException(SinglePlayerDao::class.java.simpleName, ex)
        } finally {
            cursor?.close()
        }

        // With no stored row, or a read that threw, a fresh score is built with this id. It is
        // only returned, not saved, so nothing is written until insertLevelScore runs.
        val userLevelScore = UserLevelScore()
        userLevelScore.levelId = levelId
        // Indices 1, 2 and 3 are the easy, medium and hard columns, as cursorToLevelScore maps
        // them; all three start locked here.
        userLevelScore.setUnlocked(2, false)
        userLevelScore.setUnlocked(3, false)
        userLevelScore.setUnlocked(1, false)

        return userLevelScore
    }

    /**
     * get cursor to level score.
     * @param cursor cursor for database
     * @return {@link UserLevelScore}.
     */
    private fun cursorToLevelScore(cursor: Cursor): UserLevelScore {
        // Maps one level_data row, reading every column by name so the table's column order does
        // not matter. A level counts as unlocked only when its column holds exactly 1, which
        // matches the 1/0 that insertLevelScore writes.
        val userLevelScore = UserLevelScore()
        userLevelScore.levelId = cursor.getInt(cursor.getColumnIndex("level_id"))
        val easyUnlocked = cursor.getInt(cursor.getColumnIndex("easy_unlocked")) == 1
        userLevelScore.setUnlocked(1, easyUnlocked)
        val mediumUnlocked = cursor.getInt(cursor.getColumnIndex("medium_unlocked")) == 1
        userLevelScore.setUnlocked(2, mediumUnlocked)
        val hardUnlocked = cursor.getInt(cursor.getColumnIndex("hard_unlocked")) == 1
        userLevelScore.setUnlocked(3, hardUnlocked)
        val easyWinCount = cursor.getInt(cursor.getColumnIndex("easy_win_count"))
        userLevelScore.setWinCount(1, easyWinCount)
        val mediumWinCount = cursor.getInt(cursor.getColumnIndex("medium_win_count"))
        userLevelScore.setWinCount(2, mediumWinCount)
        val hardWinCount = cursor.getInt(cursor.getColumnIndex("hard_win_count"))
        userLevelScore.setWinCount(3, hardWinCount)
        val easyDrawCount = cursor.getInt(cursor.getColumnIndex("easy_draw_count"))
        userLevelScore.setDrawCount(1, easyDrawCount)
        val mediumDrawCount = cursor.getInt(cursor.getColumnIndex("medium_draw_count"))
        userLevelScore.setDrawCount(2, mediumDrawCount)
        val hardDrawCount = cursor.getInt(cursor.getColumnIndex("hard_draw_count"))
        userLevelScore.setDrawCount(3, hardDrawCount)
        val easyLoseCount = cursor.getInt(cursor.getColumnIndex("easy_lose_count"))
        userLevelScore.setLoseCount(1, easyLoseCount)
        val mediumLoseCount = cursor.getInt(cursor.getColumnIndex("medium_lose_count"))
        userLevelScore.setLoseCount(2, mediumLoseCount)
        val hardLoseCount = cursor.getInt(cursor.getColumnIndex("hard_lose_count"))
        userLevelScore.setLoseCount(3, hardLoseCount)
        val easyRating = cursor.getInt(cursor.getColumnIndex("easy_rating"))
        userLevelScore.setRating(1, easyRating)
        val mediumRating = cursor.getInt(cursor.getColumnIndex("medium_rating"))
        userLevelScore.setRating(2, mediumRating)
        val hardRating = cursor.getInt(cursor.getColumnIndex("hard_rating"))
        userLevelScore.setRating(3, hardRating)
        return userLevelScore
    }


    /**
     * insert view state
     *
     * @param database the database.
     * @param gameViewState view state.
     * @return {@code true} if successfully inserted or {@code false} otherwise.
     */
    fun insertViewState(database: SQLiteDatabase?, gameViewState: String): Boolean {

        // commitAtEnd records whether this call owns the transaction. With a caller-supplied
        // database, the insert joins the caller's transaction and the caller decides whether it
        // commits.
        var commitAtEnd = false
        var writableDatabase = database
        if(writableDatabase == null) {
            commitAtEnd = true //Means you are not using external session.
            writableDatabase = DatabaseHelper.getInstance()!!.writableDatabase
            writableDatabase.beginTransaction()
        }

        try {
            val contentValues = ContentValues()
            contentValues.put("state", gameViewState)
            writableDatabase.insert("view_state_logs", null, contentValues)

            // The transaction is marked successful only after the insert returns, so an exception
            // leaves it unmarked and endTransaction rolls it back.
            if(commitAtEnd) {
                writableDatabase.setTransactionSuccessful()
            }
        } catch (ex: Exception) {

            CrashLogger.logException(SinglePlayerDao::class.java.simpleName, ex)

            // false is returned only when an exception is caught; the finally block still runs
            // first and ends an owned transaction.
            return false
        } finally {
            //check the ownership.
            if(commitAtEnd) {
                // Owned transactions always end here, on success or failure. A caller-supplied
                // database is left in whatever transaction state it had.
                writableDatabase.endTransaction()
            }
        }
        return true
    }

    /**
     * insert user level score to level_data table.
     * @param score {@link UserLevelScore}
     * @return {@code true} if successfully inserted or {@code false} otherwise.
     */
    fun insertLevelScore(database: SQLiteDatabase?, score: UserLevelScore): Boolean {

        // Same ownership rule as insertViewState: pass a database to batch this write into an
        // outer transaction, or pass null for a self-contained commit.
        var commitAtEnd = false
        var writableDatabase = database
        if(writableDatabase == null) {
            commitAtEnd = true //Means you are not using external session.
            writableDatabase = DatabaseHelper.getInstance()!!.writableDatabase
            writableDatabase.beginTransaction()
        }

        try {
            val contentValues = ContentValues()
            contentValues.put("level_id", score.levelId)
            // Booleans are stored as 1 or 0, and cursorToLevelScore reads them back by comparing
            // with 1, so both sides must keep that encoding.
            if (score.isUnlocked(1)) {
                contentValues.put("easy_unlocked", 1)
            } else {
                contentValues.put("easy_unlocked", 0)
            }
            if (score.isUnlocked(2)) {
                contentValues.put("medium_unlocked", 1)
            } else {
                contentValues.put("medium_unlocked", 0)
            }
            if (score.isUnlocked(3)) {
                contentValues.put("hard_unlocked", 1)
            } else {
                contentValues.put("hard_unlocked", 0)
            }
            contentValues.put("easy_win_count", score.getWinCount(1))
            contentValues.put("medium_win_count", score.getWinCount(2))
            contentValues.put("hard_win_count", score.getWinCount(3))
            contentValues.put("easy_draw_count", score.getDrawCount(1))
            contentValues.put("medium_draw_count", score.getDrawCount(2))
            contentValues.put("hard_draw_count", score.getDrawCount(3))
            contentValues.put("easy_lose_count", score.getLoseCount(1))
            contentValues.put("medium_lose_count", score.getLoseCount(2))
            contentValues.put("hard_lose_count", score.getLoseCount(3))
            contentValues.put("easy_rating", score.getRating(1))
            contentValues.put("medium_rating", score.getRating(2))
            contentValues.put("hard_rating", score.getRating(3))
            // CONFLICT_REPLACE deletes any existing row that breaks a uniqueness constraint of
            // level_data before inserting. Whether a second save for the same level overwrites a
            // row or adds one therefore depends on that table's key.
            writableDatabase.insertWithOnConflict(
                    "level_data",
                    null,
                    contentValues,
                    SQLiteDatabase.CONFLICT_REPLACE
            )
            if(commitAtEnd) {
                writableDatabase.setTransactionSuccessful()
            }
        } catch (ex: Exception) {

            CrashLogger.logException(SinglePlayerDao::class.java.simpleName, ex)

            return false
        } finally {
            //check the ownership.
            if(commitAtEnd) {
                writableDatabase.endTransaction()
            }
        }
        return true
    }
}
