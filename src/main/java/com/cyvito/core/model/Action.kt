/*
 * Names the built-in actions as string constants, lists them in ALL, and gives each a fixed play
 * length.
 */
package com.cyvito.core.model

// Built-in action types.
object Action {
    const val JUMP = "JUMP"
    const val WAVE = "WAVE"
    const val SPIN = "SPIN"
    const val DANCE = "DANCE"
    const val TALK = "TALK"
    const val BOW = "BOW"

    const val POINT = "POINT"

    val ALL = listOf(JUMP, WAVE, SPIN, DANCE, TALK, BOW, POINT)

    // Duration of a discrete action, in ms.
    fun durationMs(action: String): Long = when (action) {
        JUMP -> 700
        WAVE -> 1500
        SPIN -> 800
        DANCE -> 2400
        TALK -> 1500
        BOW -> 1200
        POINT -> 1600
        else -> 1000
    }
}
