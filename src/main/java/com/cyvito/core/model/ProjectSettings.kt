/*
 * Serializable project defaults for frame rate, audio sample rate, music and footsteps.
 */
package com.cyvito.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * music and musicVolume serialize under the keys musicOn and musicLevel.
 */
@Serializable
data class ProjectSettings(
    val fps: Int = 30,
    val sampleRate: Int = 44100,
    @SerialName("musicOn") val music: Boolean = false,
    @SerialName("musicLevel") val musicVolume: Float = 0.05f,
    val footsteps: Boolean = true
)
