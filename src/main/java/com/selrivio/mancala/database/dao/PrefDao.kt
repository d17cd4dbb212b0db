/*
 * Wraps one private SharedPreferences file, pref_table, with typed getters and setters that never
 * throw: any exception is passed to CrashLogger with this object's name, getters then return their
 * fallback and setters drop the write. Reads and writes for a key must use the same type, since
 * SharedPreferences throws ClassCastException on a type mismatch.
 */
package com.selrivio.mancala.database.dao

import android.content.Context
import com.selrivio.mancala.SelriVioApplication
import com.selrivio.mancala.util.CrashLogger

object PrefDao {

    /**
     * Uses the application instance rather than a caller context, so that instance must be set
     * before this is called.
     */
    fun clearAll() {
        try {
            val sharedPreferences =
                SelriVioApplication.instance
                    .getSharedPreferences(
                        "pref_table",
                        Context.MODE_PRIVATE
                    )
            val editor = sharedPreferences.edit()
            // commit writes synchronously, so the file is already empty when this returns, unlike
            // the setters below, which use apply.
            editor.clear().commit()
        } catch (e: Exception) {
            CrashLogger.logException(
                PrefDao::class.java.simpleName,
                e
            )
        }
    }

    /**
     * Returns false both for a missing key and when the read fails.
     */
    fun getBoolean(context: Context, key: String): Boolean {
        try {
            val sharedPreferences = context.getSharedPreferences("pref_table", Context.MODE_PRIVATE)
            return sharedPreferences.getBoolean(key, false)
        } catch (e: Exception) {
            CrashLogger.logException(
                PrefDao::class.java.simpleName,
                e
            )
        }
        return false
    }

    /**
     * Same as getBoolean but the caller picks the fallback for both a missing key and a failure.
     */
    fun getBooleanOrDefault(context: Context, key: String, value: Boolean): Boolean {
        try {
            val sharedPreferences = context.getSharedPreferences("pref_table", Context.MODE_PRIVATE)
            return sharedPreferences.getBoolean(key, value)
        } catch (e: Exception) {
            CrashLogger.logException(
                PrefDao::class.java.simpleName,
                e
            )
        }
        return value
    }

    /**
     * Example: if key holds a Long, getInt throws ClassCastException, which is logged, and
     * defaultValue comes back.
     */
    fun getInt(context: Context, key: String, defaultValue: Int): Int {
        try {
            val sharedPreferences = context.getSharedPreferences("pref_table", Context.MODE_PRIVATE)
            return sharedPreferences.getInt(key, defaultValue)
        } catch (e: Exception) {
            CrashLogger.logException(
                PrefDao::class.java.simpleName,
                e
            )
        }
        return defaultValue
    }

    /**
     * Returns 0 for a missing key or a failed read, so a stored 0 cannot be told apart from no
     * value.
     */
    fun getLong(context: Context, key: String): Long {
        try {
            val sharedPreferences = context.getSharedPreferences("pref_table", Context.MODE_PRIVATE)
            return sharedPreferences.getLong(key, 0)
        } catch (e: Exception) {
            CrashLogger.logException(
                PrefDao::class.java.simpleName,
                e
            )
        }
        return 0
    }

    fun putBoolean(context: Context, key: String, value: Boolean) {
        try {
            val sharedPreferences = context.getSharedPreferences("pref_table", Context.MODE_PRIVATE)

            val editor = sharedPreferences.edit()
            editor.putBoolean(key, value)
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a following get sees the new value.
            editor.apply()
        } catch (e: Exception) {
            CrashLogger.logException(
                PrefDao::class.java.simpleName,
                e
            )
        }
    }

    fun putInt(context: Context, key: String, value: Int) {
        try {
            val sharedPreferences = context.getSharedPreferences("pref_table", Context.MODE_PRIVATE)

            val editor = sharedPreferences.edit()
            editor.putInt(key, value)
            editor.apply()
        } catch (e: Exception) {
            CrashLogger.logException(
                PrefDao::class.java.simpleName,
                e
            )
        }
    }

    fun putLong(context: Context, key: String, value: Long) {
        try {
            val sharedPreferences = context.getSharedPreferences("pref_table", Context.MODE_PRIVATE)

            val editor = sharedPreferences.edit()
            editor.putLong(key, value)
            editor.apply()
        } catch (e: Exception) {
            CrashLogger.logException(
                PrefDao::class.java.simpleName,
                e
            )
        }
    }
}
