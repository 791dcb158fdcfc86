package com.cyvito.core.rig

/**
 * Póza postavy: rotace, posuny a deformace jednotlivých částí rigu.
 */
data class Pose(
    val bodyDy: Float = 0f,     // vertikální posun těla
    val bodyRot: Float = 0f,    // otočení těla (rad)
    val squashX: Float = 1f,
    val squashY: Float = 1f,
    val headTilt: Float = 0f,
    val armL: Float = 0.25f,    // úhely větví (rad)
    val armR: Float = -0.25f,
    val forearmL: Float = 0f,
    val forearmR: Float = 0f,
    val legL: Float = 0.08f,
    val legR: Float = -0.08f,
    val mouth: Float = 0f,      // otevřenost úst
)
