/*
 * Slides a view up into place over 300 ms, starting one view height lower. The dashboard posts it
 * with View.post, so the height is known when it runs.
 */
package com.selrivio.mancala.view.activity

import android.animation.ObjectAnimator
import android.view.View

class SlideUpAnimator constructor(private val view: View) : Runnable {
    override fun run() {
        view.translationY = view.height.toFloat()
        view.visibility = View.VISIBLE

        val animator =
            ObjectAnimator.ofFloat(view, "translationY", view.height.toFloat(), 0f)
        animator.duration = 300
        animator.start()
    }
}
