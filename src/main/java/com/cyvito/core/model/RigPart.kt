package com.cyvito.core.model

import kotlinx.serialization.Serializable

/**
 * One part of a rig.
 */
@Serializable
data class RigPart(
    val name: String,
    val image: String,          // asset filename
    val pivotX: Float,          // where the rotation axis sits inside the image (screen px)
    val pivotY: Float,
    val parent: String? = null, // parent part name, or null
    val attachX: Float = 0f,    // bind-pose offset of this pivot relative to parent pivot (screen px)
    val attachY: Float = 0f,
    val z: Int = 0              // draw order; higher draws on top
)
