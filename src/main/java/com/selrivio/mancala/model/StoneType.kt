/*
 * Four stone variants, told apart only by name; Stone pairs one with a View.
 */
package com.selrivio.mancala.model

enum class StoneType {
    TYPE_1,
    TYPE_2,
    TYPE_3,
    TYPE_4
}
