package com.selrivio.mancala.view.utils

import android.view.animation.Interpolator

/**
 * Damped spring: overshoots and settles at 1. amplitude sets how fast the swing dies out,
 * frequency how many swings there are.
 */
class SpringInterpolator(private val amplitude: Double, private val frequency: Double) : Interpolator {
    override fun getInterpolation(time: Float): Float =
        (1 - Math.exp(-time / amplitude) * Math.cos(frequency * time)).toFloat()
}
