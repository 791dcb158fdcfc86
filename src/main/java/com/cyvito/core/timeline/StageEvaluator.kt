package com.cyvito.core.timeline

import com.cyvito.core.model.Action
import com.cyvito.core.model.CharState
import com.cyvito.core.model.CharacterTrack
import com.cyvito.core.model.Scene
import com.cyvito.core.model.TransformSample
import kotlin.math.hypot

/**
 * Resolves a scene into a fully evaluated frame at any time in ms.
 * Pure Kotlin, no Android APIs.
 */
object StageEvaluator {

    data class Tf(val x: Float, val y: Float, val rot: Float, val scale: Float)

    /**
     * [mouthSource] maps a character → mouth power[0,1] at time t, or null if it
     * isn't talking.
     */
    // castId → replacement track, or null to keep the scene's own track.
    fun evaluate(
        scene: Scene,
        timeMs: Long,
        mouthSource: MouthSource? = null,
        trackOverride: (String) -> CharacterTrack? = { null },
    ): StageFrame {
        val frames = scene.tracks.map { track ->
            evaluateTrack(trackOverride(track.castId) ?: track, timeMs, mouthSource)
        }
        // Draw order: by y, then authored z, then original index (stable).
        val ordered = frames.withIndex()
            .sortedWith(compareBy({ it.value.y }, { it.value.z }, { it.index }))
            .map { it.value }
        return StageFrame(
            scene.id, scene.backgroundId, scene.backgroundFit, timeMs,
            ordered,
        )
    }

    fun evaluateTrack(
        track: CharacterTrack,
        t: Long,
        mouthSource: MouthSource?,
    ): CharFrame {
        val initial = track.initial
        val tf = transformAt(track, t)
        val vel = velocityAt(track.samples, t)
        // Speed in px/s. Example: velocity (60, 80) → 100, which is above WALK_SPEED_THRESHOLD, so
        // the character walks.
        val speed = hypot(vel.first.toDouble(), vel.second.toDouble()).toFloat()

        // Replay events up to t; the last event of each type wins.
        var expr = initial.expression
        var flip = initial.flip
        var z = initial.z
        var visible = initial.visible
        var walk = initial.walking
        var view = initial.view
        var activeAction: String? = null
        var activeStart = 0L
        // Events must be sorted by t; the loop stops at the first event after t, so a later
        // out-of-order event is never seen.
        for (ev in track.events) {
            if (ev.t > t) break
            when (ev.type) {
                "expr" -> expr = ev.value
                "flip" -> flip = ev.value == "1"
                "z" -> z = ev.value.toIntOrNull() ?: z
                "visible" -> visible = ev.value == "1"
                "walk" -> walk = ev.value == "1"
                "view" -> view = ev.value
                "action" -> { activeAction = ev.value; activeStart = ev.t }
            }
        }
        var actionId: String? = activeAction
        var elapsed = 0L
        if (actionId != null) {
            elapsed = t - activeStart
            // An action expires after its duration. actionId becomes null, but elapsed still
            // counts from the action's start.
            if (elapsed >= Action.durationMs(actionId)) actionId = null
        }
        // Auto-walk: moving faster than the threshold counts as walking.
        walk = walk || speed > WALK_SPEED_THRESHOLD

        var mouth = mouthSource?.mouth(track.castId, t)
        // Decided from the mouth source alone, before the TALK flap below, so a TALK action never
        // sets talking.
        val talking = mouth != null && mouth > 0.05f
        if (actionId == "TALK") {
            // Synthesized flap when no real speech drives the mouth.
            val phase = (elapsed / 110) % 2
            // maxOf keeps real speech when it is louder than the flap.
            mouth = maxOf(mouth ?: 0f, 0.1f + 0.8f * phase)
        }

        return CharFrame(
            castId = track.castId,
            x = tf.x, y = tf.y, rot = tf.rot, scale = tf.scale,
            flip = flip, z = z, visible = visible,
            expression = expr, walking = walk, speed = speed,
            action = actionId, actionElapsedMs = elapsed,
            mouth = (mouth ?: 0f).coerceIn(0f, 1f), speaking = talking,
            timeMs = t, view = view, vx = vel.first, vy = vel.second,
        )
    }

    // --- interpolation helpers ---

    fun transformAt(track: CharacterTrack, t: Long): Tf {
        val s = track.samples
        val i0 = track.initial
        // With no samples, or before the first one, the authored initial pose applies.
        if (s.isEmpty() || t < s[0].t) return Tf(i0.x, i0.y, i0.rot, i0.scale)
        val i = lastIndexAtOrBefore(s, t)
        val a = s[i]
        if (i == s.lastIndex) return Tf(a.x, a.y, a.rot, a.scale) // hold last pose
        val b = s[i + 1]
        if (b.t - a.t > MAX_INTERP_GAP_MS) return Tf(a.x, a.y, a.rot, a.scale) // long gap: step, don't glide
        val span = b.t - a.t
        // Guards against dividing by zero. Example: a.t=1000, b.t=1200, t=1050 → f=0.25.
        val f = if (span == 0L) 1f else (t - a.t).toFloat() / span
        return Tf(
            a.x + (b.x - a.x) * f,
            a.y + (b.y - a.y) * f,
            a.rot + (b.rot - a.rot) * f,
            a.scale + (b.scale - a.scale) * f,
        )
    }

    /** Linear state at time t, as a CharState. */
    fun stateAt(track: CharacterTrack, t: Long): CharState {
        val tf = transformAt(track, t)
        // z/visible/flip are evaluateTrack's replayed outputs — reuse, don't re-derive.
        val f = evaluateTrack(track, t, null)
        val i0 = track.initial
        // Uses only authored walk events, so the speed-based auto-walk from evaluateTrack is left
        // out of the state.
        val walkValue = stateValue(track, "walk", t)
        return i0.copy(
            x = tf.x, y = tf.y, rot = tf.rot, scale = tf.scale,
            flip = f.flip, z = f.z, visible = f.visible,
            expression = f.expression,
            walking = if (walkValue != null) walkValue == "1" else track.initial.walking,
            view = f.view,
        )
    }

    /** Last value of an event type at/before t, or null if never set. */
    fun stateValue(track: CharacterTrack, type: String, t: Long): String? {
        var v: String? = null
        for (ev in track.events) {
            if (ev.t > t) break
            if (ev.type == type) v = ev.value
        }
        return v
    }

    /** Screen-space px/s. */
    fun velocityAt(s: List<TransformSample>, t: Long): Pair<Float, Float> {
        // A velocity needs two samples.
        if (s.size < 2 || t < s[0].t) return 0f to 0f
        var i = lastIndexAtOrBefore(s, t)
        if (i >= s.lastIndex) {
            if (t - s[i].t > LIVE_TAIL_MS) return 0f to 0f // past the last sample: it stopped
        } else {
            if (s[i + 1].t - s[i].t > MAX_INTERP_GAP_MS) {
                return 0f to 0f // we are inside the gap: it stands still
            }
            // Inside a short gap, the segment ending at the next sample is used.
            i += 1
        }
        // Average over up to the last 150ms, including a point only if its gap
        // to the previous sample is short too.
        var j = i - 1
        // Walks back until a sample lies at least 150 ms before s[i], or the previous gap is too
        // long. Example: samples at 0,100,200 with i=2 → j=0.
        while (j > 0 && s[i].t - s[j].t < 150 && s[j].t - s[j - 1].t <= MAX_INTERP_GAP_MS) j--
        val a = s[j]
        val b = s[i]
        // At least 1 ms, so equal timestamps cannot divide by zero. Example: dx=30 over 150 ms →
        // 200 px/s.
        val dt = (b.t - a.t).coerceAtLeast(1)
        return ((b.x - a.x) / dt * 1000f) to ((b.y - a.y) / dt * 1000f)
    }

    /** Largest index with s[i].t <= t (s nonempty, caller checked bounds). */
    fun lastIndexAtOrBefore(s: List<TransformSample>, t: Long): Int {
        var lo = 0
        var hi = s.lastIndex
        // Fast path for t at or past the last sample.
        if (s[hi].t <= t) return hi
        while (lo < hi) {
            // Rounds mid up, so lo=mid always moves forward. If t is before s[0].t, this returns
            // 0.
            val mid = (lo + hi + 1) ushr 1
            if (s[mid].t <= t) lo = mid else hi = mid - 1
        }
        return lo
    }

    private fun nearlyEqual(a: Float, b: Float) = kotlin.math.abs(a - b) < 1e-3f

    /** Past the last sample by more than this, the velocity is zero. */
    const val LIVE_TAIL_MS = 120L

    /** Samples further apart than this are held, not interpolated. */
    const val MAX_INTERP_GAP_MS = 300L

    /** Speed (px/s) above which a character counts as walking. */
    const val WALK_SPEED_THRESHOLD = 90f
}
