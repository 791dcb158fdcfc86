/*
 * Serializable model of a clip taken from a source at sourceOffsetMs, lasting durationMs from
 * startMs, with playback settings.
 */
package com.cyvito.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AudioClip(
    val id: String,
    val sourceId: String,
    var sourceOffsetMs: Long,
    var durationMs: Long,
    var startMs: Long,
    var castId: String? = null,
    var effect: String = "normal",
    var gain: Float = 1.0f,
    var muted: Boolean = false
) {
    /**
     * Recomputed on each read, so edits to startMs or durationMs show up at once; for example,
     * 1000 + 500 gives 1500.
     */
    val endMs: Long get() = startMs + durationMs
}
