/*
 * Gathers app-wide helpers: restarting the app after wiping its cache and preferences, checking
 * the network operator prefix, checking whether a package has a launch intent, computing the
 * points awarded for an online game, and opening a store page. The restart hops from the cached
 * pool to the main thread through ThreadPools. The point calculation reads its bounds from
 * RemoteConfigHelper on every call.
 */
package com.selrivio.mancala.helpers

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.selrivio.mancala.SelriVioApplication
import com.selrivio.mancala.database.dao.PrefDao
import com.selrivio.mancala.model.game.GameResult
import com.selrivio.mancala.util.CrashLogger
import com.selrivio.mancala.cache.CacheCleaner
import com.selrivio.mancala.remoteconfig.RemoteConfigHelper

object AppHelper {

    fun restartApp(context: Context) {
        // Cache and preference clearing runs off the main thread. Any exception is logged, and the
        // restart still goes ahead.
        ThreadPools.cachedThreadPool.execute {
            try {
                CacheCleaner.clearCache(context)
                PrefDao.clearAll()
            } catch (e: Exception) {
                CrashLogger.logException(AppHelper::class.java.simpleName, e)
            }

            // The activity start and the process exit are posted to the main thread only after
            // clearing has finished, so the new task starts from emptied storage.
            ThreadPools.mainThreadExecutor.execute {
                val launchIntent = context.packageManager
                    .getLaunchIntentForPackage(context.packageName)

                // makeRestartActivityTask starts the app's own launch activity as the root of a
                // new, cleared task. exit(0) then ends the current process.
                val intent = Intent.makeRestartActivityTask(launchIntent!!.component)
                context.startActivity(intent)
                Runtime.getRuntime().exit(0)
            }
        }
    }

    val isIndianOperator: Boolean
        get() {
            val operator: String? = (SelriVioApplication.instance
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.networkOperator

            // A null or empty operator string yields false. Otherwise only its first three
            // characters are compared against the two prefixes.
            return if (!TextUtils.isEmpty(operator)) {
                (operator!!.substring(0, 3) == "404" || operator.substring(0, 3) == "405")
            } else {
                false
            }
        }

    /**
     * A package counts as installed only when it exposes a launch intent.
     */
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return context.packageManager.getLaunchIntentForPackage(packageName) != null
    }

    /**
     * A draw yields half the minimum with integer division, so 100 gives 50. A win or loss yields
     * the minimum when opponentPoints is zero or less, or when the percentage is zero or less.
     * Otherwise the opponent's share is rounded up to a hundred and clamped. For example, with min
     * 100, max 1000 and 10 percent of 4321, the share is 432, and (432+99)/100*100 = 500, which
     * lies in range and is kept. Win and loss are treated the same.
     */
    fun calculateOnlinePoints(gameResult: GameResult, opponentPoints: Long): Int {
        val onlineModeMinPoints: Int = RemoteConfigHelper.getInt("online_mode_min_points")
        var onlinePoints = onlineModeMinPoints

        if (gameResult == GameResult.DRAW) {
            onlinePoints /= 2
        } else if (opponentPoints > 0) {
            val onlineModeMaxPoints: Int = RemoteConfigHelper.getInt("online_mode_max_points")
            val onlineModePercentageOpponent: Double = RemoteConfigHelper.getDouble("online_mode_percentage_opponent")

            if (onlineModePercentageOpponent > 0) {
                // Share of the opponent's points, rounded up to the next multiple of 100
                val nearestTo100 = (((opponentPoints * onlineModePercentageOpponent) / 100).toInt() + 99) / 100 * 100

                onlinePoints = if (nearestTo100 > onlineModeMaxPoints) {
                    onlineModeMaxPoints
                } else if (nearestTo100 >= onlineModeMinPoints) {
                    nearestTo100
                } else {
                    onlineModeMinPoints
                }
            }
        }

        return onlinePoints
    }

    fun openStorePage(context: Context, packageName: String?) {
        try {
            // The first attempt targets the Play Store app. If that throws, the same URL is opened
            // by any app that handles ACTION_VIEW.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source%3Dfourinarow%26utm_medium%3Dpopup%26utm_campaign%3Dmoregames"))
            intent.setPackage("com.android.vending")
            context.startActivity(intent)
        } catch (ex: Exception) {
            try {
                CrashLogger.logException(AppHelper::class.java.simpleName, ex)
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source%3Dfourinarow%26utm_medium%3Dpopup%26utm_campaign%3Dmoregames")))
            } catch (e: Exception) {
                CrashLogger.logException(AppHelper::class.java.simpleName, e)
            }
        }
    }
}
