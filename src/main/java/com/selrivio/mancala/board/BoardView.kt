/*
 * Paints a mancala board from a BoardLayout onto its canvas: the board background scaled into the
 * layout's boundary rectangle, then each hole and each mancala with a counter badge beside it.
 * onDraw fixes the paint order, background first, so each later bitmap lands on top of the earlier
 * ones. drawHole and drawMancala take bitmaps that are already decoded, so one bitmap serves every
 * hole or counter in a pass. The same Paint is shared by every draw call.
 */
package com.selrivio.mancala.board

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.graphics.drawable.toBitmap
import com.selrivio.mancala.R
import com.selrivio.mancala.model.Hole
import com.selrivio.mancala.model.Mancala
import com.selrivio.mancala.model.Player

/**
 * There is no (Context, AttributeSet) constructor, so this view cannot be inflated from XML and
 * must be built in code with a layout.
 */
class BoardView : View {

    constructor(context: Context, boardData: BoardLayout) : this(boardData, context, null)
    constructor(boardData: BoardLayout, context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.boardData = boardData
    }

    /**
     * Holds the hole and mancala positions; it is set once in the constructor and read on every
     * draw.
     */
    val boardData: BoardLayout
    var paint: Paint = Paint()

    private fun drawHole(hole: Hole, canvas: Canvas, holeBitMap: Bitmap, counterBitMap: Bitmap) {
        //draw hole
        val holeRect = RectF(
            hole.startPoint.x,
            hole.startPoint.y,
            hole.endPoint.x,
            hole.endPoint.y
        )
        // A null source rectangle draws the whole bitmap scaled to fill holeRect, so the image's
        // own size does not matter.
        canvas.drawBitmap(
            holeBitMap,
            null,
            holeRect,
            paint
        )

        //draw counter
        val counterRect = RectF(
            hole.counterStartPoint.x,
            hole.counterStartPoint.y,
            hole.counterEndPoint.x,
            hole.counterEndPoint.y
        )
        canvas.drawBitmap(
            counterBitMap,
            null,
            counterRect,
            paint
        )
    }

    private fun drawMancala(mancala: Mancala, canvas: Canvas, mancalaBitMap: Bitmap, counterBitMap: Bitmap) {
        //draw mancala
        val mancalaRect = RectF(
            mancala.startPoint.x,
            mancala.startPoint.y,
            mancala.endPoint.x,
            mancala.endPoint.y
        )
        canvas.drawBitmap(
            mancalaBitMap,
            null,
            mancalaRect,
            paint
        )

        //draw counter
        val counterRect = RectF(
            mancala.counterStartPoint.x,
            mancala.counterStartPoint.y,
            mancala.counterEndPoint.x,
            mancala.counterEndPoint.y
        )
        canvas.drawBitmap(
            counterBitMap,
            null,
            counterRect,
            paint
        )
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        //board
        val boardBitmap = this.resources.getDrawable(R.drawable.mancala_board_bg).toBitmap()
        canvas?.drawBitmap(
            boardBitmap,
            null,
            RectF(
                boardData.boundaryPoints.first.x,
                boardData.boundaryPoints.first.y,
                boardData.boundaryPoints.second.x,
                boardData.boundaryPoints.second.y
            ),
            paint
        )

        // Drawables are turned into bitmaps on every onDraw call, and each bitmap is reused for
        // all holes in this pass.
        val holeBitmap = this.resources.getDrawable(R.drawable.hole).toBitmap()
        val counterBitmap = this.resources.getDrawable(R.drawable.btn_bg_small).toBitmap()
        // Index i draws the same position for both players, so holeCount is a per-player count.
        for (i in 0 until boardData.holeCount) {
            //player one hole
            val hole = boardData.getHole(Player.PLAYER_ONE, i)
            drawHole(hole, canvas!!, holeBitmap, counterBitmap)

            //player two hole
            drawHole(boardData.getHole(Player.PLAYER_TWO, i), canvas, holeBitmap, counterBitmap)
        }

        val mancalaBitmap = this.resources.getDrawable(R.drawable.mancala).toBitmap()

        //player one mancala
        drawMancala(boardData.getMancala(Player.PLAYER_ONE), canvas!!, mancalaBitmap, counterBitmap)

        //player two mancala
        drawMancala(boardData.getMancala(Player.PLAYER_TWO), canvas, mancalaBitmap, counterBitmap)
    }
}
