package com.cyvito.core.timeline

import com.cyvito.core.model.AudioClip
import com.cyvito.core.model.CharacterTrack
import com.cyvito.core.model.EventType
import com.cyvito.core.model.Scene
import com.cyvito.core.model.TrackEvent
import com.cyvito.core.model.TransformSample
import java.util.UUID

/**
 * Pure edit operations on character tracks and scenes (punch-in / punch-out,
 * range clear, range delete, truncation).
 */
object TrackEditing {

    /** Copy [old] dropping anything at/after [t0] — the prefix that survives a re-record from t0. */
    fun punchIn(old: CharacterTrack, t0: Long): CharacterTrack {
        val nt = CharacterTrack(old.castId, old.initial)
        old.samples.forEach { if (it.t < t0) nt.samples.add(it) }
        old.events.forEach { if (it.t < t0) nt.events.add(it) }
        return nt
    }

    /**
     * Punch-out stitch: keep the re-recorded [working] up to [tStop], then restore
     * the original track [old] after [tStop], reconciling state events at the
     * re-entry point.
     */
    fun punchOut(working: CharacterTrack, old: CharacterTrack, tStop: Long): CharacterTrack {
        val nt = CharacterTrack(old.castId, working.initial)

        nt.samples.addAll(working.samples.filter { it.t <= tStop })

        val orgSuffix = old.samples.filter { it.t > tStop }
        if (orgSuffix.isNotEmpty()) {
            // Re-entry transform = the original path's value at tStop+1. Seed a
            // sample there, then continue with the original samples.
            val re = tStop + 1
            val g = StageEvaluator.transformAt(old, re)
            nt.samples.add(TransformSample(re, g.x, g.y, g.rot, g.scale))
            // The original sample at exactly re is skipped because the seeded sample already
            // stands at that time.
            nt.samples.addAll(orgSuffix.filter { it.t > re })
        }

        nt.events.addAll(working.events.filter { it.t <= tStop })
        // Reconcile state values at re-entry with those of the original track.
        val re = tStop + 1
        val stateFix = mutableListOf<TrackEvent>()
        for (type in EventType.STATE_TYPES) {
            val want = StageEvaluator.stateValue(old, type, re)
            // nt holds only working events up to tStop here, so this is the state the re-recording
            // leaves in force at re.
            val have = StageEvaluator.stateValue(nt, type, re)
            if (want != null && want != have) stateFix.add(TrackEvent(re, type, want))
        }
        nt.events.addAll(stateFix)
        // Events at exactly re are not copied. For state types, the reconcile events above stand
        // in for them.
        nt.events.addAll(old.events.filter { it.t > re })

        sortTrack(nt)
        return nt
    }

    fun sortTrack(t: CharacterTrack) {
        // sortBy is stable, so samples or events sharing a time keep their insertion order.
        if (t.samples.size > 1) t.samples.sortBy { it.t }
        if (t.events.size > 1) t.events.sortBy { it.t }
    }

    /**
     * Clear a character's path between [a] and [b] and hold its pose at the pose
     * at [a]. Only action events are removed in range; state events are preserved.
     */
    fun clearTrackRange(track: CharacterTrack, a: Long, b: Long) {
        // Poses are captured before removal because removal changes the interpolated values at a
        // and b.
        val poseIn = StageEvaluator.transformAt(track, a)
        val poseOut = StageEvaluator.transformAt(track, b)
        val hadSamplesAfter = track.samples.any { it.t > b }

        // The range is inclusive at both ends.
        track.samples.removeAll { it.t in a..b }
        track.events.removeAll { it.t in a..b && it.type == "action" }

        track.samples.add(TransformSample(a, poseIn.x, poseIn.y, poseIn.rot, poseIn.scale))
        // Freeze the rest of the cleared range at the original pose-in.
        if (hadSamplesAfter) {
            track.samples.add(TransformSample(b, poseIn.x, poseIn.y, poseIn.rot, poseIn.scale))
        }
        // Resume the remainder showing the original position: original samples after b stay,
        // re-entry is seeded at b+1 when there were samples after the cleared range.
        if (hadSamplesAfter) {
            track.samples.add(TransformSample(b + 1, poseOut.x, poseOut.y, poseOut.rot, poseOut.scale))
        }
        sortTrack(track)
    }

    /**
     * Delete the range between [aIn] and [bIn] of a scene, shrinking its duration.
     * Structure before survives up to the cut; structure after shifts back by the
     * deleted span; everything inside the range disappears.
     */
    fun deleteRange(scene: Scene, aIn: Long, bIn: Long) {
        val a = aIn.coerceIn(0L, scene.durationMs)
        // b is clamped to at least a, so delta is never negative. An empty or reversed range
        // returns with no change.
        val b = bIn.coerceIn(a, scene.durationMs)
        val delta = b - a
        if (delta <= 0L) return

        scene.tracks.forEach { cutTrack(it, a, b) }

        val newClips = ArrayList<AudioClip>()
        for (c in scene.clips) {
            val cs = c.startMs
            val ce = c.endMs
            when {
                ce <= a -> newClips.add(c)                              // entirely before
                cs >= b -> newClips.add(c.copy(startMs = cs - delta))   // entirely after
                cs >= a && ce <= b -> { /* entirely inside -> removed */ }
                // Example: a clip at 100..500 cut at 200..300 (delta 100) becomes a head of
                // 100..200 and a tail that starts at 200 with source offset +200 and duration 200.
                cs < a && ce > b -> {                                   // spans the whole cut
                    newClips.add(c.copy(durationMs = a - cs))
                    newClips.add(c.copy(
                        id = newId(),
                        sourceOffsetMs = c.sourceOffsetMs + (b - cs),
                        startMs = a,
                        durationMs = ce - b))
                }
                // Branch order matters: ce <= a and the spanning case are already excluded, so
                // here a <= ce <= b.
                cs < a -> newClips.add(c.copy(durationMs = a - cs))     // head survives
                else -> newClips.add(c.copy(                            // tail survives
                    startMs = a,
                    sourceOffsetMs = c.sourceOffsetMs + (b - cs),
                    durationMs = ce - b))
            }
        }
        scene.clips.clear()
        // Drops any clip left with no length.
        scene.clips.addAll(newClips.filter { it.durationMs > 0L })
        scene.durationMs -= delta
    }

    /**
     * Cut a single character track's samples + events between [a] and [b] and shift
     * the rest left by (b - a). Pose and state at the seam are reconstructed via
     * StageEvaluator.
     */
    private fun cutTrack(track: CharacterTrack, a: Long, b: Long) {
        val delta = b - a
        // Pose and state at a and b are read before any mutation, because removing samples changes
        // what the evaluator interpolates.
        val gA = StageEvaluator.transformAt(track, a)
        val gB = StageEvaluator.transformAt(track, b)
        val statesAtB = EventType.STATE_TYPES.associateWith { StageEvaluator.stateValue(track, it, b) }
        val statesBeforeA = EventType.STATE_TYPES.associateWith { StageEvaluator.stateValue(track, it, a - 1) }

        val hadSamplesAfter = track.samples.any { it.t > b }
        val newSamples = ArrayList<TransformSample>()
        for (s in track.samples) if (s.t < a) newSamples.add(s)
        if (newSamples.isNotEmpty() || hadSamplesAfter) {
            newSamples.add(TransformSample(a, gA.x, gA.y, gA.rot, gA.scale))
        }
        if (hadSamplesAfter) {
            // Seam: re-enter at b's value at a+1, then continue with the original
            // samples after b shifted back by delta.
            newSamples.add(TransformSample(a + 1, gB.x, gB.y, gB.rot, gB.scale))
            for (s in track.samples.filter { it.t > b }) {
                newSamples.add(s.copy(t = s.t - delta))
            }
        } else if (newSamples.isNotEmpty() && (gB.x != gA.x || gB.y != gA.y)) {
            // No samples after the range, but the position at b differs from a —
            // hold it there to the end.
            newSamples.add(TransformSample(a + 1, gB.x, gB.y, gB.rot, gB.scale))
        }

        val newEvents = ArrayList<TrackEvent>()
        for (e in track.events) if (e.t < a) newEvents.add(e)
        // A state event is written at a only where the value in force at b differs from the one
        // kept from before a (events at a itself are cut), so unchanged states add no event.
        for ((type, value) in statesAtB) {
            if (value != null && value != statesBeforeA[type]) newEvents.add(TrackEvent(a, type, value))
        }
        for (e in track.events.filter { it.t > b }) {
            newEvents.add(e.copy(t = e.t - delta))
        }

        track.samples.clear()
        val seen = HashSet<Long>()
        // Keeps the first sample per time. A sample originally at b+1 shifts to a+1 and is dropped
        // in favour of the seam sample, e.g. a=200, b=300: sample 301 lands on 201.
        for (s in newSamples) if (seen.add(s.t)) track.samples.add(s)
        track.events.clear()
        track.events.addAll(newEvents)
        sortTrack(track)
    }

    /** Keep [0, newDurationMs), discarding the tail. */
    fun trimScene(scene: Scene, newDurationMs: Long) {
        if (newDurationMs >= scene.durationMs) return
        // A negative target coerces to 0, which deletes the whole scene content.
        deleteRange(scene, newDurationMs.coerceAtLeast(0L), scene.durationMs)
    }

    /** Truncate all tracks and clips of the scene at time [t] and set its duration to [t]. */
    fun truncateFrom(scene: Scene, t: Long) {
        scene.tracks.forEach { tr ->
            tr.samples.removeAll { it.t > t }
            tr.events.removeAll { it.t > t }
        }
        val survivors = scene.clips.mapNotNull { c ->
            when {
                c.startMs >= t -> null
                c.endMs > t -> c.copy(durationMs = t - c.startMs)
                else -> c
            }
        }
        scene.clips.clear()
        scene.clips.addAll(survivors)
        scene.durationMs = t
    }

    /**
     * The first 12 characters of a random UUID's text form are 8 hex digits, a hyphen and 3 more.
     */
    fun newId(): String = UUID.randomUUID().toString().substring(0, 12)
}
