/*
 * Keeps at most one subscription row per SKU in a table whose schema is createTableSql, and
 * answers lookups by SKU. insertSubscription writes a Subscription with booleans mapped to 1/0,
 * using the same transaction ownership as SinglePlayerDao's inserts, and getSubscription reverses
 * that mapping. isSubscriptionActive and hasPurchaseRecord only test whether a matching row
 * exists, under different filters on purchase state and acknowledgment. Every read closes its
 * cursor in finally and turns an exception into a logged null or false.
 */
package com.selrivio.mancala.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.selrivio.mancala.database.DatabaseHelper
import com.selrivio.mancala.model.Subscription
import com.selrivio.mancala.util.CrashLogger

object SubscriptionDao {

    private const val tableName = "subscription"

    //subscription table columns.
    private const val autoIdColumn = "subscription_auto_id"
    /**
     * These names are shared by createTableSql, the insert and every query, so a rename must hold
     * for all of them at once.
     */
    private const val skuIdColumn = "sku_id"
    private const val orderIdColumn = "order_id"
    private const val purchaseTokenColumn = "purchase_token"
    private const val purchaseTimeColumn = "sku_purchase_time"
    private const val purchaseStateColumn = "sku_purchase_state"
    private const val acknowledgedColumn = "sku_is_acknowledged"
    private const val autoRenewingColumn = "sku_is_auto_renewing"



    /**
     * UNIQUE(sku_id) ON CONFLICT REPLACE keeps one row per SKU. Inserting an existing SKU deletes
     * the old row and inserts the new one, which gets a fresh subscription_auto_id because
     * AUTOINCREMENT never reuses ids.
     */
    val createTableSql: String =
        "CREATE TABLE " + tableName + "("+
                autoIdColumn + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                skuIdColumn + " TEXT, "+
                orderIdColumn + " TEXT, "+
                purchaseTokenColumn + " TEXT, "+
                purchaseTimeColumn + " BIGINT, "+
                autoRenewingColumn + " INTEGER, "+
                purchaseStateColumn + " INTEGER, "+
                acknowledgedColumn + " INTEGER, "+
                "UNIQUE (" + skuIdColumn + ") ON CONFLICT REPLACE);"

    fun getSubscription(skuId: String): Subscription? {
        val db = DatabaseHelper.getInstance()!!
        val writableDatabase = db.writableDatabase
        // The SKU is bound as a ? argument, so its text is passed as a value and not parsed as
        // SQL.
        val query = "select * from $tableName where $skuIdColumn = ?"
        var subscription: Subscription? = null
        val cursor: Cursor? = writableDatabase.rawQuery(query, arrayOf(skuId))
        try {
            if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {

                // skuId comes from the argument rather than the row; the unique constraint means
                // at most one row can match.
                val orderId = cursor.getString(cursor.getColumnIndex(orderIdColumn))
                val purchaseToken = cursor.getString(cursor.getColumnIndex(purchaseTokenColumn))
                val purchaseTime = cursor.getLong(cursor.getColumnIndex(purchaseTimeColumn))
                val purchaseState = cursor.getInt(cursor.getColumnIndex(purchaseStateColumn))
                // 1 means true, mirroring the 1/0 written by insertSubscription.
                val isAcknowledged = cursor.getInt(cursor.getColumnIndex(acknowledgedColumn)) == 1
                val isAutoRenewing = cursor.getInt(cursor.getColumnIndex(autoRenewingColumn)) == 1

                subscription = Subscription(skuId, orderId, purchaseToken, purchaseTime, purchaseState, isAcknowledged, isAutoRenewing)
            }
        } catch (ex: Exception) {
            CrashLogger.logException(SubscriptionDao::class.java.simpleName, ex)
        } finally {
            cursor?.close()
        }
        // null means either no row for this SKU or a read failure; the caller cannot tell the two
        // apart.
        return subscription
    }

    /**
     * insert subscription to database.
     * @return {@code true} if successfully inserted or {@code false} otherwise.
     */
    fun insertSubscription(database: SQLiteDatabase?, subscription: Subscription): Boolean {

        // commitAtEnd is true only when this call opened its own transaction. With a
        // caller-supplied database, the write joins that transaction and the caller commits or
        // rolls it back.
        var commitAtEnd = false
        var writableDatabase = database
        if(writableDatabase == null) {
            commitAtEnd = true //Means you are not using external session.
            writableDatabase = DatabaseHelper.getInstance()!!.writableDatabase
            writableDatabase.beginTransaction()
        }
        try {
            val contentValues = ContentValues()
            contentValues.put(skuIdColumn, subscription.skuId)
            contentValues.put(orderIdColumn, subscription.orderId)
            contentValues.put(purchaseTokenColumn, subscription.purchaseToken)
            contentValues.put(purchaseTimeColumn, subscription.purchaseTime)
            contentValues.put(autoRenewingColumn, if(subscription.autoRenewing) 1 else 0)
            contentValues.put(purchaseStateColumn, subscription.purchaseState)
            contentValues.put(acknowledgedColumn, if(subscription.isAcknowledged) 1 else 0)
            // The explicit CONFLICT_REPLACE overrides the table's own ON CONFLICT clause; both
            // replace the row with the same sku_id.
            writableDatabase.insertWithOnConflict(
                    tableName,
                    null,
                    contentValues,
                    SQLiteDatabase.CONFLICT_REPLACE
            )
            if(commitAtEnd) {
                writableDatabase.setTransactionSuccessful()
            }
        } catch (ex: Exception) {
            CrashLogger.logException(SubscriptionDao::class.java.simpleName, ex)
            // The finally block runs before this return and ends an owned transaction without
            // setTransactionSuccessful, which rolls the insert back.
            return false
        } finally {
            //check the ownership.
            if(commitAtEnd) {
                writableDatabase.endTransaction()
            }
        }
        return true
    }

    /**
     * Because sku_id is unique, the count is 0 or 1. For example, a row with state 1 and
     * acknowledged 1 gives true, while state 1 with acknowledged 0 gives false.
     */
    fun isSubscriptionActive(skuId: String): Boolean {
        val db = DatabaseHelper.getInstance()!!
        val writableDatabase = db.writableDatabase
        // only records in purchase state 1 that are acknowledged
        val query = "select $autoIdColumn from $tableName " +
                "where $skuIdColumn = ? " +
                "and $purchaseStateColumn = 1 " +
                "and $acknowledgedColumn = 1"
        val cursor: Cursor? = writableDatabase.rawQuery(query, arrayOf(skuId))
        try {
            if (cursor != null) {
                return cursor.count > 0
            }
        } catch (ex: Exception) {
            CrashLogger.logException(SubscriptionDao::class.java.simpleName, ex)
        } finally {
            cursor?.close()
        }
        // This is reached when the cursor is null or counting it threw.
        return false
    }

    /**
     * Accepts state 1 or 2 and ignores acknowledgment, so it is true for every row
     * isSubscriptionActive accepts and more. For example, state 2 with acknowledged 0 gives true
     * here but false there.
     */
    fun hasPurchaseRecord(skuId: String): Boolean {
        val db = DatabaseHelper.getInstance()!!
        val writableDatabase = db.writableDatabase
        // records in purchase state 1 or 2
        val query = "select $autoIdColumn from $tableName " +
                "where $skuIdColumn = ? " +
                "and $purchaseStateColumn in (1,2)"
        val cursor: Cursor? = writableDatabase.rawQuery(query, arrayOf(skuId))
        try {
            if (cursor != null) {
                return cursor.count > 0
            }
        } catch (ex: Exception) {
            CrashLogger.logException(SubscriptionDao::class.java.simpleName, ex)
        } finally {
            cursor?.close()
        }
        return false
    }
}
