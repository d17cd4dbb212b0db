/*
 * Builds a BoardLayout over a 1920 by 1080 area and attaches it to fresh views. A frame holds one
 * TextView for each hole and store score id, so the layout finds every score view it looks up by
 * id.
 */
package com.selrivio.mancala.board

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.selrivio.mancala.R
import org.robolectric.RuntimeEnvironment

/** A BoardLayout with its 48 starting stones, attached the way the game screens attach it. */
fun attachedBoardLayout(): BoardLayout {
    val context = RuntimeEnvironment.getApplication()
    val scoreView = FrameLayout(context)
    // Six hole scores for each player and one score for each store, 14 views in all.
    listOf(
        R.id.tvPlayerOneHole0Score, R.id.tvPlayerOneHole1Score, R.id.tvPlayerOneHole2Score,
        R.id.tvPlayerOneHole3Score, R.id.tvPlayerOneHole4Score, R.id.tvPlayerOneHole5Score,
        R.id.tvPlayerTwoHole0Score, R.id.tvPlayerTwoHole1Score, R.id.tvPlayerTwoHole2Score,
        R.id.tvPlayerTwoHole3Score, R.id.tvPlayerTwoHole4Score, R.id.tvPlayerTwoHole5Score,
        R.id.tvMancala1ScoreView, R.id.tvMancala2ScoreView
    ).forEach { scoreView.addView(TextView(context).apply { id = it }) }
    val boardLayout = BoardLayout(1920f, 1080f)
    boardLayout.attachViews(LayoutInflater.from(context), FrameLayout(context), scoreView)
    return boardLayout
}
