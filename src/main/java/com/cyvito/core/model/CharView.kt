package com.cyvito.core.model

/**
 * มุมมองของตัวละคร (ค่าของ `CharState.view`)
 */
object CharView {
    const val FRONT = "front"
    const val ANGLE = "angle"
    const val SIDE = "side"
    const val BACK = "back"
    const val SIDE_L = "side_left"
    const val ANGLE2 = "angle2"
    /**
     * JUMP is left out of TURN_ORDER, so turning never reaches it.
     */
    const val JUMP = "jump"

    // ลำดับมุมมองเมื่อหมุนตัว
    val TURN_ORDER = listOf(FRONT, ANGLE, SIDE, BACK, SIDE_L, ANGLE2)
}
