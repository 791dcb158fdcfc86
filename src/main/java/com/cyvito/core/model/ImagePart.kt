package com.cyvito.core.model

import kotlinx.serialization.Serializable

/** An image with its position and size. */
@Serializable
data class ImagePart(
    val image: String,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
)
