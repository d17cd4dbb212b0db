package com.selrivio.mancala.board

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.selrivio.mancala.ViewIds
import org.robolectric.RuntimeEnvironment

/** A BoardLayout with its 48 starting stones, attached the way the game screens attach it. */
fun attachedBoardLayout(): BoardLayout {
    val context = RuntimeEnvironment.getApplication()
    val scoreView = FrameLayout(context)
    listOf(
        ViewIds.tvPlayerOneHole0Score, ViewIds.tvPlayerOneHole1Score, ViewIds.tvPlayerOneHole2Score,
        ViewIds.tvPlayerOneHole3Score, ViewIds.tvPlayerOneHole4Score, ViewIds.tvPlayerOneHole5Score,
        ViewIds.tvPlayerTwoHole0Score, ViewIds.tvPlayerTwoHole1Score, ViewIds.tvPlayerTwoHole2Score,
        ViewIds.tvPlayerTwoHole3Score, ViewIds.tvPlayerTwoHole4Score, ViewIds.tvPlayerTwoHole5Score,
        ViewIds.tvMancala1ScoreView, ViewIds.tvMancala2ScoreView
    ).forEach { scoreView.addView(TextView(context).apply { id = it }) }
    val boardLayout = BoardLayout(1920f, 1080f)
    boardLayout.attachViews(LayoutInflater.from(context), FrameLayout(context), scoreView)
    return boardLayout
}
