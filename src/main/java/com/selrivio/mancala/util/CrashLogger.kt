/*
 * Records exceptions in Firebase Crashlytics. The tag argument is unused in both methods.
 */
package com.selrivio.mancala.util

import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashLogger {

    @JvmStatic
    fun logException(tag: String, e: Exception) {
        FirebaseCrashlytics.getInstance().recordException(e)
    }

    @JvmStatic
    fun log(tag: String, message: String) {
        // Messages are not written anywhere
    }
}
