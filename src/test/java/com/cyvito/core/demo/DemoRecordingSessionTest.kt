package com.cyvito.core.demo

import com.cyvito.core.audio.Envelope
import com.cyvito.core.model.AudioSourceRef
import com.cyvito.core.model.CastMember
import com.cyvito.core.model.CharState
import com.cyvito.core.model.Project
import com.cyvito.core.model.Scene
import com.cyvito.core.model.TrackEvent
import com.cyvito.core.timeline.RecordingSession
import com.cyvito.core.timeline.StageEvaluator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DemoRecordingSessionTest {

    /** (speaker, start in scene, duration, offset in the source, voice effect) of a scene's clips. */
    private fun clips(s: Scene) = s.clips.map { listOf(it.castId, it.startMs, it.durationMs, it.sourceOffsetMs, it.effect) }

    @Test
    fun demoSplitsItsVoiceIntoClipsPerSpeakerAndScene() {
        val demo = DemoProjectFactory.create("p_demo", 42L)
        val p = demo.project
        val (las, chata) = p.scenes
        assertEquals(listOf("scene1", "bg_forest", 6500L, "scene2", "bg_house", 6300L),
            listOf(las.id, las.backgroundId, las.durationMs, chata.id, chata.backgroundId, chata.durationMs))
        assertEquals(listOf(AudioSourceRef("demo_voice", "demo_voice.wav", 44100, 564_480)), p.audioSources)
        assertEquals(564_480, demo.audio.size)

        // Speakers: none 0, Ala 1000, Bob 2600, none 5600, (cut 6500), Bob 7200, Ala 10900, stop 12800.
        // The speakerless spans hold only silence and give no clip; a clip never crosses the cut.
        assertEquals(listOf(listOf("ala", 1000L, 1600L, 1000L, "high"), listOf("bob", 2600L, 3000L, 2600L, "low")), clips(las))
        assertEquals(listOf(listOf("bob", 700L, 3700L, 7200L, "low"), listOf("ala", 4400L, 1900L, 10900L, "high")), clips(chata))
        assertTrue((las.clips + chata.clips).all { it.sourceId == "demo_voice" })

        // Events land in the scene they were made in, at scene-local times.
        fun events(s: Scene, id: String) = s.track(id)!!.events.map { it.t to it.value }
        assertEquals(listOf(1000L to "WAVE", 5000L to "JUMP"), events(las, "ala"))
        assertEquals(listOf(2600L to "SURPRISED", 3600L to "HAPPY", 5200L to "JUMP"), events(las, "bob"))
        assertEquals(listOf(500L to "DANCE", 5000L to "BOW"), events(chata, "ala"))
        assertEquals(listOf(2500L to "SPIN"), events(chata, "bob"))

        // The cut carries each body's live pose into the new scene.
        val bobAtCut = StageEvaluator.stateAt(las.track("bob")!!, 6500)
        assertEquals(802.6f, bobAtCut.x, 0.01f)
        assertEquals(bobAtCut, chata.track("bob")!!.initial)
        assertEquals("HAPPY", chata.track("bob")!!.initial.expression)
        assertEquals(497f, chata.track("ala")!!.initial.x, 0.01f)
        // Bob's recorded walk in the house ends near x 602, grown to about 1.3.
        StageEvaluator.transformAt(chata.track("bob")!!, 6300).let {
            assertEquals(602f, it.x, 0.01f); assertEquals(1.297f, it.scale, 0.001f)
        }
    }

    @Test
    fun finishPlacesClipsBySessionAudioAndSceneClocks() {
        val p = Project(id = "p")
        p.cast += listOf(CastMember("ala", "stick_red", "Ala", voice = "high"), CastMember("bob", "stick_blue", "Bob", voice = "low"))
        p.scenes += Scene("s", backgroundId = "bg", durationMs = 0)
        // Recording starts at scene time 2000; the mic's first sample is at session 500;
        // 96000 samples at 48 kHz end at session 2500.
        val session = RecordingSession(p, 0, 2000)
        session.setSpeaker("ala", 0)
        session.setSpeaker("ala", 700)   // same speaker: no new clip
        session.setSpeaker("bob", 1000)  // 30 ms only: too short for a clip
        session.setSpeaker("ala", 1030)
        session.setSpeaker("zed", 1800)  // unknown cast member
        // Voiced (0.5) in source 0..530 ms, then three voiced 10 ms windows in 530..1300,
        // then only two in 1300..2000; 0.1 is below the 0.12 threshold.
        val env = FloatArray(200) { w -> if (w < 53 || w in 60..62 || w in 150..151) 0.5f else 0.1f }
        val audio = RecordingSession.RecordedAudio("mic1", "mic1.wav", 48_000, 96_000, 500, Envelope(env))

        val added = session.finish(2600, audio)

        assertEquals(listOf(listOf("ala", 2500L, 500L, 0L, "high"), listOf("ala", 3030L, 770L, 530L, "high")), clips(p.scenes[0]))
        assertEquals(p.scenes[0].clips, added)
        assertEquals(listOf(AudioSourceRef("mic1", "mic1.wav", 48_000, 96_000)), p.audioSources)
        assertEquals(4600L, p.scenes[0].durationMs)
        assertThrows(IllegalStateException::class.java) { session.finish(3000, audio) }

        // Without an envelope every long-enough span is kept, and an unknown speaker gets the normal voice.
        val p2 = Project(id = "p2").apply { scenes += Scene("s", backgroundId = "bg") }
        RecordingSession(p2, 0, 0).apply { setSpeaker("zed", 100) }
            .finish(1000, RecordingSession.RecordedAudio("m", "m.wav", 1000, 1000, 0, null))
        assertEquals(listOf(listOf(null, 0L, 100L, 0L, "normal"), listOf("zed", 100L, 900L, 100L, "normal")), clips(p2.scenes[0]))
    }

    @Test
    fun finishWithoutAudioStillCommitsTheMotion() {
        val p = Project(id = "p").apply { scenes += Scene("s", backgroundId = "bg") }
        val session = RecordingSession(p, 0, 0)
        session.addCharacter("ala", CharState(x = 100f), 300)
        session.move("ala", 200f, 576f, 0f, 1f, 400)
        session.event("ala", "expr", "SAD", 450)

        assertTrue(session.finish(800, null).isEmpty())
        val tr = p.scenes[0].track("ala")!!
        assertEquals(800L, p.scenes[0].durationMs)
        assertTrue(p.audioSources.isEmpty() && p.scenes[0].clips.isEmpty())
        // Entering after the scene start: hidden until its entry, then visible and moving.
        assertEquals(listOf(TrackEvent(300, "visible", "1"), TrackEvent(450, "expr", "SAD")), tr.events)
        fun at(t: Long) = StageEvaluator.evaluateTrack(tr, t, null).let { listOf(it.visible, it.x, it.expression) }
        assertEquals(listOf(false, 100f, "HAPPY"), at(299))
        assertEquals(listOf(true, 150f, "HAPPY"), at(350))
        assertEquals(listOf(true, 200f, "SAD"), at(700))
    }
}
