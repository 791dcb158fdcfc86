package com.cyvito.core.model

import kotlinx.serialization.Serializable

/** Initial state, transform samples and events of one cast member. */
@Serializable
data class CharacterTrack(
    val castId: String,
    var initial: CharState = CharState(),
    val samples: MutableList<TransformSample> = mutableListOf(),
    val events: MutableList<TrackEvent> = mutableListOf(),
) {
    /** Copy that shares the initial state but owns new sample and event lists. */
    fun deepCopy(): CharacterTrack = CharacterTrack(
        castId = castId,
        initial = initial,
        samples = samples.toMutableList(),
        events = events.toMutableList(),
    )
}
