/*
 * Opens the dashboard with the first-launch flag off and drives each feature from there. The
 * features covered are the mode buttons, settings, share, rate and timed popups, the more-games
 * offer, the remove-ads offer, sign-in, the back key and deep links. Every open and tap drains the
 * main looper, so the asserted state is what the screen shows once posted work has run. Started
 * screens are read one at a time from Robolectric's queue of started intents, and the more-games
 * and sign-in tests serve images from a local HTTP server.
 */
package com.selrivio.mancala.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.selrivio.mancala.R
import com.selrivio.mancala.dao.SubscriptionDao
import com.selrivio.mancala.database.dao.PrefDao
import com.selrivio.mancala.SelriVioApplication
import com.selrivio.mancala.helpers.ImageLoader
import com.selrivio.sdk.client.signin.SignInActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

/** Jobs 2-8 of the dashboard, each as the user reaches it from the dashboard screen. */
@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {

    /**
     * This is a getter, so each use reads the application Robolectric set up for the running test.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Without this flag, each opened dashboard would also leave a How to Play intent in the queue
     * that the tests read after their taps.
     */
    @Before
    fun notFirstLaunch() {
        // How to Play opens by itself only on the first launch ever (AppStartTest covers that).
        PrefDao.putBoolean(app, "PREF_IS_FIRST_APP_LAUNCH", false)
    }

    /**
     * setup runs create, start, resume and visible; the idle after it lets work posted during
     * resume, such as a popup, run before any assertion.
     */
    private fun open(intent: Intent = Intent(app, DashboardActivity::class.java)): DashboardActivity {
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, intent).setup().get()
        idle()
        return dashboard
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * performClick returns true only when a click listener ran, so the assert fails on a view
     * without one; the idle then runs whatever the click posted.
     */
    private fun Activity.tap(id: Int) {
        assertTrue(findViewById<View>(id).performClick())
        idle()
    }

    private fun Activity.view(id: Int): View = findViewById(id)

    /**
     * Each call removes one intent from the queue, so every tap needs its own read.
     */
    private fun nextStarted(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    /**
     * Builds an 8 × 8 PNG of one colour, which the local servers below return as an image.
     */
    private fun png(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test
    fun modeButtonsOpenTheirScreens() {
        val dashboard = open()
        val screens = mapOf(
            R.id.llSinglePlayer to DifficultySelectionActivity::class.java,
            R.id.llMultiPlayer to MultiPlayerActivity::class.java,
            R.id.llOnline to OnlineDashboardActivity::class.java,
            R.id.ivHowToPlay to HowToPlayActivity::class.java
        )
        for ((button, screen) in screens) {
            dashboard.tap(button)
            val intent = nextStarted(dashboard)
            assertEquals(screen.name, intent.component!!.className)
            // Building each screen from its intent and finding it not finishing shows that it
            // opens with what the dashboard sent.
            val opened = Robolectric.buildActivity(screen, intent).setup().get()
            assertFalse(screen.simpleName, opened.isFinishing)
        }
        // More Games (its label as well as its row) goes to the developer's store page.
        for (button in listOf(R.id.llMoreGames, R.id.tvMoreGames)) {
            // Both the row and its label must carry a listener, and both lead to the same store
            // page prefix.
            dashboard.tap(button)
            assertTrue(nextStarted(dashboard).dataString!!.startsWith("https://play.google.com/store/apps/dev"))
        }
    }

    @Test
    fun settingsPanelStoresSoundAndOpensPrivacy() {
        val dashboard = open()
        dashboard.tap(R.id.ivSettings)
        assertEquals(View.VISIBLE, dashboard.view(R.id.clSettingsLayout).visibility)
        val sound = dashboard.findViewById<ImageView>(R.id.ivSound)
        // createdFromResId tells which drawable resource the icon was loaded from.
        assertEquals(R.drawable.music, shadowOf(sound.drawable).createdFromResId)

        dashboard.tap(R.id.ivSound)
        // The value starts at 1 (the fallback passed here too), and one tap stores 2, which the
        // muted icon reflects.
        assertEquals(2, PrefDao.getInt(app, "Sound", 1))
        assertEquals(R.drawable.music_mute, shadowOf(sound.drawable).createdFromResId)

        // The stored setting is what a later dashboard shows.
        val again = open()
        assertEquals(R.drawable.music_mute, shadowOf(again.findViewById<ImageView>(R.id.ivSound).drawable).createdFromResId)
        // Tapping on the second dashboard turns sound back on, so the stored value returns to 1.
        again.tap(R.id.ivSound)
        assertEquals(1, PrefDao.getInt(app, "Sound", 1))

        // The first dashboard's settings panel is still open, so its privacy link can be tapped;
        // it opens a view intent for the policy page.
        dashboard.tap(R.id.tvPrivacy)
        val privacy = nextStarted(dashboard)
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals("http://www.games.example/policy.html", privacy.dataString)
        dashboard.tap(R.id.ivClose)
        // The popup is hidden as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, dashboard.view(R.id.rlPopupWindow).visibility)
    }

    @Test
    fun shareRateAndMoreGames() {
        val dashboard = open()
        // Remote-config defaults hold no more games, so no popup opens on the first resume.
        assertEquals(View.INVISIBLE, dashboard.view(R.id.rlPopupWindow).visibility)

        dashboard.tap(R.id.ivShare)
        val share = nextStarted(dashboard)
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals(app.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT))

        dashboard.tap(R.id.ivRate)
        assertEquals(View.VISIBLE, dashboard.view(R.id.rlPopupWindow).visibility)
        dashboard.tap(R.id.tvRate)
        assertEquals(Intent.ACTION_VIEW, nextStarted(dashboard).action)
        // Tapping Rate opens a view intent, stores that a rating was given and closes the popup.
        assertTrue(PrefDao.getBoolean(app, "PREF_RATE_GIVEN"))
        assertEquals(View.INVISIBLE, dashboard.view(R.id.rlPopupWindow).visibility)

        // A player on the second day gets the rate nudge by itself (the remove-ads offer waits
        // 15 minutes after the first open).
        PrefDao.putInt(app, "PREF_USER_PLAY_DAYS_COUNT", 2)
        // With the first open set to now, the 15-minute wait has not passed, so the popup that
        // shows is the rate card.
        PrefDao.putLong(app, "PREF_FIRST_APP_OPEN_TIME", System.currentTimeMillis())
        val nudged = open()
        assertEquals(View.VISIBLE, nudged.view(R.id.rlPopupWindow).visibility)
        assertTrue(nudged.view(R.id.cvRateCard).isShown)
        nudged.tap(R.id.tvAskMeLater)
        assertEquals(View.INVISIBLE, nudged.view(R.id.rlPopupWindow).visibility)
    }

    @Test
    fun moreGamesPopupShowsAGameSetInTheRemoteConfigConsole() {
        // Port 0 lets the system pick a free port, which server.address.port then supplies for the
        // icon URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of 0 in sendResponseHeaders leaves the body length open, so the PNG bytes can
        // be written after the headers.
        server.createContext("/chess.png") { it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write(png(Color.BLUE)) } }
        server.start()
        try {
            val icon = "http://127.0.0.1:${server.address.port}/chess.png"
            // Only the second-version title is given.
            app.getSharedPreferences("stub_remote_config", Context.MODE_PRIVATE).edit()
                .putString("more_games", "{\"7\":{\"id\":7,\"titleV2\":\"Chess\",\"desc\":\"Play chess\",\"url\":\"$icon\"," +
                    "\"cta\":\"Install\",\"packageName\":\"com.example.chess\"}}")
                .putString("more_games_order", "[7]").commit()
            // The app's start fetches the config and prefetches the icons.
            (app as SelriVioApplication).onCreate()
            idle()
            // The test polls in real time, for up to 10 seconds, until the icon is in the disk
            // cache.
            val deadline = System.currentTimeMillis() + 10000
            while (!ImageLoader.isCachedOnDisk(icon) && System.currentTimeMillis() < deadline) Thread.sleep(50)
            // With the first open 13 minutes back, this dashboard shows the more-games popup
            // asserted below.
            PrefDao.putLong(app, "PREF_FIRST_APP_OPEN_TIME", System.currentTimeMillis() - 13 * 60 * 1000)
            val dashboard = open()
            assertEquals(View.VISIBLE, dashboard.view(R.id.rlPopupWindow).visibility)
            assertEquals("Chess", dashboard.findViewById<TextView>(R.id.tvMoreGamesTitle).text.toString())
            dashboard.tap(R.id.tvMoreGamesCta)
            // The call-to-action opens an intent whose data names the entry's packageName, and
            // then the popup closes.
            assertTrue(nextStarted(dashboard).dataString!!.contains("id=com.example.chess"))
            assertEquals(View.INVISIBLE, dashboard.view(R.id.rlPopupWindow).visibility)
        } finally {
            // stop(0) closes the server at once, even when an assertion above has failed.
            server.stop(0)
        }
    }

    @Test
    fun removeAdsOfferShowsStoreDetailsAndBuyingEndsUnpaid() {
        // The offer popup must show the description and price exactly as written to the
        // stub_billing preferences.
        app.getSharedPreferences("stub_billing", Context.MODE_PRIVATE).edit()
            .putString("remove_ads.description", "Play without ads").putString("remove_ads.price", "$1.99").commit()
        val dashboard = open()
        dashboard.tap(R.id.ivRemoveAds)
        assertEquals(app.getString(R.string.align_it_pro), dashboard.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("Play without ads", dashboard.findViewById<TextView>(R.id.tv_description).text.toString())
        assertEquals("$1.99", dashboard.findViewById<TextView>(R.id.tv_price).text.toString())
        assertTrue(dashboard.view(R.id.tv_buy).isShown)

        // Tapping Buy closes the popup but leaves no purchase record for remove_ads, so the ad
        // view and the remove-ads button stay visible.
        dashboard.tap(R.id.tv_buy)
        assertEquals(View.INVISIBLE, dashboard.view(R.id.rlPopupWindow).visibility)
        assertFalse(SubscriptionDao.hasPurchaseRecord("remove_ads"))
        assertEquals(View.VISIBLE, dashboard.view(R.id.adView).visibility)
        assertEquals(View.VISIBLE, dashboard.view(R.id.ivRemoveAds).visibility)
    }

    @Test
    fun signInEntryOpensSdkSignInAndShowsTheUser() {
        val dashboard = open()
        assertEquals(app.getString(R.string.guest), dashboard.findViewById<TextView>(R.id.tvUserName).text.toString())
        dashboard.tap(R.id.llUser)
        // Sign-in is started for a result, so it is read from the for-result queue together with
        // its request code.
        val signIn = shadowOf(dashboard).nextStartedActivityForResult
        assertEquals(9006, signIn.requestCode)
        assertEquals(SignInActivity::class.java.name, signIn.intent.component!!.className)
        assertFalse(Robolectric.buildActivity(SignInActivity::class.java, signIn.intent).setup().get().isFinishing)

        // What a finished sign-in leaves behind: the SDK's stored player, with a picture URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/me.png") { it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write(png(Color.RED)) } }
        server.start()
        try {
            val user = "{\"uid\":\"u1\",\"userName\":\"Ada\",\"playerName\":\"Ada\",\"playerType\":2," +
                "\"userImageUrl\":\"http://127.0.0.1:${server.address.port}/me.png\"}"
            // The user JSON is written through the SDK's own PrefDao under pref_guest_user_data_v2
            // before the result is delivered.
            com.selrivio.sdk.utils.PrefDao.saveStringVal(app, "pref_guest_user_data_v2", user)
            // Delivering RESULT_OK for the sign-in intent makes the dashboard reload the user, as
            // the name check below shows.
            shadowOf(dashboard).receiveResult(signIn.intent, Activity.RESULT_OK, null)
            idle()
            assertEquals("Ada", dashboard.findViewById<TextView>(R.id.tvUserName).text.toString())
            val image = dashboard.findViewById<ImageView>(R.id.ivUserImage)
            val deadline = System.currentTimeMillis() + 10000
            // The picture comes from the local server; each pass idles the main looper so that a
            // loaded image can be set, for up to 10 seconds of real time.
            while (image.drawable == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50); idle()
            }
            assertNotNull(image.drawable)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun backAsksAgainThenExits() {
        val dashboard = open()
        dashboard.tap(R.id.ivSettings)
        // With the settings panel open, the first back only hides the popup.
        dashboard.onBackPressed()
        assertEquals(View.INVISIBLE, dashboard.view(R.id.rlPopupWindow).visibility)
        assertFalse(dashboard.isFinishing)

        dashboard.onBackPressed()
        // The second back shows a toast and keeps the screen open.
        assertEquals(app.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(dashboard.isFinishing)
        dashboard.onBackPressed()
        // The third back finishes the dashboard; no looper time has passed since the second press.
        assertTrue(dashboard.isFinishing)
    }

    @Test
    fun deeplinksOpenTheScreensTheyName() {
        // Each link opens a fresh dashboard with an ACTION_VIEW intent and returns every intent it
        // started, oldest first.
        fun linked(path: String): List<Intent> {
            val dashboard = open(Intent(Intent.ACTION_VIEW, Uri.parse("https://mancala.example/$path")))
            // Robolectric hands back the started intents newest first.
            return generateSequence { shadowOf(dashboard).nextStartedActivity }.toList().reversed()
        }
        val invite = linked("onlineinvite")
        // An invite link keeps a dashboard intent first and then opens the online dashboard with
        // deeplink 1.
        assertEquals(listOf(DashboardActivity::class.java.name, OnlineDashboardActivity::class.java.name),
            invite.map { it.component!!.className })
        assertEquals(1, invite[1].getIntExtra("deeplink", 0))

        // The dashboard link starts only the dashboard intent.
        assertEquals(listOf(DashboardActivity::class.java.name), linked("dashboard").map { it.component!!.className })

        val join = linked("join?rid=R42")
        assertEquals(OnlineDashboardActivity::class.java.name, join[1].component!!.className)
        // A join link passes deeplink 3 and copies each query parameter into a string extra, here
        // rid as R42.
        assertEquals(3, join[1].getIntExtra("deeplink", 0))
        assertEquals("R42", join[1].getStringExtra("rid"))
        // a bare flag in the query is kept with an empty value
        val flagged = linked("join?fresh&rid=R42")
        assertEquals(listOf("", "R42"), listOf(flagged[1].getStringExtra("fresh"), flagged[1].getStringExtra("rid")))

        // An unknown path starts nothing.
        assertTrue(linked("nowhere").isEmpty())
    }
}
