/*
 * Serializable snapshot of position, rotation and scale at time t.
 */
package com.cyvito.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TransformSample(
    val t: Long,
    val x: Float,
    val y: Float,
    val rot: Float,
    val scale: Float
)
