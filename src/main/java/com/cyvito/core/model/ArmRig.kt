package com.cyvito.core.model

import kotlinx.serialization.Serializable

/**
 * One arm of a view puppet: side "L"/"R", drawn in [front] of the body or behind it, with its
 * joints (fractions of the box) and the images of its three parts. [main] null = chosen by side.
 */
@Serializable
data class ArmRig(
    val side: String,
    val front: Boolean = false,
    val main: Boolean? = null,
    val raiseDir: Int = 0,
    val shoulderX: Float,
    val shoulderY: Float,
    val elbowX: Float,
    val elbowY: Float,
    val wristX: Float,
    val wristY: Float,
    val upper: ImagePart,
    val fore: ImagePart,
    val hand: ImagePart,
)
