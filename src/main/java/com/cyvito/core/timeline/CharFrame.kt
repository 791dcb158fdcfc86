package com.cyvito.core.timeline

/**
 * A data class: frames compare by value; view, vx and vy may be omitted, taking defaults.
 */
data class CharFrame(
    val castId: String,
    val x: Float,
    val y: Float,
    val rot: Float,
    val scale: Float,
    val flip: Boolean,
    val z: Int,
    val visible: Boolean,
    val expression: String,
    val walking: Boolean,
    val speed: Float,
    val action: String?,
    val actionElapsedMs: Long,
    val mouth: Float,
    val speaking: Boolean,
    val timeMs: Long,
    // Depth axis: view defaults to "front"; vx/vy default to no motion.
    val view: String = "front",
    val vx: Float = 0f,
    val vy: Float = 0f,
)
