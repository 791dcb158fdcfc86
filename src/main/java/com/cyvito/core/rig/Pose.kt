package com.cyvito.core.rig

/**
 * Character pose: rotations, offsets and deformations of the individual rig parts.
 */
data class Pose(
    val bodyDy: Float = 0f,     // vertical body offset
    val bodyRot: Float = 0f,    // body rotation (rad)
    val squashX: Float = 1f,
    val squashY: Float = 1f,
    val headTilt: Float = 0f,
    val armL: Float = 0.25f,    // limb angles (rad)
    val armR: Float = -0.25f,
    val forearmL: Float = 0f,
    val forearmR: Float = 0f,
    val legL: Float = 0.08f,
    val legR: Float = -0.08f,
    val mouth: Float = 0f,      // mouth openness
)
