/*
 * Builds the online menu. Six entries each open an SDK screen with startActivityForResult under an
 * SDKConstants request code, and onActivityResult routes the replies. Select-opponent, quick-match
 * and invitation-inbox results that come back OK with a match_room_id extra are passed, with all
 * their extras, into OnlineGamePlayActivity, whose play-again result goes back to the SDK. The
 * deeplink and rid intent extras can open the invitation inbox or a shared room straight from
 * onCreate. A banner AdView is loaded in onCreate and paused, resumed and destroyed with the
 * activity, and onResume redraws the signed-in user block from the SDK's current user.
 */
package com.selrivio.mancala.view.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.selrivio.mancala.R
import com.selrivio.mancala.helpers.ImageLoader
import com.selrivio.mancala.util.FontUtils
import com.selrivio.mancala.ads.AdLoader
import com.selrivio.mancala.analytics.Analytics
import com.selrivio.sdk.SelriVioSDK
import com.selrivio.sdk.entity.User
import com.selrivio.sdk.utils.SDKConstants
import com.selrivio.sdk.utils.SDKUiUtils
import com.google.android.gms.ads.AdView

class OnlineDashboardActivity : BaseActivity() {
    /**
     * Sets up the listeners, the bold fonts and the banner, and handles a deep link last, so the
     * early returns in the deep-link branches skip nothing else in setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_dashboard)
        Analytics.logItemSelected("OnlineDashboardActivity")

        // Play with friends: like most entries, it checks connectivity first. When offline it
        // shows a long toast and opens no SDK screen and logs nothing.
        findViewById<LinearLayout>(R.id.llPlayWithFriends).setOnClickListener {
            if (!ImageLoader.isNetworkAvailable(this@OnlineDashboardActivity)) {
                Toast.makeText(this@OnlineDashboardActivity, resources.getString(R.string.no_internet_message), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // REQUEST_CODE_SELECT_OPPONENT is one of the three request codes whose OK result can
            // start an online game.
            startActivityForResult(
                SelriVioSDK.getInstance().multiplayerClient(this@OnlineDashboardActivity).selectOpponentsIntent,
                SDKConstants.REQUEST_CODE_SELECT_OPPONENT
            )

            // Each entry logs its click twice, as a select-content event and as a custom event,
            // with the same label in every field.
            Analytics.logSelectContent("PlayWithFriendsClick", "PlayWithFriendsClick", "PlayWithFriendsClick")
            Analytics.logCustomEvent(
                "PlayWithFriendsClick",
                "PlayWithFriendsClick",
                "PlayWithFriendsClick",
                "PlayWithFriendsClick"
            )

            // FIRSTTIME_ONLINEPLAYER_QUICK_CLICKED is one flag shared by all six entries. Only the
            // first entry a user ever taps logs FirstOnlineGameAction, tagged with that entry. The
            // flag is saved after logging, so every later tap on any entry skips this block.
            if (!Analytics.readFlag(this@OnlineDashboardActivity, "FIRSTTIME_ONLINEPLAYER_QUICK_CLICKED")) {
                Analytics.logCustomEvent("FirstOnlineGameAction", "FirstOnlineGameAction", "FirstOnlineGameAction_Friends", "Friends")
                Analytics.logSelectContent("FirstOnlineGameAction_Friends", "FirstOnlineGameAction_Friends", "FirstOnlineGameAction_Friends")
                Analytics.saveFlag(this@OnlineDashboardActivity, "FIRSTTIME_ONLINEPLAYER_QUICK_CLICKED", true)
            }
        }

        // Check invitations opens the SDK inbox. An invitation accepted there comes back under
        // REQUEST_CODE_INVITATION_INBOX and can start a game.
        findViewById<LinearLayout>(R.id.llCheckInvitations).setOnClickListener {
            if (!ImageLoader.isNetworkAvailable(this@OnlineDashboardActivity)) {
                Toast.makeText(this@OnlineDashboardActivity, resources.getString(R.string.no_internet_message), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // REQUEST_CODE_INVITATION_INBOX is shared with both deep links, so an invitation
            // accepted from any of them takes the same path into a game.
            startActivityForResult(
                SelriVioSDK.getInstance().multiplayerClient(this@OnlineDashboardActivity).invitationInboxIntent,
                SDKConstants.REQUEST_CODE_INVITATION_INBOX
            )

            Analytics.logSelectContent("CheckInvitationClick", "CheckInvitationClick", "CheckInvitationClick")
            Analytics.logCustomEvent(
                "CheckInvitationClick",
                "CheckInvitationClick",
                "CheckInvitationClick",
                "CheckInvitationClick"
            )

            if (!Analytics.readFlag(this@OnlineDashboardActivity, "FIRSTTIME_ONLINEPLAYER_QUICK_CLICKED")) {
                Analytics.logCustomEvent("FirstOnlineGameAction", "FirstOnlineGameAction", "FirstOnlineGameAction_Invite", "Invite")
                Analytics.logSelectContent("FirstOnlineGameAction_Invite", "FirstOnlineGameAction_Invite", "FirstOnlineGameAction_Invite")
                Analytics.saveFlag(this@OnlineDashboardActivity, "FIRSTTIME_ONLINEPLAYER_QUICK_CLICKED", true)
            }
        }

        // The leaderboard entry is the only one without the connectivity check, so its SDK screen
        // opens even when offline. REQUEST_CODE_LEADERBOARD has no branch in onActivityResult.
        findViewById<LinearLayout>(R.id.llLeaderboard).setOnClickListener {
            startActivityForResult(
                SelriVioSDK.getInstance().leaderboardClient(this@OnlineDashboardActivity).leaderBoardIntent,
                SDKConstants.REQUEST_CODE_LEADERBOARD
            )

            Analytics.logSelectContent("LeaderboardClick", "LeaderboardClick", "LeaderboardClick")
            Analytics.logCustomEvent(
                "LeaderboardClick",
                "LeaderboardClick",
                "LeaderboardClick",
                "LeaderboardClick"
            )

            if (!Analytics.readFlag(this@OnlineDashboardActivity, "FIRSTTIME_ONLINEPLAYER_QUICK_CLICKED")) {
                Analytics.logCustomEvent("FirstOnlineGameAction", "FirstOnlineGameAction", "FirstOnlineGameAction_Leader", "Leader")
                Analytics.logSelectContent("FirstOnlineGameAction_Leader", "FirstOnlineGameAction_Leader", "FirstOnlineGameAction_Leader")
                Analytics.saveFlag(this@OnlineDashboardActivity, "FIRSTTIME_ONLINEPLAYER_QUICK_CLICKED", true)
            }
        }

        // Quick game asks the SDK for a quick-match room, and its OK result goes through the same
        // room handling as the friend and inbox screens.
        findViewById<LinearLayout>(R.id.llQuickGame).setOnClickListener {
            if (!ImageLoader.isNetworkAvailable(this@OnlineDashboardActivity)) {
                Toast.makeText(this@OnlineDashboardActivity, resources.getString(R.string.no_internet_message), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // REQUEST_CODE_QUICK_MATCH comes back through the same room-to-game handling as
            // REQUEST_CODE_SELECT_OPPONENT and REQUEST_CODE_INVITATION_INBOX.
            startActivityForResult(
                SelriVioSDK.getInstance().multiplayerClient(this@OnlineDashboardActivity).quickMatchRoomIntent,
                SDKConstants.REQUEST_CODE_QUICK_MATCH
            )

            Analytics.logSelectContent("QuickGameClick", "QuickGameClick", "QuickGameClick")
            Analytics.logCustomEvent(
                "QuickGameClick",
                "QuickGameClick",
                "QuickGameClick",
                "QuickGameClick"
            )

            if (!Analytics.readFlag(this@OnlineDashboardActivity, "FIRSTTIME_ONLINEPLAYER_QUICK_CLICKED")) {
                // The quick-game labels use FirstOnlineAction_Quick instead of the
                // FirstOnlineGameAction_ prefix used by the other entries, so analytics queries
                // have to match both forms.
                Analytics.logCustomEvent("FirstOnlineGameAction", "FirstOnlineGameAction", "FirstOnlineAction_Quick", "Quick")
                Analytics.logSelectContent("FirstOnlineAction_Quick", "FirstOnlineAction_Quick", "FirstOnlineAction_Quick")
                Analytics.saveFlag(this@OnlineDashboardActivity, "FIRSTTIME_ONLINEPLAYER_QUICK_CLICKED", true)
            }
        }

        findViewById<LinearLayout>(R.id.llGameHistory).setOnClickListener {
            if (!ImageLoader.isNetworkAvailable(this@OnlineDashboardActivity)) {
                Toast.makeText(this@OnlineDashboardActivity, resources.getString(R.string.no_internet_message), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // REQUEST_CODE_MATCH_RESULTS has no branch of its own in onActivityResult; only the
            // shared RESULT_CODE_SIGN_OUT result affects it.
            startActivityForResult(
                SelriVioSDK.getInstance().onlineMatchResultClient(this@OnlineDashboardActivity).matchResultsIntent,
                SDKConstants.REQUEST_CODE_MATCH_RESULTS
            )

            Analytics.logSelectContent("OnlineMatchResultsClick", "OnlineMatchResultsClick", "OnlineMatchResultsClick")
            Analytics.logCustomEvent(
                "OnlineMatchResultsClick",
                "OnlineMatchResultsClick",
                "OnlineMatchResultsClick",
                "OnlineMatchResultsClick"
            )

            if (!Analytics.readFlag(this@OnlineDashboardActivity, "FIRSTTIME_ONLINEPLAYER_QUICK_CLICKED")) {
                Analytics.logCustomEvent("FirstOnlineGameAction", "FirstOnlineGameAction", "FirstOnlineGameAction_Result", "Result")
                Analytics.logSelectContent("FirstOnlineGameAction_Result", "FirstOnlineGameAction_Result", "FirstOnlineGameAction_Result")
                Analytics.saveFlag(this@OnlineDashboardActivity, "FIRSTTIME_ONLINEPLAYER_QUICK_CLICKED", true)
            }
        }

        // btnPlay opens the SDK profile editor, not a game. REQUEST_CODE_PROFILE_EDIT has no
        // branch in onActivityResult, but onResume redraws the user block after the editor closes.
        findViewById<TextView>(R.id.btnPlay).setOnClickListener {
            if (!ImageLoader.isNetworkAvailable(this@OnlineDashboardActivity)) {
                Toast.makeText(this@OnlineDashboardActivity, resources.getString(R.string.no_internet_message), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            startActivityForResult(
                SelriVioSDK.getInstance().userClient(this@OnlineDashboardActivity).profileEditIntent,
                SDKConstants.REQUEST_CODE_PROFILE_EDIT
            )
            Analytics.logSelectContent("OnlineProfileEditClick", "OnlineProfileEditClick", "OnlineProfileEditClick")
            Analytics.logCustomEvent(
                "OnlineProfileEditClick",
                "OnlineProfileEditClick",
                "OnlineProfileEditClick",
                "OnlineProfileEditClick"
            )

            if (!Analytics.readFlag(this@OnlineDashboardActivity, "FIRSTTIME_ONLINEPLAYER_QUICK_CLICKED")) {
                Analytics.logCustomEvent("FirstOnlineGameAction", "FirstOnlineGameAction", "FirstOnlineGameAction_Edit", "Edit")
                Analytics.logSelectContent("FirstOnlineGameAction_Edit", "FirstOnlineGameAction_Edit", "FirstOnlineGameAction_Edit")
                Analytics.saveFlag(this@OnlineDashboardActivity, "FIRSTTIME_ONLINEPLAYER_QUICK_CLICKED", true)
            }
        }

        // Bold font goes on every menu label, and also on btnPlay below, after all the listeners
        // are set.
        findViewById<TextView>(R.id.tvQuickGame).apply{
            FontUtils.applyBoldFontToTextView(this,this@OnlineDashboardActivity)
        }

        findViewById<TextView>(R.id.tvInviteGame).apply{
            FontUtils.applyBoldFontToTextView(this,this@OnlineDashboardActivity)
        }

        findViewById<TextView>(R.id.tvCheckInvitations).apply{
            FontUtils.applyBoldFontToTextView(this,this@OnlineDashboardActivity)
        }

        findViewById<TextView>(R.id.tvLeaderboard).apply{
            FontUtils.applyBoldFontToTextView(this,this@OnlineDashboardActivity)
        }

        findViewById<TextView>(R.id.tvGameHistory).apply{
            FontUtils.applyBoldFontToTextView(this,this@OnlineDashboardActivity)
        }

        findViewById<TextView>(R.id.btnPlay).apply{
            FontUtils.applyBoldFontToTextView(this,this@OnlineDashboardActivity)
        }

        // The class simple name is passed to AdLoader as the tag for this banner.
        val adView = findViewById<AdView>(R.id.adView)
        val tag = OnlineDashboardActivity::class.java.simpleName
        AdLoader.loadBanner(adView, tag)
        // Deep link 1 opens the invitation inbox, 3 opens a shared room by its id
        if (intent.hasExtra("deeplink") && intent.getIntExtra("deeplink",1)==1) {
            // Returning here ends onCreate. This is the last step, so the listeners, fonts and
            // banner are already in place.
            if (!ImageLoader.isNetworkAvailable(this)) {
                Toast.makeText(this, resources.getString(R.string.no_internet_message), Toast.LENGTH_LONG).show()
                return
            }
            // The deep link uses REQUEST_CODE_INVITATION_INBOX, like the invitation button, so a
            // room picked here also starts a game.
            startActivityForResult(
                SelriVioSDK.getInstance().multiplayerClient(this).invitationInboxIntent,
                SDKConstants.REQUEST_CODE_INVITATION_INBOX
            )
            // Both deep-link branches log the same CheckInvitationDeeplink event, so analytics
            // cannot tell the two cases apart.
            Analytics.logCustomEvent(
                "CheckInvitationDeeplink",
                "CheckInvitationDeeplink",
                "CheckInvitationDeeplink",
                "CheckInvitationDeeplink"
            )
        }
        else if(intent.hasExtra("deeplink") && intent.getIntExtra("deeplink",3)==3 && intent.hasExtra("rid")){
            // Reached only when the extra is present and not 1. The default of 3 is never used
            // because hasExtra has already passed, so the stored value must really be 3 and a room
            // id must be given.
            if (!ImageLoader.isNetworkAvailable(this)) {
                Toast.makeText(this, resources.getString(R.string.no_internet_message), Toast.LENGTH_LONG).show()
                return
            }
            // Also uses REQUEST_CODE_INVITATION_INBOX, so a shared room that is joined continues
            // into the game like an accepted invitation.
            startActivityForResult(
                SelriVioSDK.getInstance().multiplayerClient(this).getSharedRoomIntent(intent.getStringExtra("rid")),
                SDKConstants.REQUEST_CODE_INVITATION_INBOX
            )
            Analytics.logCustomEvent(
                "CheckInvitationDeeplink",
                "CheckInvitationDeeplink",
                "CheckInvitationDeeplink",
                "CheckInvitationDeeplink"
            )
        }
    }

    /**
     * findViewById returns a platform type here, and the safe call covers a layout that has no
     * adView. The banner is destroyed before super.onDestroy.
     */
    override fun onDestroy() {
        val adView = findViewById<AdView>(R.id.adView)
        adView?.destroy()
        super.onDestroy()
    }

    /**
     * The banner pauses before the superclass pause. onResume does the reverse and resumes it
     * after super.
     */
    override fun onPause() {
        val adView = findViewById<AdView>(R.id.adView)
        adView?.pause()
        super.onPause()
    }
    override fun onResume() {
        super.onResume()
        val adView = findViewById<AdView>(R.id.adView)
        adView?.resume()
        // This runs on every resume, so the user block shows any sign-in or profile change made in
        // an SDK screen opened from here.
        updateUserInfo(SelriVioSDK.getInstance().user)
    }

    /**
     * Shows or hides the user block. With a user, the name and picture are filled in. The name
     * stays visible, and the score is written, only when the SDK returns leaderboard data.
     */
    private fun updateUserInfo(user: User?) {
        if (user != null) {
            findViewById<ConstraintLayout>(R.id.clUser).visibility = View.VISIBLE
            // The data is fetched before the views are filled. Whether it is null decides whether
            // the name shows and the score line is updated.
            val leaderBoardData = SelriVioSDK.getInstance().leaderboardClient(this).leaderBoardData(true)
            val name = findViewById<TextView>(R.id.tvUserName).apply {
                text = user.playerName

                FontUtils.applyBoldFontToTextView(this,this@OnlineDashboardActivity)
            }
            SDKUiUtils.loadPlayerImage(findViewById(R.id.ivUser), this, user.playerImg)
            if (leaderBoardData != null) {
                name.visibility = View.VISIBLE
                name.text = user.playerName
                val score = findViewById<TextView>(R.id.tvUserScore)
                // The score text is the online_score string, a space, then the score value. When
                // the data is null this view keeps its earlier text.
                score.text = resources.getString(R.string.online_score) + " " + leaderBoardData.score
            } else {
                name.visibility = View.INVISIBLE
            }
        } else {
            // INVISIBLE keeps the block's layout space, so the views around it do not shift when
            // there is no user.
            findViewById<ConstraintLayout>(R.id.clUser).visibility = View.INVISIBLE
        }
    }

    /**
     * Sends each SDK or game result to its handling. super.onActivityResult runs last, whichever
     * branch was taken.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // RESULT_CODE_SIGN_OUT is checked before any request code, so it clears the user block
        // whichever screen returned it.
        if (resultCode == SDKConstants.RESULT_CODE_SIGN_OUT) {
            // Sign-out hides the user block at once. The next onResume draws it again from the
            // SDK's current user.
            updateUserInfo(null)
        } else if (requestCode == SDKConstants.REQUEST_CODE_SELECT_OPPONENT
            || requestCode == SDKConstants.REQUEST_CODE_QUICK_MATCH
            || requestCode == SDKConstants.REQUEST_CODE_INVITATION_INBOX) {
            // Room screens hand back the room to start the online game with
            if (resultCode == Activity.RESULT_OK) {
                // An OK result without match_room_id starts nothing. All returned extras are
                // copied, and a missing extras bundle becomes an empty one, so
                // OnlineGamePlayActivity gets the room id and everything else the SDK sent back.
                if (data!!.hasExtra("match_room_id")) {
                    val intent = Intent(this, OnlineGamePlayActivity::class.java)
                    intent.putExtras(data.extras ?: Bundle())
                    // REQUEST_CODE_GAME_PLAY brings the game screen's own result back into the
                    // branch below.
                    startActivityForResult(
                        intent,
                        SDKConstants.REQUEST_CODE_GAME_PLAY
                    )
                }
            }
        } else if (requestCode == SDKConstants.REQUEST_CODE_GAME_PLAY) {
            // RESULT_CODE_PLAY_AGAIN from the game screen is handed to the SDK together with the
            // returned intent as a play-again request.
            if (resultCode == SDKConstants.RESULT_CODE_PLAY_AGAIN) {
                // data is handed to the SDK as it came back, and it can be null if the game screen
                // set no result intent.
                SelriVioSDK.getInstance().multiplayerClient(this).resolvePlayAgainRequest(data)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
