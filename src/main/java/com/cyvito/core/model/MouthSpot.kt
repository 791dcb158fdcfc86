package com.cyvito.core.model

import kotlinx.serialization.Serializable

/** A spot on the drawn body (mouth or eye): centre [x], [y] and width [w], as fractions of the image box. */
@Serializable
data class MouthSpot(
    val x: Float = 0.5f,
    val y: Float = 0.2f,
    val w: Float = 0.16f,
)
