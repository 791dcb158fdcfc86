package com.cyvito.core.timeline

import com.cyvito.core.model.CharState
import com.cyvito.core.model.CharacterTrack
import com.cyvito.core.model.Scene
import com.cyvito.core.model.TrackEvent
import com.cyvito.core.model.TransformSample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StageEvaluatorTest {

    private fun track(vararg s: TransformSample, events: List<TrackEvent> = emptyList(), initial: CharState = CharState(x = 10f, y = 500f)) =
        CharacterTrack("ala", initial, s.toMutableList(), events.toMutableList())

    private fun smp(t: Long, x: Float, rot: Float = 0f, scale: Float = 1f) = TransformSample(t, x, 500f, rot, scale)

    private fun frame(tr: CharacterTrack, t: Long, mouth: MouthSource? = null) = StageEvaluator.evaluateTrack(tr, t, mouth)

    @Test
    fun transformInterpolatesHoldsAndSteps() {
        val tr = track(smp(1000, 100f), smp(1200, 300f, rot = 20f, scale = 2f), smp(1500, 600f), smp(1900, 1000f))
        // Before the first sample: the initial pose.
        assertEquals(StageEvaluator.Tf(10f, 500f, 0f, 1f), StageEvaluator.transformAt(tr, 999))
        // Linear between samples (f = 0.25), exact on a sample.
        assertEquals(StageEvaluator.Tf(150f, 500f, 5f, 1.25f), StageEvaluator.transformAt(tr, 1050))
        assertEquals(300f, StageEvaluator.transformAt(tr, 1200).x)
        // A gap of exactly 300 ms still glides; a longer one holds the earlier pose.
        assertEquals(450f, StageEvaluator.transformAt(tr, 1350).x)
        assertEquals(600f, StageEvaluator.transformAt(tr, 1800).x)
        // After the last sample: held.
        assertEquals(1000f, StageEvaluator.transformAt(tr, 60_000).x)
    }

    @Test
    fun eventsReplayUpToTheTime() {
        val tr = track(events = listOf(
            TrackEvent(100, "expr", "SAD"), TrackEvent(200, "flip", "1"), TrackEvent(300, "z", "5"),
            TrackEvent(350, "z", "oops"), TrackEvent(400, "visible", "0"), TrackEvent(500, "view", "side"),
            TrackEvent(600, "action", "WAVE"), TrackEvent(3000, "action", "JUMP"),
        ))
        val start = frame(tr, 50)
        assertEquals(listOf("HAPPY", false, 0, true, "front", null), listOf(start.expression, start.flip, start.z, start.visible, start.view, start.action))

        val f = frame(tr, 650)
        assertEquals(listOf("SAD", true, 5, false, "side", "WAVE", 50L),
            listOf(f.expression, f.flip, f.z, f.visible, f.view, f.action, f.actionElapsedMs))
        // WAVE lasts 1500 ms: gone at its end, though the elapsed time keeps counting.
        assertEquals("WAVE", frame(tr, 2099).action)
        assertNull(frame(tr, 2100).action)
        assertEquals(1500L, frame(tr, 2100).actionElapsedMs)
        // A later action replaces the earlier one.
        assertEquals("JUMP" to 100L, frame(tr, 3100).let { it.action to it.actionElapsedMs })
    }

    @Test
    fun mouthComesFromTheSourceOrTheTalkFlap() {
        val talk = track(events = listOf(TrackEvent(0, "action", "TALK")))
        // The flap alternates every 110 ms between 0.1 and 0.9, and is not speech.
        assertEquals(0.1f, frame(talk, 50).mouth)
        assertEquals(0.9f, frame(talk, 120).mouth, 1e-6f)
        assertFalse(frame(talk, 120).speaking)
        // Real speech louder than the flap wins, and is speech.
        assertEquals(0.95f, frame(talk, 50, MouthSource { _, _ -> 0.95f }).mouth)
        assertTrue(frame(talk, 50, MouthSource { _, _ -> 0.95f }).speaking)

        val quiet = track()
        assertEquals(0f, frame(quiet, 0).mouth)
        assertFalse(frame(quiet, 0, MouthSource { _, _ -> 0.05f }).speaking)
        assertTrue(frame(quiet, 0, MouthSource { _, _ -> 0.06f }).speaking)
        assertEquals(1f, frame(quiet, 0, MouthSource { _, _ -> 1.5f }).mouth)
    }

    @Test
    fun fastMotionWalksOnItsOwn() {
        // Speed is averaged back to a sample at least 150 ms earlier: 40 px over 200 ms = 200 px/s,
        // walking, though no walk event was authored.
        val fast = track(smp(0, 0f), smp(100, 0f), smp(200, 40f))
        val f = frame(fast, 150)
        assertEquals(200f, f.speed, 1e-3f)
        assertEquals(200f, f.vx, 1e-3f)
        assertTrue(f.walking)
        // Still moving just after the last sample, stopped once more than 120 ms past it.
        assertTrue(frame(fast, 320).walking)
        assertFalse(frame(fast, 321).walking)
        assertEquals(0f, frame(fast, 321).speed)
        // The state snapshot (punch-in, scene cut) keeps only authored walking.
        assertFalse(StageEvaluator.stateAt(fast, 150).walking)

        // 50 px/s is below the threshold; inside a gap longer than 300 ms it stands still.
        assertFalse(frame(track(smp(0, 0f), smp(100, 5f), smp(200, 10f)), 150).walking)
        assertEquals(0f, frame(track(smp(0, 0f), smp(100, 100f), smp(500, 600f)), 200).speed)
        // An authored walk event walks even when standing.
        assertTrue(frame(track(events = listOf(TrackEvent(0, "walk", "1"))), 10).walking)
        assertTrue(StageEvaluator.stateAt(track(events = listOf(TrackEvent(0, "walk", "1"))), 10).walking)
    }

    @Test
    fun evaluateDrawsBackToFrontAndHonoursOverrides() {
        val scene = Scene("s", backgroundId = "bg")
        fun add(id: String, y: Float, z: Int) = scene.tracks.add(CharacterTrack(id, CharState(y = y, z = z)))
        add("front", 600f, 0); add("b", 500f, 0); add("behind", 500f, -1); add("c", 500f, 0)
        // By y, then z, then the order of the tracks.
        assertEquals(listOf("behind", "b", "c", "front"), StageEvaluator.evaluate(scene, 0).characters.map { it.castId })

        val moved = CharacterTrack("front", CharState(y = 100f))
        val f = StageEvaluator.evaluate(scene, 0, trackOverride = { if (it == "front") moved else null })
        assertEquals(listOf("front", "behind", "b", "c"), f.characters.map { it.castId })
    }
}
