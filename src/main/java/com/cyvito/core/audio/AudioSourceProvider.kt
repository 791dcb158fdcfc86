package com.cyvito.core.audio

/** Resolves a clip's source id to PCM + envelope. */
interface AudioSourceProvider {
    fun samples(sourceId: String): ShortArray?
    /**
     * Null means there is no envelope. ClipMouthSource skips such clips.
     */
    fun envelope(sourceId: String): Envelope?
}
