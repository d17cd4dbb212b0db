/*
 * Shows a progress bar that fills over two seconds, then opens DashboardActivity and finishes. The
 * elapsed milliseconds are kept in progress, so a pause cancels the timer and the next resume
 * builds a new one for only the time left.
 */
package com.selrivio.mancala.view.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import com.selrivio.mancala.R
import com.selrivio.mancala.view.utils.TextProgressBar

class SplashActivity : BaseActivity() {

    private var countDownTimer: CountDownTimer? = null
    private var progressBar: TextProgressBar? = null
    /**
     * This is the total splash time in milliseconds. onTick divides the elapsed time by 20, so
     * this value must stay 2000 for the bar to reach 100.
     */
    private val durationMillis = 2000

    private var progress: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        progressBar = findViewById(R.id.player_progress_bar)
    }

    override fun onPause() {
        super.onPause()
        countDownTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        countDownTimer =
            object : CountDownTimer((durationMillis - progress).toLong(), 50) {
                override fun onFinish() {
                    // The bar is forced to 100 because the last tick can stop short of full.
                    progressBar!!.progress = 100
                    progress = durationMillis
                    startActivity(Intent(this@SplashActivity, DashboardActivity::class.java))
                    finish()
                }

                override fun onTick(millisUntilFinished: Long) {
                    // Elapsed milliseconds scaled to a 0..100 bar
                    progress = ((durationMillis - millisUntilFinished)).toInt()
                    progressBar!!.progress = progress / 20
                }
            }
        countDownTimer?.start()
    }
}
