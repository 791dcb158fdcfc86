package com.cyvito.core.model

import kotlinx.serialization.Serializable

/** A leg image placed in the view's box (fractions), swung about its hip pivot. */
@Serializable
data class LegPart(
    val image: String,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
    val pivotX: Float,
    val pivotY: Float,
)
