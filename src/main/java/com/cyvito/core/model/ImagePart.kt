package com.cyvito.core.model

import kotlinx.serialization.Serializable

/** Картинка + позиция/размер. */
@Serializable
data class ImagePart(
    val image: String,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
)
