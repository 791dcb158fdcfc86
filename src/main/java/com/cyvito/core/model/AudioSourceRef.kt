package com.cyvito.core.model

import kotlinx.serialization.Serializable

/**
 * Reference to an audio source: its id, file name, sample rate and length in samples.
 * Only this metadata is serialized.
 */
@Serializable
data class AudioSourceRef(
    val id: String,
    val file: String,
    val sampleRate: Int = 44_100,
    val lengthSamples: Long = 0L,
)
