package com.selrivio.mancala.model

/**
 * A screen position in pixels. Firebase writes it through the public getters.
 */
class Point(val x: Float, val y: Float)
