package com.selrivio.mancala.view.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.util.AttributeSet
import android.view.View

/**
 * Turn ring drawn along the border of a square around a player's avatar: setProgress(0..100)
 * draws that share of the border, setIndeterminate(true) the whole border, resetProgress clears it.
 */
class SquareProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#D32F2F")
        strokeWidth = 6 * context.resources.displayMetrics.density
    }
    private var progress = 0.0
    private var indeterminate = false

    fun setProgress(progress: Double) {
        this.progress = progress.coerceIn(0.0, 100.0)
        indeterminate = false
        invalidate()
    }

    fun setIndeterminate(indeterminate: Boolean) {
        this.indeterminate = indeterminate
        invalidate()
    }

    fun resetProgress() {
        progress = 0.0
        indeterminate = false
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val share = if (indeterminate) 100.0 else progress
        if (share <= 0.0) return
        val inset = paint.strokeWidth / 2
        val border = Path().apply {
            moveTo(width / 2f, inset)
            lineTo(width - inset, inset)
            lineTo(width - inset, height - inset)
            lineTo(inset, height - inset)
            lineTo(inset, inset)
            close()
        }
        val measure = PathMeasure(border, true)
        val part = Path()
        measure.getSegment(0f, (measure.length * share / 100).toFloat(), part, true)
        canvas.drawPath(part, paint)
    }
}
