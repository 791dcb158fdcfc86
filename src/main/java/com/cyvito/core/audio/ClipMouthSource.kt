package com.cyvito.core.audio

import com.cyvito.core.model.Scene
import com.cyvito.core.timeline.MouthSource

/**
 * Drives lip-sync from the scene's audio clips. For a given cast member and
 * scene time, it finds the active unmuted clips for that cast member and reads
 * their envelopes, mapping level → mouth openness (the widest wins). Averages a
 * ~30 ms window for smooth opening/closing. Returns null when no clip with an
 * envelope is playing for the character at that instant.
 */
class ClipMouthSource(
    private val scene: Scene,
    private val provider: AudioSourceProvider,
) : MouthSource {

    override fun mouth(castId: String, sceneTimeMs: Long): Float? {
        var best: Float? = null
        for (clip in scene.clips) {
            if (clip.castId != castId || clip.muted) continue
            // endMs is exclusive.
            if (sceneTimeMs !in clip.startMs until clip.endMs) continue
            val env = provider.envelope(clip.sourceId) ?: continue
            // The envelope is indexed in source time. Start 2000, offset 500 and scene time 2300
            // read source ms 800.
            val srcMs = clip.sourceOffsetMs + (sceneTimeMs - clip.startMs)
            // Average three envelope steps (~10 ms each) for fluid mouth motion.
            val step = Envelope.STEP_MS
            // Neighbours outside the source read 0, so levels dip near the clip edges.
            val level = (env.at(srcMs - step) + env.at(srcMs) + env.at(srcMs + step)) / 3f
            // Per-clip gain scales the level, capped at 1.5x.
            val boosted = level * clip.gain.coerceAtMost(1.5f)
            val m = LipSync.mouthFromLevel(boosted)
            // An active but quiet clip still yields 0f, not null.
            best = maxOf(best ?: 0f, m)
        }
        return best
    }
}
