/*
 * Shows the how-to-play screen with bold headings and a banner ad; tapping the exit text goes back
 * and logs one event, and the ad view is paused, resumed and destroyed with the activity.
 */
package com.selrivio.mancala.view.activity

import android.os.Bundle
import android.widget.TextView
import com.selrivio.mancala.R
import com.selrivio.mancala.util.FontUtils
import com.selrivio.mancala.ads.AdLoader
import com.selrivio.mancala.analytics.Analytics
import com.google.android.gms.ads.AdView

class HowToPlayActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_how_to_play)

        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tv_htp_heading), this)
        FontUtils.applyBoldFontToTextView(findViewById<TextView>(R.id.tv_exit), this)

        AdLoader.loadBanner(findViewById(R.id.adView), HowToPlayActivity::class.java.simpleName)

    findViewById<TextView>(R.id.tv_exit).setOnClickListener {
            this.goBack()
            // Logged after goBack returns; going back does not stop the rest of this handler.
            Analytics.logCustomEvent("HowToPlayCTAClicked", "HowToPlayCTAClicked", "HowToPlayCTAClicked", "HowToPlayCTAClicked")
        }

    }

    private fun goBack() {
        // Calls the superclass back handling directly, skipping any onBackPressed override in this
        // class.
        super.onBackPressed()
    }

    public override fun onDestroy() {
        findViewById<AdView?>(R.id.adView)?.destroy()
        super.onDestroy()
    }

    public override fun onPause() {
        findViewById<AdView?>(R.id.adView)?.pause()
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        findViewById<AdView?>(R.id.adView)?.resume()
    }
}
