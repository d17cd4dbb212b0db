/*
 * Decides whether to show a more-games, rate or remove-ads popup and builds the chosen one inside
 * a ViewGroup supplied by the caller. Each show method checks time gaps and eligibility against
 * timestamps and counters kept in PrefDao. It then clears the root, makes it visible, inflates its
 * layout and wires click handlers that log analytics and report back through the Callback. The
 * gates read keys that the popups' own handlers write, so a click in the rate dialog changes when
 * showRateNudge fires next. Feedback text leaves the UI through sendFeedback, which writes to
 * Firebase on a pooled thread.
 */
package com.selrivio.mancala.view.utils

import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.selrivio.mancala.R
import com.selrivio.mancala.database.dao.PrefDao
import com.selrivio.mancala.dao.SinglePlayerDao
import com.selrivio.mancala.dao.SubscriptionDao
import com.selrivio.mancala.helpers.AppHelper
import com.selrivio.mancala.helpers.CalendarUtils
import com.selrivio.mancala.helpers.ImageLoader
import com.selrivio.mancala.helpers.ThreadPools
import com.selrivio.mancala.model.Callback
import com.selrivio.mancala.model.FeedbackData
import com.selrivio.mancala.util.CrashLogger
import com.selrivio.mancala.util.FontUtils
import com.selrivio.mancala.analytics.Analytics
import com.selrivio.mancala.remoteconfig.RemoteConfigHelper
import com.selrivio.sdk.SelriVioSDK
import com.selrivio.sdk.utils.SDKUiUtils
import com.google.firebase.database.FirebaseDatabase
import java.util.Calendar

/**
 * Holds no fields. Every piece of gating state is read from and written to PrefDao keys, so the
 * methods can be called in any order and share only the root they are given.
 */
object PopupHelper {

    /**
     * Called only from the feedback submit handler in showRateDialog, after the text has been
     * checked as non-empty.
     */
    private fun sendFeedback(feedbackData: FeedbackData) {
        // Runs the database write and analytics on a pooled thread so the submit click returns at
        // once. The caller closes the popup before this finishes.
        ThreadPools.cachedThreadPool.execute {
            try {
                val database = FirebaseDatabase.getInstance()
                val feedbackRef = database.getReference("feedback_data")
                // push() creates a new unique child key under feedback_data. The record is then
                // written to that same key through child(feedbackKey), so each submission adds a
                // record and never overwrites an earlier one.
                val newFeedbackRef = feedbackRef.push()
                val feedbackKey = newFeedbackRef.key!!
                feedbackRef.child(feedbackKey).setValue(feedbackData)

                val bundle = Bundle()
                bundle.putString("feedback_key", feedbackKey)
                // The analytics event carries the generated key, so the event can be matched to
                // the stored record.
                Analytics.logEvent("AppRateFeedbackSubmitted", bundle)
            } catch (e: Exception) {
                // Any failure, including a null key, is logged and swallowed. The worker thread
                // does not crash, and the user sees no error because the popup is already closed.
                CrashLogger.logException(PopupHelper::class.java.simpleName, e)
            }
        }
    }

    /**
     * Returns true only when a promo was attached to root. Every false return leaves
     * MORE_GAMES_POPUP_SHOWN_TIME unchanged, so the next call tries again without waiting.
     */
    fun showMoreGamesPopup(context: Context, root: ViewGroup, listener: Callback): Boolean {
        val now = Calendar.getInstance()
        // Both gaps are in milliseconds. The first needs 720000 ms (12 minutes) since first open.
        // The second needs 288000 ms (4.8 minutes) since the last time this popup was shown.
        // Example: a popup shown at t=1000000 blocks every call until t is past 1288000.
        if (now.timeInMillis > PrefDao.getLong(context, "PREF_FIRST_APP_OPEN_TIME") + (12 * 60 * 1000) &&
            now.timeInMillis > PrefDao.getLong(context, "MORE_GAMES_POPUP_SHOWN_TIME") + 288000
        ) {
            val moreGames = RemoteConfigHelper.moreGames
            // A missing or empty map or order list from remote config means there is nothing to
            // promote.
            if (moreGames == null || moreGames.isEmpty()) return false
            val moreGamesOrder = RemoteConfigHelper.moreGamesOrder
            if (moreGamesOrder == null || moreGamesOrder.isEmpty()) return false
            val moreGamesCount = moreGamesOrder.size
            // Continue after the game that was handled last time
            var lastIndex = PrefDao.getInt(context, "MORE_GAMES_LAST_INDEX", -1) + 1
            // The saved index is the last entry examined, and scanning starts one past it.
            // Example: with 4 entries, a saved 3 gives 4 % 4 = 0, so the scan restarts at the
            // front. The default -1 also gives 0.
            lastIndex %= moreGamesCount

            // Each call scans only from lastIndex to the end of the order list. Entries before
            // lastIndex are reached on a later call, once the saved index wraps back to 0.
            for (i in lastIndex until moreGamesCount) {
                // An order key with no matching map entry is skipped without saving its index.
                val moreGamesHolder = moreGames[moreGamesOrder[i]] ?: continue
                // Three cases cover every entry found. A cached icon with the app not installed is
                // shown. An installed app is skipped. An uncached icon is skipped. Each case reads
                // packageName with !!, so a null package name throws here.
                if (ImageLoader.isCachedOnDisk(moreGamesHolder.url) &&
                    !AppHelper.isPackageInstalled(context, moreGamesHolder.packageName!!)
                ) {
                    root.removeAllViews()
                    root.visibility = View.VISIBLE
                    // Saving the index and time before the view is built means the next call moves
                    // past this game, even if the user never taps anything.
                    PrefDao.putInt(context, "MORE_GAMES_LAST_INDEX", i)

                    PrefDao.putLong(context, "MORE_GAMES_POPUP_SHOWN_TIME", Calendar.getInstance().timeInMillis)

                    val moreGamesView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                        .inflate(R.layout.more_games_view, root, false)

                    moreGamesView.findViewById<ImageView>(R.id.ivMoreGamesIcon).setImageBitmap(
                        ImageLoader.loadFromDisk(moreGamesHolder.url, false)
                    )

                    val titleTV = moreGamesView.findViewById<TextView>(R.id.tvMoreGamesTitle)
                    FontUtils.applyBoldFontToTextView(titleTV, context)
                    val titleV2 = moreGamesHolder.titleV2
                    // A null or empty titleV2 falls back to title. The description below uses the
                    // same rule with descV2 and desc.
                    if (titleV2 == null || titleV2.isEmpty()) {
                        moreGamesView.findViewById<TextView>(R.id.tvMoreGamesTitle).text = moreGamesHolder.title
                    } else {
                        titleTV.text = titleV2
                    }

                    val descV2 = moreGamesHolder.descV2
                    if (descV2 == null || descV2.isEmpty()) {
                        moreGamesView.findViewById<TextView>(R.id.tvMoreGamesDesc).text = moreGamesHolder.desc
                    } else {
                        moreGamesView.findViewById<TextView>(R.id.tvMoreGamesDesc).text = moreGamesHolder.descV2
                    }

                    val ctaTv = moreGamesView.findViewById<TextView>(R.id.tvMoreGamesCta)
                    FontUtils.applyBoldFontToTextView(ctaTv, context)
                    ctaTv.setText(moreGamesHolder.cta)

                    // The icon and the CTA text run the same handler: two analytics events,
                    // listener.call(0), then the store page for the promoted package.
                    moreGamesView.findViewById<ImageView>(R.id.ivMoreGamesIcon).setOnClickListener {
                        // The analytics label uses the text before the first dot of the package
                        // name. For example, "abc.def" gives "abc".
                        Analytics.logSelectContent(
                            "MoreGamePopUp",
                            "MoreGameCTAClicked",
                            "MGCTAClick_${moreGamesHolder.packageName!!.split(".").first()}"
                        )
                        Analytics.logCustomEvent(
                            "MGCTAClick_${moreGamesHolder.packageName!!.split(".").first()}",
                            "MoreGamePopUp",
                            "MoreGameCTAClicked",
                            "MGCTAClick_${moreGamesHolder.packageName!!.split(".").first()}"
                        )
                        listener.call(0)
                        AppHelper.openStorePage(context, moreGamesHolder.packageName)
                    }

                    ctaTv.setOnClickListener {
                        Analytics.logSelectContent(
                            "MoreGamePopUp",
                            "MoreGameCTAClicked",
                            "MGCTAClick_${moreGamesHolder.packageName!!.split(".").first()}"
                        )
                        Analytics.logCustomEvent(
                            "MGCTAClick_${moreGamesHolder.packageName!!.split(".").first()}",
                            "MoreGamePopUp",
                            "MoreGameCTAClicked",
                            "MGCTAClick_${moreGamesHolder.packageName!!.split(".").first()}"
                        )
                        listener.call(0)
                        AppHelper.openStorePage(context, moreGamesHolder.packageName)
                    }

                    // Closing only logs and calls listener.call(0). It opens no store page and
                    // writes nothing extra to PrefDao.
                    moreGamesView.findViewById<ImageView>(R.id.ivMoreGamesClose).setOnClickListener {
                        Analytics.logSelectContent(
                            "MoreGamePopUp",
                            "MoreGameCloseClicked",
                            "MGCloseClick_${moreGamesHolder.packageName!!.split(".").first()}"
                        )
                        Analytics.logCustomEvent(
                            "MGCloseClick_${moreGamesHolder.packageName!!.split(".").first()}",
                            "MoreGamePopUp",
                            "MoreGameCloseClicked",
                            "MGCloseClick_${moreGamesHolder.packageName!!.split(".").first()}"
                        )
                        listener.call(0)
                    }

                    val lp = root.layoutParams
                    // The root is made 60% of the screen width, multiplied before dividing to keep
                    // integer precision. Example: 1080 px gives 1080 * 6 / 10 = 648.
                    lp.width = SDKUiUtils.getScreenWidth(context) * 6 / 10
                    root.layoutParams = lp

                    root.removeAllViews()
                    root.addView(moreGamesView)

                    Analytics.logSelectContent(
                        "MoreGamePopUp",
                        "MoreGamePopupShown",
                        "MGPopupShow_${moreGamesHolder.packageName!!.split(".").first()}"
                    )
                    Analytics.logCustomEvent(
                        "MGPopupShow_${moreGamesHolder.packageName!!.split(".").first()}",
                        "MoreGamePopUp", "MoreGamePopupShown",
                        "MGPopupShow_${moreGamesHolder.packageName!!.split(".").first()}"
                    )
                    // Returning here ends the scan, so at most one promo is built per call.
                    return true
                } else if (AppHelper.isPackageInstalled(context, moreGamesHolder.packageName!!)) {
                    PrefDao.putInt(context, "MORE_GAMES_LAST_INDEX", i)
                    Analytics.logSelectContent(
                        "MoreGamePopUp",
                        "MoreGameAppExists",
                        "MGAppInstalled_${moreGamesHolder.packageName!!.split(".").first()}"
                    )
                    Analytics.logCustomEvent(
                        "MGAppInstalled_${moreGamesHolder.packageName!!.split(".").first()}",
                        "MoreGamePopUp",
                        "MoreGameAppExists",
                        "MGAppInstalled_${moreGamesHolder.packageName!!.split(".").first()}"
                    )
                } else if (!ImageLoader.isCachedOnDisk(moreGamesHolder.url)) {
                    // An entry whose icon is not yet on disk is passed over now. If its icon is
                    // cached and the app is not installed when the scan reaches it again, it can
                    // be shown.
                    PrefDao.putInt(context, "MORE_GAMES_LAST_INDEX", i)
                    Analytics.logSelectContent(
                        "MoreGamePopUp",
                        "MoreGameIconNotFound",
                        "MGAppIconMissing_${moreGamesHolder.packageName!!.split(".").first()}"
                    )
                    Analytics.logCustomEvent(
                        "MGAppIconMissing_${moreGamesHolder.packageName!!.split(".").first()}",
                        "MoreGamePopUp", "MoreGameIconNotFound",
                        "MGAppIconMissing_${moreGamesHolder.packageName!!.split(".").first()}"
                    )
                }
            }
        }
        // Reached when a time gap has not passed, the remote lists are empty, or the scan to the
        // end found nothing showable.
        return false
    }

    /**
     * Returns true only when the rate dialog was shown. Only in that case are the show time and
     * display count updated, so an ineligible user is checked again on the next call.
     */
    fun showRateNudge(context: Context, root: ViewGroup, listener: Callback): Boolean {
        // PREF_ALREADY_RATED is set by the already-rated button in showRateDialog. Once it is set,
        // this nudge never shows again.
        if (PrefDao.getBoolean(context, "PREF_ALREADY_RATED")) return false

        var showPopup = false
        val lastShowTimeMs = PrefDao.getLong(context, "PREF_RATE_POPUP_SHOW_TIME")
        // A stored time of 0 means the dialog was never shown, so it shows at once. A negative
        // stored value leaves showPopup false.
        if (lastShowTimeMs == 0L) showPopup = true
        else if (lastShowTimeMs > 0) {
            val lastShowTime = CalendarUtils.calendarOf(lastShowTimeMs)
            val now = Calendar.getInstance()
            val daysSinceLastPopup = CalendarUtils.daysBetween(lastShowTime, now)
            // The gap depends on what the user did last time. With neither feedback nor a rating,
            // more than 2 days is enough. Once either flag is set, more than 7 days is needed.
            // Example: 5 days since the last show gives true only if neither flag is set.
            showPopup = if (!PrefDao.getBoolean(context, "PREF_FEEDBACK_GIVEN") &&
                !PrefDao.getBoolean(context, "PREF_RATE_GIVEN")
            ) daysSinceLastPopup > 2 else daysSinceLastPopup > 7
        }
        if (!showPopup) return false

        // leaderBoardData may return null. That case is handled below as having no online score.
        val onlineScore = SelriVioSDK.getInstance().leaderboardClient(context).leaderBoardData(true)
        val win = SinglePlayerDao.totalWinCount
        var eligible = true
        // New players only see the nudge once they have enough wins or online points
        if (PrefDao.getInt(context, "PREF_USER_PLAY_DAYS_COUNT", 0) < 2) {
            // For users with fewer than 2 play days, both the win count and the online score must
            // exceed their thresholds' lower bound to fail. Example: with a win threshold of 5 and
            // an online threshold of 100, 5 wins and no online score is not eligible, while 6 wins
            // is. Users with 2 or more play days are always eligible.
            if (win <= RemoteConfigHelper.getInt("rate_popup_single_player_wins") &&
                (onlineScore == null || onlineScore.score <= RemoteConfigHelper.getInt("rate_popup_online_points"))
            ) {
                eligible = false
            }
        }
        if (eligible) {
            // Only this caller passes "default" as the popup id. The id becomes the suffix on
            // every analytics event inside the dialog.
            showRateDialog(context, root, "default", listener)
            val now = Calendar.getInstance()
            // The cooldown is stored here, not in showRateDialog, so opening the dialog directly
            // from elsewhere does not reset it.
            PrefDao.putLong(context, "PREF_RATE_POPUP_SHOW_TIME", now.timeInMillis)
            PrefDao.putInt(
                context,
                "PREF_RATE_POPUP_DISPLAY_COUNT",
                PrefDao.getInt(context, "PREF_RATE_POPUP_DISPLAY_COUNT", 0) + 1
            )
        }
        return eligible
    }

    /**
     * Shows the remove-ads offer at most once per more than 2 days. It never shows once a
     * remove_ads purchase is recorded or before 15 minutes have passed since first open.
     */
    fun showRemoveAdsPopup(context: Context, root: ViewGroup, listener: Callback): Boolean {
        if (SubscriptionDao.hasPurchaseRecord("remove_ads")) return false
        val now = Calendar.getInstance()
        // 15 * 60 * 1000 = 900000 ms past the first-open time.
        if (now.timeInMillis < PrefDao.getLong(context, "PREF_FIRST_APP_OPEN_TIME") + (15 * 60 * 1000))
            return false

        var showPopup = false
        val lastShowTimeMs = PrefDao.getLong(context, "PREF_REMOVE_ADS_POPUP_SHOW_TIME")
        // The same rule as the rate nudge applies: 0 shows at once, a negative value never shows,
        // and otherwise more than 2 days must have passed.
        if (lastShowTimeMs == 0L) showPopup = true
        else if (lastShowTimeMs > 0) {
            val lastShowTime = CalendarUtils.calendarOf(lastShowTimeMs)
            val daysSinceLastPopup = CalendarUtils.daysBetween(lastShowTime, Calendar.getInstance())
            showPopup = daysSinceLastPopup > 2
        }
        if (!showPopup) return false

        // A missing leaderboard entry counts as a score of 0.
        val onlineScore =
            SelriVioSDK.getInstance().leaderboardClient(context).leaderBoardData(true)?.score ?: 0L
        val win = SinglePlayerDao.totalWinCount
        val playDays = PrefDao.getInt(context, "PREF_USER_PLAY_DAYS_COUNT", 0)
        // Any one of three conditions is enough, and each uses an inclusive bound. Example: with a
        // win threshold of 5, exactly 5 wins qualifies here, although 5 wins does not pass the
        // rate nudge's check.
        val eligible = (win >= RemoteConfigHelper.getInt("rate_popup_single_player_wins")
                || onlineScore >= RemoteConfigHelper.getInt("rate_popup_online_points")
                || playDays >= 2)
        if (!eligible) return false

        root.removeAllViews()
        root.visibility = View.VISIBLE
        val removeAdsView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.remove_ads_popup, root, false)

        val ctaTvRemoveAds = removeAdsView.findViewById<View>(R.id.tv_cta) as TextView
        FontUtils.applyBoldFontToTextView(ctaTvRemoveAds, context)

        // The CTA is the only handler in this object that passes 1 to listener.call. Every other
        // handler passes 0.
        removeAdsView.findViewById<View>(R.id.tv_cta).setOnClickListener {
            Analytics.logSelectContent(
                "PopupRemoveAdsCTAClick", "PopupRemoveAdsCTAClick", "PopupRemoveAdsCTAClick"
            )
            listener.call(1)
        }
        removeAdsView.findViewById<View>(R.id.ivRemoveAdsClose).setOnClickListener {
            Analytics.logSelectContent(
                "PopupRemoveAdsDismissClick", "PopupRemoveAdsDismissClick", "PopupRemoveAdsDismissClick"
            )
            listener.call(0)
        }

        val lp = root.layoutParams
        // The root is sized to 90% of the screen height and 70% of its width. Example: a 1920 x
        // 1080 screen gives 1728 x 756.
        lp.height = SDKUiUtils.getScreenHeight(context) * 9 / 10
        lp.width = SDKUiUtils.getScreenWidth(context) * 7 / 10
        root.layoutParams = lp

        root.removeAllViews()
        root.addView(removeAdsView)

        Analytics.logSelectContent(
            "PopupRemoveAdsShown", "PopupRemoveAdsShown", "PopupRemoveAdsShown"
        )

        // The show time and display count are written only after the view is attached, so the
        // early false returns leave the cooldown untouched.
        val nowCal = Calendar.getInstance()
        PrefDao.putLong(context, "PREF_REMOVE_ADS_POPUP_SHOW_TIME", nowCal.timeInMillis)
        PrefDao.putInt(
            context,
            "PREF_REMOVE_ADS_POPUP_DISPLAY_COUNT",
            PrefDao.getInt(context, "PREF_REMOVE_ADS_POPUP_DISPLAY_COUNT", 0) + 1
        )
        return true
    }


    /**
     * Builds the two-panel rate and feedback dialog. The caller controls two things with popupId:
     * the suffix on every analytics event, and whether the already-rated label appears. This
     * method writes no cooldown keys itself.
     */
    fun showRateDialog(context: Context, root: ViewGroup, popupId: String, listener: Callback) {

        Analytics.logSelectContent(
            "AppRatePopupShown", "AppRatePopupShown", "AppRatePopupShown_$popupId"
        )
        Analytics.logCustomEvent(
            "AppRatePopupShown",
            "AppRatePopupShown",
            "AppRatePopupShown_$popupId",
            "AppRatePopupShown_$popupId"
        )

        // A signed-in SDK user's email is preferred for feedback. An empty string marks that no
        // user email is available.
        val emailId = SelriVioSDK.getInstance().user?.emailId ?: ""

        val rateView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.rate_popup, null)

        // The starting state shows the rate panel and hides the feedback panel. The card is set
        // INVISIBLE rather than GONE so it still gets laid out and has a real height when the
        // slide-in runs.
        rateView.findViewById<EditText>(R.id.etEmail).visibility = View.GONE
        rateView.findViewById<CardView>(R.id.cvRateCard).visibility = View.INVISIBLE
        rateView.findViewById<ConstraintLayout>(R.id.clRate).visibility = View.VISIBLE
        rateView.findViewById<ConstraintLayout>(R.id.clFeedback).visibility = View.INVISIBLE
        // Tapping rate opens this app's own store page and sets PREF_RATE_GIVEN. In showRateNudge
        // that flag stretches the next gap to more than 7 days.
        rateView.findViewById<TextView>(R.id.tvRate).setOnClickListener {
            AppHelper.openStorePage(context, context.packageName)
            listener.call(0)
            PrefDao.putBoolean(context, "PREF_RATE_GIVEN", true)
            Analytics.logSelectContent(
                "AppRateNudgeClick",
                "AppRateNudgeClick",
                "AppRateNudgeClick_$popupId"
            )
            Analytics.logCustomEvent(
                "AppRateNudgeClick",
                "AppRateNudgeClick",
                "AppRateNudgeClick_$popupId",
                "AppRateNudgeClick_$popupId"
            )
        }
        // Once the user has tapped rate, the second button becomes "already rated", unless the
        // dialog was opened with the id "btnRate". In that case it stays the feedback button.
        if (PrefDao.getBoolean(context, "PREF_RATE_GIVEN") && popupId != "btnRate") {
            rateView.findViewById<TextView>(R.id.tvFeedbackUs).text = context.resources.getString(R.string.rate_btn_no_already)
            rateView.findViewById<TextView>(R.id.tvFeedbackUs).setOnClickListener {
                listener.call(0)
                // This flag stops showRateNudge for good.
                PrefDao.putBoolean(context, "PREF_ALREADY_RATED", true)
                Analytics.logSelectContent(
                    "AppRateNudgeAlreadyRatedClick",
                    "AppRateNudgeAlreadyRatedClick",
                    "AppRateNudgeAlreadyRatedClick$popupId"
                )
                Analytics.logCustomEvent(
                    "AppRateNudgeAlreadyRatedClick",
                    "AppRateNudgeAlreadyRatedClick",
                    "AppRateNudgeAlreadyRatedClick_$popupId",
                    "AppRateNudgeAlreadyRatedClick_$popupId"
                )
            }
        } else {
            // Swaps the visible panels in place, so the user moves to the feedback form without a
            // new view being inflated.
            rateView.findViewById<TextView>(R.id.tvFeedbackUs).setOnClickListener {
                rateView.findViewById<ConstraintLayout>(R.id.clFeedback).visibility = View.VISIBLE
                rateView.findViewById<ConstraintLayout>(R.id.clRate).visibility = View.INVISIBLE
                Analytics.logSelectContent(
                    "AppRateNudgeFeedbackClick",
                    "AppRateNudgeFeedbackClick",
                    "AppRateNudgeFeedbackClick_$popupId"
                )
                Analytics.logCustomEvent(
                    "AppRateNudgeFeedbackClick",
                    "AppRateNudgeFeedbackClick",
                    "AppRateNudgeFeedbackClick_$popupId",
                    "AppRateNudgeFeedbackClick_$popupId"
                )
            }
        }
        rateView.findViewById<TextView>(R.id.tvSubmitFeedback).setOnClickListener {
            // An empty feedback field only shows a toast. The dialog stays open and nothing is
            // sent.
            if (rateView.findViewById<EditText>(R.id.etFeedback).text == null ||
                rateView.findViewById<EditText>(R.id.etFeedback).text.toString().isEmpty()
            ) {
                Toast.makeText(
                    context,
                    context.resources.getString(R.string.input_your_feedback),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // When no SDK email exists, the email field's text is used. That field is hidden
                // at setup, so this can be an empty string.
                var feedbackEmail = emailId
                if (emailId.isEmpty()) {
                    if (rateView.findViewById<EditText>(R.id.etEmail).text != null) {
                        feedbackEmail = rateView.findViewById<EditText>(R.id.etEmail).text.toString()
                    }
                }
                val feedbackData = FeedbackData(
                    feedbackEmail,
                    rateView.findViewById<EditText>(R.id.etFeedback).text.toString()
                )
                // The write is started in the background, and the dialog is closed at once without
                // waiting for it.
                sendFeedback(feedbackData)
                listener.call(0)
                Analytics.logSelectContent(
                    "AppRateNudgeFeedbackSubmitClick",
                    "AppRateNudgeFeedbackSubmitClick",
                    "AppRateNudgeFeedbackSubmitClick_$popupId"
                )
                Analytics.logCustomEvent(
                    "AppRateNudgeFeedbackSubmitClick",
                    "AppRateNudgeFeedbackSubmitClick",
                    "AppRateNudgeFeedbackSubmitClick_$popupId",
                    "AppRateNudgeFeedbackSubmitClick_$popupId"
                )
                // Setting PREF_FEEDBACK_GIVEN makes showRateNudge wait more than 7 days before
                // showing again.
                PrefDao.putBoolean(context, "PREF_FEEDBACK_GIVEN", true)
            }
        }
        // Both close icons, on the rate panel and the feedback panel, log the same close event and
        // write no preference.
        rateView.findViewById<ImageView>(R.id.ivRateClose).setOnClickListener {
            listener.call(0)
            Analytics.logSelectContent(
                "AppRateNudgeCloseClick",
                "AppRateNudgeCloseClick",
                "AppRateNudgeCloseClick_$popupId"
            )
            Analytics.logCustomEvent(
                "AppRateNudgeCloseClick",
                "AppRateNudgeCloseClick",
                "AppRateNudgeCloseClick_$popupId",
                "AppRateNudgeCloseClick_$popupId"
            )
        }
        rateView.findViewById<ImageView>(R.id.ivFeedbackClose).setOnClickListener {
            listener.call(0)
            Analytics.logSelectContent(
                "AppRateNudgeCloseClick",
                "AppRateNudgeCloseClick",
                "AppRateNudgeCloseClick_$popupId"
            )
            Analytics.logCustomEvent(
                "AppRateNudgeCloseClick",
                "AppRateNudgeCloseClick",
                "AppRateNudgeCloseClick_$popupId",
                "AppRateNudgeCloseClick_$popupId"
            )
        }
        // "Ask me later" writes no flag. The next show time depends only on the cooldown stored by
        // showRateNudge.
        rateView.findViewById<TextView>(R.id.tvAskMeLater).setOnClickListener {
            listener.call(0)
            Analytics.logSelectContent(
                "AppRateNudgeAskMeLaterClick",
                "AppRateNudgeAskMeLaterClick",
                "AppRateNudgeAskMeLaterClick_$popupId"
            )
            Analytics.logCustomEvent(
                "AppRateNudgeAskMeLaterClick",
                "AppRateNudgeAskMeLaterClick",
                "AppRateNudgeAskMeLaterClick_$popupId",
                "AppRateNudgeAskMeLaterClick_$popupId"
            )
        }

        // The dialog replaces anything already in root, the same single slot the other popups use.
        root.removeAllViews()
        root.visibility = View.VISIBLE
        root.addView(rateView)

        // Slide the rate card up from below once it has been laid out
        rateView.post {
            // Inside post the card has been measured, so its height is non-zero. Offsetting it by
            // that height places it fully below its resting position before it becomes visible.
            rateView.findViewById<CardView>(R.id.cvRateCard).translationY =
                rateView.findViewById<CardView>(R.id.cvRateCard).height.toFloat()
            rateView.findViewById<CardView>(R.id.cvRateCard).visibility = View.VISIBLE
            val animation: ObjectAnimator = ObjectAnimator.ofFloat(
                rateView.findViewById<CardView>(R.id.cvRateCard),
                "translationY",
                rateView.findViewById<CardView>(R.id.cvRateCard).height.toFloat(),
                0f
            )
            // The card slides from its own height back to 0 over 300 ms.
            animation.duration = 300
            animation.start()
        }
    }

}
