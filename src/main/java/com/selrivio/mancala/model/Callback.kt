/*
 * Single-method listener that hands back any number of nullable values.
 */
package com.selrivio.mancala.model

interface Callback {
    fun call(vararg data: Any?)
}
