package com.selrivio.mancala.remoteconfig

import com.selrivio.mancala.helpers.ImageLoader
import com.selrivio.mancala.helpers.ThreadPools
import com.selrivio.mancala.model.MoreGameHolder
import com.selrivio.mancala.util.CrashLogger
import com.selrivio.sdk.SelriVioSDK
import com.selrivio.sdk.firebase.remotecofnig.SDKRemoteConfigHelper
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object RemoteConfigHelper {
    /**
     * Fetched lazily on first read; once set, later reads reuse the same instance.
     */
    private var firebaseRemoteConfig: FirebaseRemoteConfig? = null
        get() {
            if (field == null) field = FirebaseRemoteConfig.getInstance()
            return field
        }

    /**
     * Gson needs these TypeToken subclasses to keep the generic types at runtime. JSON object keys
     * arrive as strings and are converted to Int keys.
     */
    class MoreGamesMapType : TypeToken<Map<Int?, MoreGameHolder?>?>()
    class MoreGamesOrderType : TypeToken<List<Int?>?>()

    fun prefetchMoreGameImages() {
        /**
         * Runs on a pool thread so disk checks and downloads stay off the caller's thread.
         */
        ThreadPools.cachedThreadPool.execute(MoreGamesPrefetcher)
    }

    fun setupRemoteConfig() {
        // 8 * 3600 = 28800 seconds. A fetch inside that window is answered from the cached values.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(8 * 3600L) // 8 Hours minimum fetch interval
            .build()

        firebaseRemoteConfig?.run {
            setConfigSettingsAsync(configSettings)
            // Local defaults are merged with the SDK's keys, so a key that has not been fetched
            // yet still reads a default.
            setDefaultsAsync(SDKRemoteConfigHelper.appendRemoteConfigValues(RemoteConfigDefaults.getDefaults()))
            fetchAndActivate().addOnCompleteListener(RemoteConfigFetchListener)
        }
    }

    object RemoteConfigFetchListener : OnCompleteListener<Boolean?> {
        override fun onComplete(task: Task<Boolean?>) {
            // A failed fetch leaves the earlier activated or default values in place and skips
            // both the prefetch and the alarm reschedule.
            if (task.isSuccessful) {
                prefetchMoreGameImages()
                // Fetch completed successfully, reschedule SDK alarms
                SelriVioSDK.getInstance().rescheduleAlarms()
            }
        }
    }

    /**
     * Downloads the images of the more-games entries that are not yet cached on disk.
     */
    object MoreGamesPrefetcher : Runnable {
        override fun run() {
            try {
                val moreGames = moreGames
                if (null != moreGames && moreGames.isNotEmpty()) {
                    for (game in moreGames.values) {
                        // Entries without a url are skipped, and cached images are not fetched
                        // again, so repeated runs download only new ones.
                        game.url?.let {
                            if (!ImageLoader.isCachedOnDisk(it)) {
                                ImageLoader.downloadBitmap(it)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure ends the loop early. It is logged here because nothing on the pool
                // thread would catch it.
                CrashLogger.logException(RemoteConfigHelper::class.java.simpleName, e)
            }
        }
    }

    /**
     * This function is the Getter for Variable `double` at [varName]. It returns the remote config
     * value if remote config is available and the value is positive, otherwise the default
     * integer from [RemoteConfigDefaults] as a `double`.
     *
     * @param varName variable you wants
     * @return double
     */
    fun getDouble(varName: String): Double {
        return if (remoteConfig == null) {
            RemoteConfigDefaults.getInt(varName).toDouble()
        } else {
            val value = remoteConfig!!.getValue(varName).asDouble()
            // Zero or negative remote values fall back to the local default. That default is read
            // through getInt, so the key must hold an Int there.
            if (value > 0) {
                value
            } else RemoteConfigDefaults.getInt(varName).toDouble()
        }
    }

    /**
     * This function is the Getter for Variable of `integer` at [varName]. It returns the remote
     * config value if remote config is available and the value is positive, otherwise the
     * default integer from [RemoteConfigDefaults].
     *
     * @param varName variable you wants
     * @return int
     */
    fun getInt(varName: String): Int {
        return if (remoteConfig == null) {
            RemoteConfigDefaults.getInt(varName)
        } else {
            // Values outside Int range wrap: 4294967296 becomes 0 and then falls back to the
            // default.
            val value = remoteConfig!!.getValue(varName).asLong().toInt()
            if (value > 0) {
                value
            } else RemoteConfigDefaults.getInt(varName)
        }
    }

    val moreGames: Map<Int, MoreGameHolder>?
        get() {
            try {
                // The empty default means nothing has been supplied, so null is returned without
                // parsing. Malformed JSON is logged and also yields null.
                val moreGames = remoteConfig!!.getValue("more_games").asString()
                if (moreGames.isNotEmpty()) {
                    return Gson().fromJson(moreGames, MoreGamesMapType().type)
                }
            } catch (e: Exception) {
                CrashLogger.logException(RemoteConfigHelper::class.java.simpleName, e)
            }
            return null
        }

    val moreGamesOrder: List<Int?>?
        get() {
            try {
                val order = remoteConfig!!.getValue("more_games_order").asString()
                if (order.isNotEmpty()) {
                    return Gson().fromJson(order, MoreGamesOrderType().type)
                }
            } catch (e: Exception) {
                CrashLogger.logException(RemoteConfigHelper::class.java.simpleName, e)
            }
            return null
        }

    private val remoteConfig: FirebaseRemoteConfig?
        get() {
            return firebaseRemoteConfig
        }
}
