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
 * Registrazione dal vivo del teatrino. Il regista muove i pupazzi durante la
 * narrazione; tutto è campionato su un clock di sessione e poi riscritto sulle
 * tracce delle scene, insieme alle clip dell'audio registrato.
 *
 * Un'unica sessione può attraversare più scene grazie a [cutToScene], che chiude
 * la scena corrente e ne apre una (nuova o esistente) con un taglio netto.
 */
class RecordingSession(val project: Project, startSceneIndex: Int, startLocalMs: Long) {

    /** Un pezzo della sessione ambientato in una scena, in tempo di narrazione. */
    data class Segment(
        val sceneId: String,
        val localStart: Long,      // tempo della scena in cui inizia
        val sessionStart: Long,    // tempo di sessione in cui inizia
        var sessionEnd: Long = -1  // tempo di sessione in cui finisce (-1 = in corso)
    )

    val segments = ArrayList<Segment>()

    private val working = HashMap<String, CharacterTrack>()  // cast corrente -> traccia punch-in
    private val originals = HashMap<String, CharacterTrack>() // tracce pre-registrazione per corpo
    private data class SpeakerSpan(val castId: String?, val from: Long) // tempo di sessione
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

    /** Attiva un corpo per la registrazione sulla scena corrente (punch-in). */
    fun touch(castId: String, sessionMs: Long): CharacterTrack {
        // Punch-in and the pose snapshot happen only once per body until closeScene clears
        // working. After a cut, the next touch punches in again on the destination scene.
        working[castId]?.let { return it }
        val scene = currentScene
        val t = localMs(sessionMs)
        var track = scene.track(castId)
        if (track == null) { track = CharacterTrack(castId); scene.tracks.add(track) }
        // fotografa lo stato attuale al confine del punch-in
        val here = StageEvaluator.stateAt(track, t)
        val working = TrackEditing.punchIn(track, t)
        // The snapshot sample at t holds the pose from the punch-in point until the first move.
        working.samples.add(TransformSample(t, here.x, here.y, here.rot, here.scale))
        // closeScene needs the pre-recording track to pass to punchOut.
        originals[castId] = track
        this.working[castId] = working
        return working
    }

    /** Muove un corpo scrivendo un campione al tempo corrente. */
    fun move(castId: String, x: Float, y: Float, rot: Float, scale: Float, sessionMs: Long) {
        val track = touch(castId, sessionMs)
        val t = localMs(sessionMs)
        val last = track.samples.lastOrNull()
        // Samples must not go backwards in time. A move at the same or an earlier local time
        // replaces the last sample and keeps its time.
        if (last != null && last.t >= t) {
            // sovrascrivi l'ultimo campione se non è più vecchio del tempo corrente
            track.samples[track.samples.lastIndex] = TransformSample(last.t, x, y, rot, scale)
        } else track.samples.add(TransformSample(t, x, y, rot, scale))
    }

    /** Aggiunge un corpo alla scena corrente e lo fa comparire al tempo corrente. */
    fun addCharacter(castId: String, state: CharState, sessionMs: Long) {
        val scene = currentScene
        val t = localMs(sessionMs)
        if (scene.track(castId) == null) {
            scene.tracks.add(CharacterTrack(castId,
                state.copy(visible = t <= 0)))            // visibile da subito solo se entra all'inizio della scena
        }
        val tr = touch(castId, sessionMs)
        tr.samples.add(TransformSample(t, state.x, state.y, state.rot, state.scale))
        // A body entering at t <= 0 is already visible from its initial state, so it gets no
        // visibility event.
        if (t > 0) tr.events.add(TrackEvent(t, "visible", "1"))
    }

    /** Chi parla in questo momento della registrazione (null = nessuno). */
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
     * Cambio scena a caldo. Ordine preciso: (1) rileva lo stato live di ogni
     * corpo, (2) chiudi la scena corrente (punch-out + tronca il futuro),
     * (3) apri/passa alla scena di destinazione con tracce che partono da quella
     * posa a locale 0 → taglio netto. Ritorna l'indice della nuova scena corrente.
     */
    fun cutToScene(sessionMs: Long, targetIndex: Int?, newBackgroundId: String?,
                   newSceneId: String = TrackEditing.newId()): Int {
        val fromScene = currentScene
        val localNow = localMs(sessionMs)

        // (1) stato live di ogni corpo, al tempo di taglio
        val live = fromScene.tracks.associate {
            // The live state comes from the punch-in track, so the destination receives the pose
            // being recorded.
            val eff = working[it.castId] ?: it   // il punch-in attivo vince su tutto
            it.castId to StageEvaluator.stateAt(eff, localNow)
        }

        // (2) chiudi la scena corrente
        closeScene(localNow)
        TrackEditing.truncateFrom(fromScene, localNow)  // taglio netto
        currentSegment.sessionEnd = sessionMs

        // (3) prepara la scena di destinazione
        val idx = when {
            // The target must be a valid index and a different scene. Otherwise a new scene is
            // inserted right after the current one.
            targetIndex != null && targetIndex in project.scenes.indices
                    && project.scenes[targetIndex].id != fromScene.id -> targetIndex
            else -> {
                val s = Scene(newSceneId, "Scena ${project.scenes.size + 1}",
                    newBackgroundId ?: fromScene.backgroundId, fromScene.backgroundFit, 0)
                // la nuova scena eredita la posa live di ogni corpo
                for ((cast, state) in live) {
                    s.tracks.add(CharacterTrack(cast, state.copy(walking = false)))
                }
                val at = project.scenes.indexOf(fromScene) + 1
                project.scenes.add(at, s)
                at
            }
        }
        val dest = project.scenes[idx]
        // i corpi senza traccia nella destinazione vi entrano nascosti, con la posa live
        for ((cast, state) in live) {
            if (dest.track(cast) == null) {
                dest.tracks.add(CharacterTrack(cast, state.copy(visible = false)))
            }
        }

        // Local time in the destination always restarts at 0 at the cut.
        segments.add(Segment(dest.id, 0, sessionMs))
        return idx
    }

    /** Chiude la scena corrente: riporta i punch-in nelle tracce della scena. */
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
     * Conclude la registrazione: suddivide l'audio registrato in clip sui tagli di
     * scena e di parlante, e le attacca alle scene. Ritorna le clip create. Usa
     * l'inviluppo di voce per saltare i tratti quasi muti (silenziosi).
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
            // confini = inizio segmento + ogni cambio di parlante interno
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

    /** true se in [startMs,startMs+dur) almeno tre campioni (ogni 10 ms) superano la soglia. */
    private fun hasVoice(env: Envelope, startMs: Long, durMs: Long, thr: Float): Boolean {
        var above = 0
        var t = startMs
        // This probes one envelope value every 10 ms. A 60 ms region gives six probes, and three
        // of them must exceed the threshold.
        while (t < startMs + durMs) { if (env.at(t) > thr) above++; t += 10 }
        return above >= 3
    }

    class RecordedAudio(
        val sourceId: String, val fileName: String, val sampleRate: Int,
        val lengthSamples: Long,
        val firstSampleSessionMs: Long,   // a quale tempo di sessione cadeva il campione 0
        val envelope: Envelope?
    )
}
