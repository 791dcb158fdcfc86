package com.cyvito.core.timeline

/**
 * Null means no value, distinct from any Float such as zero.
 */
fun interface MouthSource {
    /**
     * Mouth-open value at [sceneTimeMs] for [castId], or null if none is
     * available.
     */
    fun mouth(castId: String, sceneTimeMs: Long): Float?
}
