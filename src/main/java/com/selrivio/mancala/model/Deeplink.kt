/*
 * Turns a notification's path and options into a TaskStackBuilder that opens the right screen.
 * Each constant pairs a numeric id with a path string and builds its own stack in intent.
 * parseDeeplink finds the constant whose string equals the path, and parseOptions converts a URI's
 * query into a Bundle of strings. valueOf looks a constant up by id through a map that is filled
 * when the companion loads. The bundle and the notification id are copied into the last intent of
 * the stack.
 */
package com.selrivio.mancala.model

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.app.TaskStackBuilder
import com.selrivio.mancala.view.activity.DashboardActivity
import com.selrivio.mancala.view.activity.OnlineDashboardActivity
import com.selrivio.sdk.utils.SDKUiUtils

enum class Deeplink(id: Int, desc : String) {
    INVITATION_INBOX(1, "onlineinvite") {
        override fun intent(context: Context, bundle: Bundle, notificationId: Int) : TaskStackBuilder {

            val stackBuilder = TaskStackBuilder.create(context)

            // The dashboard goes first in the stack, so leaving the online screen goes back to it.
            val dashboardIntent = Intent(context, DashboardActivity::class.java)
            dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            stackBuilder.addNextIntent(dashboardIntent)

            val deepLinkIntent = Intent(context, OnlineDashboardActivity::class.java)

            // Extras are copied before the fixed keys below, so a bundle entry named "deeplink" or
            // "notification_id" is overwritten by them.
            if (!bundle.isEmpty) {
                deepLinkIntent.putExtras(bundle)
            }

            deepLinkIntent.putExtra("deeplink", INVITATION_INBOX.id())
            deepLinkIntent.putExtra("notification_id", notificationId)
            stackBuilder.addNextIntent(deepLinkIntent)

            return stackBuilder
        }
    },
    /**
     * Unlike the other two constants, this one builds a stack with a single intent and no
     * "deeplink" extra.
     */
    DASHBOARD(2, "dashboard") {
        override fun intent(context: Context, bundle: Bundle, notificationId: Int) : TaskStackBuilder {

            val stackBuilder = TaskStackBuilder.create(context)

            val deepLinkIntent = Intent(context, DashboardActivity::class.java)
            deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            if (!bundle.isEmpty) {
                deepLinkIntent.putExtras(bundle)
            }

            deepLinkIntent.putExtra("notification_id", notificationId)
            stackBuilder.addNextIntent(deepLinkIntent)

            return stackBuilder
        }
    },
    SHARED_ROOM(3, "join") {

        override fun intent(context: Context, bundle: Bundle, notificationId: Int) : TaskStackBuilder {

            val stackBuilder = TaskStackBuilder.create(context)

            val dashboardIntent = Intent(context, DashboardActivity::class.java)
            dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            stackBuilder.addNextIntent(dashboardIntent)

            val deepLinkIntent = Intent(context, OnlineDashboardActivity::class.java)

            if (!bundle.isEmpty) {
                deepLinkIntent.putExtras(bundle)
            }

            deepLinkIntent.putExtra("deeplink", SHARED_ROOM.id())
            deepLinkIntent.putExtra("notification_id", notificationId)
            stackBuilder.addNextIntent(deepLinkIntent)

            return stackBuilder
        }
    };

    abstract fun intent(context: Context, bundle: Bundle, notificationId: Int) : TaskStackBuilder

    private val id: Int = id
    private val description: String = desc

    fun description(): String = description

    fun id(): Int = id

    companion object {

        private val deeplinks = HashMap<Int, Deeplink>()

        /**
         * Keys are the constructor ids; two constants with the same id would leave only the later
         * one in the map.
         */
        init {
            for (value in values()) {
                deeplinks[value.id] = value
            }
        }

        /**
         * Throws for an id that no constant has.
         */
        fun valueOf(type: Int) =  deeplinks[type]!!

        private fun getQueryParameters(url: Uri) : Map<String, String> {
            val params = HashMap<String, String>()
            // Works on the still-encoded query and decodes each part after splitting, so an
            // encoded "&" or "=" inside a key or value does not split it. For example,
            // "room=a%26b&room=c" gives room = "a&b", and the repeated key is ignored because the
            // first one wins.
            val query = url.encodedQuery

            if (!SDKUiUtils.isEmpty(query)) {
                val queries = query!!.split("&")

                queries.forEach {
                    val par = it.split("=")
                    val key = if (par.isNotEmpty()) Uri.decode(par[0]) else null
                    val value = if (par.size >= 2) Uri.decode(par[1]) else null
                    // A key with no "=", such as a bare flag, is kept with an empty value.
                    if (SDKUiUtils.isNotEmpty(key) && !params.containsKey(key)) {
                        params[key!!] = value ?: ""
                    }
                }
            }

            return params
        }

        fun parseDeeplink(context: Context, path: String, bundle: Bundle, notificationId: Int) : TaskStackBuilder? {

            // Matching is an exact, case-sensitive comparison; a path with no match returns null.
            values().forEach {
                if (path == it.description) {
                    return it.intent(context, bundle, notificationId)
                }
            }
            return null
        }

        fun parseOptions(uri: Uri?): Bundle {
            // A null uri leaves params null, so an empty Bundle is returned.
            val params = uri?.let { getQueryParameters(it) }
            val options = Bundle()
            params?.keys?.forEach {
                options.putString(it, params[it])
            }
            return options
        }
    }
}
