/*
 * A player's store count, raised by sowing, captures and end sweeps.
 */
package com.selrivio.mancala.ai

class Store(var value: Int) {

    fun increment() {
        value++
    }
}
