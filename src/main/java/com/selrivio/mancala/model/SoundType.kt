/*
 * Gives each sound a fixed numeric id and maps an id back to its enum through a map filled once
 * when the companion object initialises.
 */
package com.selrivio.mancala.model

enum class SoundType(private val id: Int) {
    STONE_DROP(1),
    WIN_GAME(2),
    LOOSE_GAME(3),
    CAPTURE(4),
    FREE_TURN(5),
    CHAT(6);

    fun id(): Int {
        return id
    }

    companion object {
        /**
         * The lookup is forced with !!, so an id outside 1..6 throws NullPointerException instead
         * of returning null.
         */
        fun valueOf(id: Int): SoundType {
            return sounds[id]!!
        }

        private val sounds = HashMap<Int, SoundType>()

        init {
            for (type in values()) {
                sounds[type.id] = type
            }
        }
    }
}
