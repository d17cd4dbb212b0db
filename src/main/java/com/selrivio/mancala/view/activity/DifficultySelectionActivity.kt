/*
 * Shows the single-player difficulty screen: three selectable cards for levels 1 to 3, each with
 * its stored win, lose and draw counts, plus a start button. onResume loads the persisted level
 * through CacheCleaner and hands it to updateDifficultyUi, which saves it back, refreshes every
 * count and highlights one card; card clicks run the same method with a fixed level. The start
 * button logs the chosen level and logs a one-time first-choice event guarded by a saved flag. It
 * then opens the game screen. The banner ad view follows the activity's pause, resume and destroy
 * calls.
 */
package com.selrivio.mancala.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.selrivio.mancala.R
import com.selrivio.mancala.dao.SinglePlayerDao
import com.selrivio.mancala.util.FontUtils
import com.selrivio.mancala.ads.AdLoader
import com.selrivio.mancala.analytics.Analytics
import com.selrivio.mancala.cache.CacheCleaner
import com.google.android.gms.ads.AdView

class DifficultySelectionActivity : BaseActivity(), View.OnClickListener {
    /**
     * Current level, 1 to 3 after a card click; it holds 0 only until onResume replaces it with
     * the cached value.
     */
    private var selectedLevel = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_difficulty_selection)
        // Logged on every creation, including recreation after a configuration change.
        Analytics.logItemSelected("DifficultySelection")

        // The banner is tagged with the activity's simple class name, the same pattern
        // HowToPlayActivity uses.
        AdLoader.loadBanner(
            findViewById(R.id.adView),
            DifficultySelectionActivity::class.java.simpleName
        )

        // text view
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvEasy), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvEasyWin), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvEasyWinCount), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvEasyLose), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvEasyLoseCount), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvEasyDraw), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvEasyDrawCount), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvMedium), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvMediumWin), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvMediumWinCount), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvMediumLose), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvMediumLoseCount), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvMediumDraw), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvMediumDrawCount), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvHard), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvHardWin), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvHardWinCount), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvHardLose), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvHardLoseCount), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvHardDraw), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvHardDrawCount), this)

        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tvDifficultyLevel), this)

        // button
        FontUtils.applyBoldFontToButton(findViewById<Button>(R.id.btnStart), this)
        // The start button and the three cards all share this activity as their listener, so
        // onClick tells them apart by view id.
        findViewById<Button>(R.id.btnStart).setOnClickListener(this)

        // setting click listener
        (findViewById<ConstraintLayout>(R.id.clEasy)).setOnClickListener(this)
        (findViewById<ConstraintLayout>(R.id.clMedium)).setOnClickListener(this)
        (findViewById<ConstraintLayout>(R.id.clHard)).setOnClickListener(this)
    }

    /**
     * Persists the level first, then repaints the whole screen, so the cache and the highlight
     * agree even when the level has not changed.
     */
    private fun updateDifficultyUi(selectedLevel: Int) {
        CacheCleaner.setSinglePlayerDifficulty(this, selectedLevel)

        // One score object serves all three rows; its getters take the level number 1, 2 or 3.
        val singlePlayerData = SinglePlayerDao.getLevelScore(-1)

        // All nine counts are rewritten on every call, not just the selected row, so counts
        // changed elsewhere show up when onResume calls this.
        findViewById<TextView>(R.id.tvEasyWinCount).text =
            singlePlayerData.getWinCount(1).toString()
        findViewById<TextView>(R.id.tvEasyLoseCount).text =
            singlePlayerData.getLoseCount(1).toString()
        findViewById<TextView>(R.id.tvEasyDrawCount).text =
            singlePlayerData.getDrawCount(1).toString()

        findViewById<TextView>(R.id.tvMediumWinCount).text =
            singlePlayerData.getWinCount(2).toString()
        findViewById<TextView>(R.id.tvMediumLoseCount).text =
            singlePlayerData.getLoseCount(2).toString()
        findViewById<TextView>(R.id.tvMediumDrawCount).text =
            singlePlayerData.getDrawCount(2).toString()

        findViewById<TextView>(R.id.tvHardWinCount).text =
            singlePlayerData.getWinCount(3).toString()
        findViewById<TextView>(R.id.tvHardLoseCount).text =
            singlePlayerData.getLoseCount(3).toString()
        findViewById<TextView>(R.id.tvHardDrawCount).text =
            singlePlayerData.getDrawCount(3).toString()
        this.selectedLevel = selectedLevel

        // Every card is reset to the plain background first; without this a previously selected
        // card would keep its highlight.
        findViewById<ConstraintLayout>(R.id.clEasy).background =
            resources.getDrawable(R.drawable.bg_game_mode)
        findViewById<ConstraintLayout>(R.id.clMedium).background =
            resources.getDrawable(R.drawable.bg_game_mode)
        findViewById<ConstraintLayout>(R.id.clHard).background =
            resources.getDrawable(R.drawable.bg_game_mode)

        // Only 1 and 2 match explicitly; any other value, such as 3 or a cached 0, highlights
        // Hard, while selectedLevel keeps the value passed in.
        when (this.selectedLevel) {
            1 -> {
                findViewById<ConstraintLayout>(R.id.clEasy).background =
                    resources.getDrawable(R.drawable.bg_game_mode_selected)
                findViewById<ImageView>(R.id.ivEasySelected).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivMediumSelected).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.ivHardSelected).visibility = View.INVISIBLE
            }
            2 -> {
                findViewById<ConstraintLayout>(R.id.clMedium).background =
                    resources.getDrawable(R.drawable.bg_game_mode_selected)
                findViewById<ImageView>(R.id.ivEasySelected).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.ivMediumSelected).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivHardSelected).visibility = View.INVISIBLE
            }
            else -> {
                findViewById<ConstraintLayout>(R.id.clHard).background =
                    resources.getDrawable(R.drawable.bg_game_mode_selected)
                findViewById<ImageView>(R.id.ivEasySelected).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.ivMediumSelected).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.ivHardSelected).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Card clicks only change the selection; only the start button leaves the screen.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.clEasy -> {
                updateDifficultyUi(1)
            }

            R.id.clMedium -> {
                updateDifficultyUi(2)
            }

            R.id.clHard -> {
                updateDifficultyUi(3)
            }

            R.id.btnStart -> {
                // For level 2 the third argument here is AfterDifficultySelection2 and the fourth
                // is "2".
                Analytics.logCustomEvent(
                    "AfterDifficultySelection",
                    "AfterDifficultySelection",
                    "AfterDifficultySelection$selectedLevel",
                    selectedLevel.toString()
                )
                Analytics.logSelectContent(
                    "AfterDifficultySelection$selectedLevel",
                    "AfterDifficultySelection$selectedLevel",
                    "AfterDifficultySelection$selectedLevel"
                )
                // The first-difficulty events are sent only while the flag reads false; saving
                // true afterwards makes every later start skip them.
                if (!Analytics.readFlag(
                        this,
                        "FIRSTTIME_SINGLEPLAYER_DIFFICULTY"
                    )
                ) {
                    Analytics.logCustomEvent(
                        "FirstDifficulty",
                        "FirstDifficulty",
                        "FirstDifficulty$selectedLevel",
                        selectedLevel.toString()
                    )
                    Analytics.logSelectContent(
                        "FirstDifficulty$selectedLevel",
                        "FirstDifficulty$selectedLevel",
                        "FirstDifficulty$selectedLevel"
                    )
                    Analytics.saveFlag(
                        this,
                        "FIRSTTIME_SINGLEPLAYER_DIFFICULTY",
                        true
                    )
                }
                // No level is put in the intent; the choice leaves this screen only through what
                // updateDifficultyUi stored. This activity is not finished, so going back returns
                // here and onResume refreshes it.
                val intent = Intent(this, SinglePlayerGamePlayActivity::class.java)
                startActivity(intent)
            }
        }
    }

    override fun onDestroy() {
        // The ad view is looked up nullably and released before the superclass tears the activity
        // down.
        findViewById<AdView?>(R.id.adView)?.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        // Pause the ad before the superclass pause, mirroring onResume, which resumes it after
        // super.
        findViewById<AdView?>(R.id.adView)?.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<AdView?>(R.id.adView)?.resume()
        // onResume runs after onCreate and on every return, so the stored level and counts are
        // reloaded each time the screen becomes visible.
        selectedLevel = CacheCleaner.getSinglePlayerDifficulty(this)
        updateDifficultyUi(selectedLevel)
    }
}
