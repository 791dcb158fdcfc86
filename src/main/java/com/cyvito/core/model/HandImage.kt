/*
 * Holds a serializable image with its box plus a separate wrist point.
 */
package com.cyvito.core.model

import kotlinx.serialization.Serializable

@Serializable
data class HandImage(
    val image: String,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
    val wristX: Float,
    val wristY: Float,
)
