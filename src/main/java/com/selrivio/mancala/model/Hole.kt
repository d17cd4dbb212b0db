/*
 * Models one pit of the board: its rectangle, the rectangle of its count label, and the stones it
 * holds. The stones are kept in a list whose size is written into tvScoreView after every change.
 * Stones are added at the end or the front and removed from the end, so stones added with
 * addStoneAtBottom are the last to leave. The animation methods build AnimatorSets for stone views
 * without starting them, and randomPoint picks a spot inside the round hole for a stone.
 */
package com.selrivio.mancala.model

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.widget.TextView
import com.selrivio.mancala.dao.SinglePlayerDao
import java.util.LinkedList
import java.util.Random

class Hole(val position: Int, val player: Player, val startPoint: Point, val endPoint: Point, val counterStartPoint: Point, val counterEndPoint: Point) {

    /**
     * Must be set before any add or remove call, since those calls dereference it with !!.
     */
    var tvScoreView: TextView? = null
    var stones: LinkedList<Stone> = LinkedList<Stone>()

    fun addStone(stone: Stone) {
        stones.add(stone)
        tvScoreView!!.text = stones.size.toString()
    }

    fun addStoneAtBottom(stone: Stone) {
        stones.addFirst(stone)
        tvScoreView!!.text = stones.size.toString()
    }

    fun animStoneToEndPoint(stone: Stone, endPoint: Point): AnimatorSet {
        val animatorSet = AnimatorSet()
        val y = stone.view.y
        val x = stone.view.x
        val moveX = ObjectAnimator.ofFloat(stone.view, "translationX", x, endPoint.x)
        val moveY = ObjectAnimator.ofFloat(stone.view, "translationY", y, endPoint.y)
        animatorSet.playTogether(moveX, moveY)
        animatorSet.duration = 400
        return animatorSet
    }

    fun animStonesToCounter(targetedHole: Hole): AnimatorSet {
        val animatorSet = AnimatorSet()
        val animators: ArrayList<Animator> = ArrayList<Animator>()
        // Every stone moves by the same vertical distance, from this hole's centre to the target's
        // counter end y, so the pile keeps its shape.
        for (stone in stones) {
            val animation = ObjectAnimator.ofFloat(
                stone.view,
                "translationY",
                stone.view.y,
                stone.view.y + (targetedHole.counterEndPoint.y - this.holeCenterPoint().y)
            )
            animation.duration = 250
            animators.add(animation)
        }
        animatorSet.playTogether(animators)

        return animatorSet
    }

    fun counterCenterPoint() : Point {
        return Point(
            counterStartPoint.x + (counterEndPoint.x - counterStartPoint.x) / 2,
            counterStartPoint.y + (counterEndPoint.y - counterStartPoint.y) / 2
        )
    }

    fun height() : Float {
        return endPoint.y - startPoint.y
    }

    fun holeCenterPoint() : Point {
        return Point(
            startPoint.x + width() / 2,
            startPoint.y + height() / 2
        )
    }

    fun isEmpty(): Boolean {
        return (stones.size == 0)
    }

    fun randomPoint(): Point {
        val cP = holeCenterPoint()
        val sW = stoneWidth()
        val h = height()
        val sH = stoneHeight()

        // y is the bound passed to nextInt, which needs a positive value; when the hole is no
        // taller than a stone, it falls back to the centre y, or to 1.
        var y = if (h.toInt() - sH > 0) {
            h.toInt() - sH
        } else {
            if (cP.y.toInt() > 0) {
                cP.y.toInt()
            } else {
                1
            }
        }
        // randomY lies between the hole's top and one stone height above its bottom.
        val randomY = cP.y - h / 2 + Random().nextInt(y)

        // half width of the round hole at height randomY
        val d = (h.toDouble() / 2) * (h.toDouble() / 2) - ((randomY - cP.y) * (randomY - cP.y)).toDouble()
        val cX = if (d > 0) Math.sqrt(d) else 0.0

        // Points below the centre by more than half a stone width take a range shifted right by sW
        // and then moved back by sW. Other points use the span from cP.x - cX to cP.x + cX - sW.
        // Example: a hole from (0,0) to (90,90) has centre (45,45) and sW 30. For randomY 45, cX
        // is 45 and the else branch runs, so x = 0 + nextInt(60), which is 0 to 59.
        var x = if (randomY > cP.y + sW / 2) {
            val sX = (cP.x - cX + sW).toInt()
            val eX = (cP.x + cX).toInt()

            if (eX == sX) {
                sX.toFloat() - sW
            } else {

                if (eX >= sX) {
                    (sX + (Random().nextInt(
                        if (eX - sX > 0) eX - sX else 1) ) - sW).toFloat()
                } else {
                    if (eX != cP.x.toInt())
                        cP.x + (Random().nextInt(
                        if (eX - cP.x.toInt() > 0) eX - cP.x.toInt() else 1) ) - sW
                    else
                        cP.x - sW
                }
            }
        } else {
            val sX = (cP.x - cX).toInt()
            val eX = (cP.x + cX - sW).toInt()
            if (eX == sX) {
                sX.toFloat()
            } else {
                if (sX >= eX) {
                    if (sX == cP.x.toInt()) {
                        cP.x
                    } else {
                        (sX + (Random().nextInt(
                        if (cP.x.toInt() - sX > 0) cP.x.toInt() - sX else 1)
                        )).toFloat()
                    }
                } else {
                    (sX + (Random().nextInt(
                        if (eX - sX > 0) eX - sX else 1)
                            )).toFloat()
                }
            }

        }

        // When either coordinate is zero, the values used are recorded through
        // SinglePlayerDao.insertViewState before the point is returned.
        if (x == 0f || randomY == 0f) {
            SinglePlayerDao.insertViewState(
                null, "HOLE:${this.position},XY: (${x},${randomY}), CP: (${cP.x},${cP.y}), H: ${h}, SH: ${sH}" +
                        "CX: ${cX}, SW: ${sW}")
        }
        return Point(x, randomY)
    }

    fun removeAllStones() : LinkedList<Stone> {
        // The old list goes to the caller whole and the hole gets a fresh empty one, so later
        // changes to either list do not affect the other.
        val removedStones = stones
        stones = LinkedList()
        tvScoreView!!.text = stones.size.toString()
        return removedStones
    }

    fun removeStone() : Stone {
        // Throws NoSuchElementException on an empty hole, so check isEmpty first.
        val stone = stones.removeLast()
        tvScoreView!!.text = stones.size.toString()
        return stone
    }

    fun stoneHeight() : Int {
        return (height() / 3).toInt()
    }

    fun stoneWidth() : Int {
        return (width() / 3).toInt()
    }

    fun width() : Float {
        return endPoint.x - startPoint.x
    }

}
