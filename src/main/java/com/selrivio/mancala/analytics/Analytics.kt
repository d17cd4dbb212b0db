/*
 * Sends app events to Firebase Analytics and stores boolean flags through PrefDao. Every Firebase
 * method creates the FirebaseAnalytics instance from the application instance on first use and
 * keeps it in one shared field. The four logging methods are synchronized on the object. Any
 * exception inside a Firebase method is passed to CrashLogger and not thrown to the caller.
 */
package com.selrivio.mancala.analytics

import android.content.Context
import android.os.Bundle
import com.selrivio.mancala.SelriVioApplication
import com.selrivio.mancala.database.dao.PrefDao
import com.selrivio.mancala.util.CrashLogger
import com.google.firebase.analytics.FirebaseAnalytics

object Analytics {

    /**
     * Flags live in PrefDao preferences, separate from Firebase.
     */
    fun readFlag(context: Context, key: String): Boolean {
        return PrefDao.getBoolean(context, key)
    }

    /**
     * This is null until the first Firebase call, then filled once and reused by every method
     * after it.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null

     @Synchronized
    fun logEvent(eventLabel: String, bundle: Bundle) {

        try {
            if (firebaseAnalytics == null) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(SelriVioApplication.instance)
            }
            firebaseAnalytics!!.logEvent(eventLabel, bundle)
        } catch (e: Exception) {
            CrashLogger.logException(Analytics::class.java.simpleName, e)
        }

    }


    @Synchronized
    fun logCustomEvent(
        event: String, eventCategory: String,
        eventAction: String, eventLable: String
    ) {

        try {
            if (firebaseAnalytics == null) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(SelriVioApplication.instance)
            }

            // Category, action and label go into fixed bundle keys while the caller picks the
            // event name. logSelectContent uses the same keys under the fixed name select_content.
            val bundle = Bundle()
            bundle.putString("Category", eventCategory)
            bundle.putString("Action", eventAction)
            bundle.putString("Label", eventLable)
            firebaseAnalytics!!.logEvent(event, bundle)
        } catch (e: Exception) {
            CrashLogger.logException(Analytics::class.java.simpleName, e)
        }

    }

    @Synchronized
    fun logSelectContent(eventCategory: String,
        eventAction: String, eventLable: String) {

        try {

            if (firebaseAnalytics == null) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(SelriVioApplication.instance)
            }

            val bundle = Bundle()
            bundle.putString("Category", eventCategory)
            bundle.putString("Action", eventAction)
            bundle.putString("Label", eventLable)
            firebaseAnalytics!!.logEvent("select_content", bundle)
        } catch (e: Exception) {
            CrashLogger.logException(Analytics::class.java.simpleName, e)
        }

    }

    @Synchronized
    fun logItemSelected(eventLable: String) {

        try {

            if (firebaseAnalytics == null) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(SelriVioApplication.instance)
            }

            // The same label is stored under both item_name and EVENT_LABEL. The event is logged
            // as select_content, the same name logSelectContent uses, so the two differ only in
            // bundle keys.
            val bundle = Bundle()
            bundle.putString("item_name", eventLable)
            bundle.putString("EVENT_LABEL", eventLable)
            firebaseAnalytics!!.logEvent("select_content", bundle)
        } catch (e: Exception) {
            CrashLogger.logException(Analytics::class.java.simpleName, e)
        }

    }

    /**
     * Writes through PrefDao, and readFlag with the same key reads the value back.
     */
    fun saveFlag(context: Context, key: String, value: Boolean) {
        PrefDao.putBoolean(context, key, value)
    }

    fun setUserEmail(emailId : String) {

        try {

            if (firebaseAnalytics == null) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(SelriVioApplication.instance)
            }

            // Sets the email as the user property email_id on the shared instance, not as an
            // event.
            firebaseAnalytics!!.setUserProperty("email_id", emailId)
        } catch (e: Exception) {
            CrashLogger.logException(Analytics::class.java.simpleName, e)
        }

    }
}
