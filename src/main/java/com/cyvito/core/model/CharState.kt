/*
 * Holds one character's position, rotation, scale, layering, visibility, expression, walking flag
 * and view as an immutable serializable value.
 */
package com.cyvito.core.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding fill any field missing from the serialized input.
 */
@Serializable
data class CharState(
    val x: Float = 640f, val y: Float = 576f,
    val rot: Float = 0f, val scale: Float = 1f,
    val flip: Boolean = false, val z: Int = 0,
    val visible: Boolean = true,
    val expression: String = "HAPPY",
    val walking: Boolean = false,
    val view: String = "front",
)
