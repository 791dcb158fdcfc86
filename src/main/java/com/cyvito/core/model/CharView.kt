package com.cyvito.core.model

/**
 * Character views (the values of `CharState.view`).
 */
object CharView {
    const val FRONT = "front"
    const val ANGLE = "angle"
    const val SIDE = "side"
    const val BACK = "back"
    const val SIDE_L = "side_left"
    const val ANGLE_L = "angle2"
    /**
     * JUMP is left out of TURN_ORDER, so turning never reaches it.
     */
    const val JUMP = "jump"

    // The order of the views as the character turns.
    val TURN_ORDER = listOf(FRONT, ANGLE, SIDE, BACK, SIDE_L, ANGLE_L)
}
