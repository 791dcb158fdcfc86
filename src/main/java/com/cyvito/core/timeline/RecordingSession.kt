package com.cyvito.core.timeline

import com.cyvito.core.audio.Envelope
import com.cyvito.core.model.AudioClip
import com.cyvito.core.model.AudioSourceRef
import com.cyvito.core.model.CharState
import com.cyvito.core.model.CharacterTrack
import com.cyvito.core.model.Project
import com.cyvito.core.model.Scene
import com.cyvito.core.model.TrackEvent
import com.cyvito.core.model.TransformSample

/**
 * Live recording of the puppet theater. The director moves the puppets during the
 * narration; everything is sampled on a session clock and then written back to the
 * scene tracks, together with the clips of the recorded audio.
 *
 * A single session can span several scenes thanks to [cutToScene], which closes
 * the current scene and opens one (new or existing) with a clean cut.
 */
class RecordingSession(val project: Project, startSceneIndex: Int, startLocalMs: Long) {

    /** A piece of the session set in one scene, in narration time. */
    data class Segment(
        val sceneId: String,
        val localStart: Long,      // scene time at which it starts
        val sessionStart: Long,    // session time at which it starts
        var sessionEnd: Long = -1  // session time at which it ends (-1 = in progress)
    )

    val segments = ArrayList<Segment>()

    private val working = HashMap<String, CharacterTrack>()  // current cast -> punch-in track
    private val originals = HashMap<String, CharacterTrack>() // pre-recording tracks per body
    private data class SpeakerSpan(val castId: String?, val from: Long) // session time
    private val speakers = mutableListOf<SpeakerSpan>()
    var finished = false
        private set

    init {
        val start = project.scenes[startSceneIndex]
        segments.add(Segment(start.id, startLocalMs, 0))
        // The initial span with no speaker means speakers.last() always exists.
        speakers.add(SpeakerSpan(null, 0))
    }

    val currentSegment: Segment get() = segments.last()
    val currentScene: Scene get() = project.scene(currentSegment.sceneId)!!
    val currentSceneIndex: Int get() = project.scenes.indexOfFirst { it.id == currentSegment.sceneId }

    /**
     * For example, localStart 3000, sessionStart 10000 and sessionMs 10500 give local 3500.
     */
    fun localMs(sessionMs: Long): Long =
        currentSegment.localStart + (sessionMs - currentSegment.sessionStart)

    fun workingTrack(castId: String): CharacterTrack? = working[castId]
    fun isRecordingCharacter(castId: String) = working.containsKey(castId)

    /** Activates a body for recording on the current scene (punch-in). */
    fun touch(castId: String, sessionMs: Long): CharacterTrack {
        // Punch-in and the pose snapshot happen only once per body until closeScene clears
        // working. After a cut, the next touch punches in again on the destination scene.
        working[castId]?.let { return it }
        val scene = currentScene
        val t = localMs(sessionMs)
        var track = scene.track(castId)
        if (track == null) { track = CharacterTrack(castId); scene.tracks.add(track) }
        // snapshot the current state at the punch-in boundary
        val here = StageEvaluator.stateAt(track, t)
        val working = TrackEditing.punchIn(track, t)
        // The snapshot sample at t holds the pose from the punch-in point until the first move.
        working.samples.add(TransformSample(t, here.x, here.y, here.rot, here.scale))
        // closeScene needs the pre-recording track to pass to punchOut.
        originals[castId] = track
        this.working[castId] = working
        return working
    }

    /** Moves a body by writing a sample at the current time. */
    fun move(castId: String, x: Float, y: Float, rot: Float, scale: Float, sessionMs: Long) {
        val track = touch(castId, sessionMs)
        val t = localMs(sessionMs)
        val last = track.samples.lastOrNull()
        // Samples must not go backwards in time. A move at the same or an earlier local time
        // replaces the last sample and keeps its time.
        if (last != null && last.t >= t) {
            // overwrite the last sample if it is not older than the current time
            track.samples[track.samples.lastIndex] = TransformSample(last.t, x, y, rot, scale)
        } else track.samples.add(TransformSample(t, x, y, rot, scale))
    }

    /** Adds a body to the current scene and makes it appear at the current time. */
    fun addCharacter(castId: String, state: CharState, sessionMs: Long) {
        val scene = currentScene
        val t = localMs(sessionMs)
        if (scene.track(castId) == null) {
            scene.tracks.add(CharacterTrack(castId,
                state.copy(visible = t <= 0)))            // visible right away only if it enters at the start of the scene
        }
        val tr = touch(castId, sessionMs)
        tr.samples.add(TransformSample(t, state.x, state.y, state.rot, state.scale))
        // A body entering at t <= 0 is already visible from its initial state, so it gets no
        // visibility event.
        if (t > 0) tr.events.add(TrackEvent(t, "visible", "1"))
    }

    /** Who is speaking at this moment of the recording (null = nobody). */
    fun setSpeaker(castId: String?, sessionMs: Long) {
        val last = speakers.last()
        // Only a change of speaker opens a new span. Repeating the current speaker is ignored.
        if (last.castId == castId) return
        speakers.add(SpeakerSpan(castId, sessionMs))
    }

    val speaker get() = speakers.last().castId

    fun event(castId: String, type: String, value: String, sessionMs: Long) {
        touch(castId, sessionMs).events.add(TrackEvent(localMs(sessionMs), type, value))
    }

    /**
     * Live scene change. Exact order: (1) capture the live state of every
     * body, (2) close the current scene (punch-out + truncate the future),
     * (3) open/switch to the destination scene with tracks that start from that
     * pose at local 0 → clean cut. Returns the index of the new current scene.
     */
    fun cutToScene(sessionMs: Long, targetIndex: Int?, newBackgroundId: String?,
                   newSceneId: String = TrackEditing.newId()): Int {
        val fromScene = currentScene
        val localNow = localMs(sessionMs)

        // (1) live state of every body, at the cut time
        val live = fromScene.tracks.associate {
            // The live state comes from the punch-in track, so the destination receives the pose
            // being recorded.
            val eff = working[it.castId] ?: it   // the active punch-in wins over everything
            it.castId to StageEvaluator.stateAt(eff, localNow)
        }

        // (2) close the current scene
        closeScene(localNow)
        TrackEditing.truncateFrom(fromScene, localNow)  // clean cut
        currentSegment.sessionEnd = sessionMs

        // (3) prepare the destination scene
        val idx = when {
            // The target must be a valid index and a different scene. Otherwise a new scene is
            // inserted right after the current one.
            targetIndex != null && targetIndex in project.scenes.indices
                    && project.scenes[targetIndex].id != fromScene.id -> targetIndex
            else -> {
                val s = Scene(newSceneId, "Scena ${project.scenes.size + 1}",
                    newBackgroundId ?: fromScene.backgroundId, fromScene.backgroundFit, 0)
                // the new scene inherits the live pose of every body
                for ((cast, state) in live) {
                    s.tracks.add(CharacterTrack(cast, state.copy(walking = false)))
                }
                val at = project.scenes.indexOf(fromScene) + 1
                project.scenes.add(at, s)
                at
            }
        }
        val dest = project.scenes[idx]
        // bodies with no track in the destination enter it hidden, with the live pose
        for ((cast, state) in live) {
            if (dest.track(cast) == null) {
                dest.tracks.add(CharacterTrack(cast, state.copy(visible = false)))
            }
        }

        // Local time in the destination always restarts at 0 at the cut.
        segments.add(Segment(dest.id, 0, sessionMs))
        return idx
    }

    /** Closes the current scene: writes the punch-ins back into the scene's tracks. */
    private fun closeScene(localStop: Long) {
        val scene = currentScene
        working.forEach { (cast, wt) ->
            val original = originals[cast] ?: return@forEach
            val committed = TrackEditing.punchOut(wt, original, localStop)
            val idx = scene.tracks.indexOfFirst { it.castId == cast }
            if (idx >= 0) scene.tracks[idx] = committed else scene.tracks.add(committed)
        }
        working.clear(); originals.clear()
        // The duration only grows and never shrinks.
        scene.durationMs = maxOf(scene.durationMs, localStop)
    }

    /**
     * Finishes the recording: splits the recorded audio into clips at the scene
     * and speaker cuts, and attaches them to the scenes. Returns the created clips. Uses
     * the voice envelope to skip the nearly mute (silent) stretches.
     */
    fun finish(stopSessionMs: Long,
               audio: RecordedAudio?,
               silenceThreshold: Float = 0.12f): List<AudioClip> {
        // A second call throws IllegalStateException.
        check(!finished); finished = true
        closeScene(localMs(stopSessionMs))
        currentSegment.sessionEnd = stopSessionMs
        // Tracks are committed and the segment is closed even when there is no audio.
        if (audio == null || audio.lengthSamples <= 0) return emptyList()

        project.audioSources.add(AudioSourceRef(
            audio.sourceId, audio.fileName, audio.sampleRate, audio.lengthSamples))

        val firstMs = audio.firstSampleSessionMs
        // Multiplying before dividing keeps millisecond precision. For example, 96000 samples at
        // 48000 Hz starting at session 500 ms give an audio end of 500 + 2000 = 2500.
        val endAudioMs = firstMs + audio.lengthSamples * 1000 / audio.sampleRate
        val out = mutableListOf<AudioClip>()

        for (seg in segments) {
            val segEnd = if (seg.sessionEnd >= 0) seg.sessionEnd else stopSessionMs
            // boundaries = segment start + every speaker change within it
            var i = 0
            while (i < speakers.size) {
                val span = speakers[i]
                val spanEnd = if (i + 1 < speakers.size) speakers[i + 1].from else stopSessionMs
                val cs = maxOf(seg.sessionStart, span.from, firstMs)
                val ce = minOf(segEnd, spanEnd, endAudioMs)
                val dur = ce - cs
                // A negative or zero duration means the speaker span and the segment do not
                // overlap. Those spans, and overlaps shorter than 60 ms, produce no clip.
                if (dur >= 60) {
                    val regionInSrc = cs - firstMs
                    val envelope = audio.envelope
                    // Without an envelope, every region long enough is kept.
                    val keep = envelope == null || hasVoice(envelope, regionInSrc, dur, silenceThreshold)
                    if (keep) {
                        val scene = project.scene(seg.sceneId)
                        if (scene != null) {
                            // A null or unknown castId falls back to the "normal" voice.
                            val cast = project.castMember(span.castId)
                            val clip = AudioClip(TrackEditing.newId(), audio.sourceId, regionInSrc, dur,
                                seg.localStart + (cs - seg.sessionStart), span.castId, cast?.voice ?: "normal")
                            scene.clips.add(clip); out.add(clip)
                        }
                    }
                }
                i++
            }
        }
        return out
    }

    /** true if in [startMs,startMs+dur) at least three samples (every 10 ms) exceed the threshold. */
    private fun hasVoice(env: Envelope, startMs: Long, durMs: Long, thr: Float): Boolean {
        var above = 0
        var t = startMs
        // This probes one envelope value every 10 ms. A 60 ms region gives six probes, and three
        // of them must exceed the threshold.
        while (t < startMs + durMs) { if (env.at(t) > thr) above++; t += Envelope.STEP_MS }
        return above >= 3
    }

    class RecordedAudio(
        val sourceId: String, val fileName: String, val sampleRate: Int,
        val lengthSamples: Long,
        val firstSampleSessionMs: Long,   // the session time at which sample 0 fell
        val envelope: Envelope?
    )
}
