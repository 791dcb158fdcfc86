/*
 * Assembles a two-character demo project. It builds the cast and the first scene, then replays a
 * scripted timeline of moves, speaker changes, events and a scene cut through a RecordingSession,
 * with every call stamped in session milliseconds. It then places synthetic utterances into a
 * single 44.1 kHz PCM buffer and passes that buffer's length and envelope to session.finish. The
 * returned Demo bundles the project with the PCM and the same file name given in the audio record,
 * so the caller can save the audio under that name.
 */
package com.cyvito.core.demo

import com.cyvito.core.audio.Envelope
import com.cyvito.core.model.CastMember
import com.cyvito.core.model.CharState
import com.cyvito.core.model.CharacterTrack
import com.cyvito.core.model.Project
import com.cyvito.core.model.Scene
import com.cyvito.core.model.TrackEvent
import com.cyvito.core.model.TransformSample
import com.cyvito.core.timeline.RecordingSession

/**
 * Buduje projekt demo ("Demo: Spotkanie w lesie") z [RecordingSession] +
 * syntetycznym głosem.
 */
object DemoProjectFactory {

    /**
     * audioFileName is the same "demo_voice.wav" that create puts into the RecordedAudio fileName.
     */
    class Demo(val project: Project, val audioFileName: String, val audio: ShortArray)

    fun create(id: String, now: Long, forestBg: String = "bg_forest", houseBg: String = "bg_house"): Demo {
        val ala = CastMember("ala", defId = "stick_red", name = "Ala", voice = "high")
        val bob = CastMember("bob", defId = "stick_blue", name = "Bob", voice = "low")

        val project = Project(id = id, name = "Demo: Spotkanie w lesie", createdAt = now, updatedAt = now)
        project.cast.add(ala)
        project.cast.add(bob)

        val sceneLas = Scene("scene1", "Las", forestBg)
        sceneLas.tracks.add(CharacterTrack("ala", initial = CharState(x = 200f, y = 561.6f, expression = "HAPPY")))
        sceneLas.tracks.add(CharacterTrack("bob", initial = CharState(x = 1060f, y = 561.6f, flip = true, expression = "NEUTRAL")))
        project.scenes.add(sceneLas)

        val session = RecordingSession(project, 0, 0L)

        // Ala: idzie w prawo przez scenę
        for (ms in 300..2000 step 33) {
            // ms steps 300, 333 … 1983, the last value not above 2000, so p ends at 1683/1700 ≈
            // 0.99 and Ala stops near x = 497 rather than 500.
            val p = (ms - 300) / 1700f
            session.move("ala", x = 200f + p * 300f, y = 561.6f, rot = 0f, scale = 1f, sessionMs = ms.toLong())
        }
        // Kwestia Ali (o 1.0 s) + machnięcie
        session.setSpeaker("ala", 1000)
        session.event("ala", "action", "WAVE", 1000)

        // Bob reaguje (o 2.6 s): zaskoczenie, potem szczęście
        session.setSpeaker("bob", 2600)
        session.event("bob", "expr", "SURPRISED", 2600)
        session.event("bob", "expr", "HAPPY", 3600)
        for (ms in 3000..4200 step 33) {
            val p = (ms - 3000) / 1200f
            // The last step is ms = 4188, where p is 0.99 and Bob is near x = 802.6, having walked
            // left toward Ala.
            session.move("bob", x = 1060f - p * 260f, y = 561.6f, rot = 0f, scale = 1f, sessionMs = ms.toLong())
        }
        session.setSpeaker(null, 5600) // cisza między kwestiami

        // Oboje skaczą
        session.event("ala", "action", "JUMP", 5000)
        session.event("bob", "action", "JUMP", 5200)

        // Cięcie do sceny 2 (chata)
        session.cutToScene(6500, newBackgroundId = houseBg, newSceneId = "scene2", targetIndex = null)
        // Ala tańczy
        session.event("ala", "action", "DANCE", 7000)
        // Bob komentuje
        session.setSpeaker("bob", 7200)
        session.event("bob", "action", "SPIN", 9000)
        for (ms in 9500..10800 step 33) {
            val p = (ms - 9500) / 1300f
            // The last step is ms = 10787, where p is 0.99, so Bob is near x = 602 and scale is
            // about 1.297.
            session.move("bob", x = 800f - p * 200f, y = 561.6f, rot = 0f, scale = 1f + p * 0.3f, sessionMs = ms.toLong())
        }
        session.setSpeaker("ala", 10900)
        session.event("ala", "action", "BOW", 11500)

        // Kwestie syntetycznym głosem wysokim/niskim
        val sr = 44100
        val aud = ArrayList<Short>()
        fun at(ms: Int, s: ShortArray) {
            // Converts ms to a sample index, e.g. 2700 ms gives 44100 * 2700 / 1000 = 119070; the
            // largest product, 44100 * 11000, still fits in Int.
            val idx = sr * ms / 1000
            while (aud.size < idx) aud.add(0)
            // Samples that overlap existing audio overwrite it rather than being summed; the rest
            // are appended.
            s.forEachIndexed { i, v -> if (idx + i < aud.size) aud[idx + i] = v else aud.add(v) }
        }
        at(1000, SyntheticVoice.utterance(sr, 4, f0 = 220.0, seed = 3))   // Ala
        at(2700, SyntheticVoice.utterance(sr, 7, f0 = 150.0, seed = 5))   // Bob
        at(7300, SyntheticVoice.utterance(sr, 8, f0 = 150.0, seed = 7))   // Bob
        at(11000, SyntheticVoice.utterance(sr, 4, f0 = 230.0, seed = 9))  // Ala
        /**
         * Pads the end with silence to 12800 ms, which is 564480 samples, so the audio matches
         * stopSessionMs below; 12800L keeps the product in Long.
         */
        while (aud.size < (sr * 12800L / 1000).toInt()) aud.add(0)
        val pcm = aud.toShortArray()

        /**
         * firstSampleSessionMs = 0 puts sample index 0 at session time 0, in line with how at()
         * placed each utterance.
         */
        val audio = RecordingSession.RecordedAudio(
            sourceId = "demo_voice", fileName = "demo_voice.wav", sampleRate = sr,
            lengthSamples = pcm.size.toLong(), firstSampleSessionMs = 0,
            envelope = Envelope.compute(pcm, sr),
        )
        session.finish(stopSessionMs = 12800, audio)
        return Demo(project, "demo_voice.wav", pcm)
    }

    // skróty DSL (zdarzenia idą przez session.event)
    private fun ev(t: Long, type: String, v: String): TrackEvent = TrackEvent(t, type, v)
    private fun sample(t: Long, x: Float, y: Float): TransformSample = TransformSample(t, x, y, 0f, 1f)
}
