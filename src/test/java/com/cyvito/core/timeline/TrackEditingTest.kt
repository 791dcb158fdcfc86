package com.cyvito.core.timeline

import com.cyvito.core.model.AudioClip
import com.cyvito.core.model.CharState
import com.cyvito.core.model.CharacterTrack
import com.cyvito.core.model.Scene
import com.cyvito.core.model.TrackEvent
import com.cyvito.core.model.TransformSample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TrackEditingTest {

    private fun smp(t: Long, x: Float) = TransformSample(t, x, 500f, 0f, 1f)
    private fun ev(t: Long, type: String, v: String) = TrackEvent(t, type, v)
    private fun clip(id: String, start: Long, end: Long, offset: Long = 0) = AudioClip(id, "src", offset, end - start, start)
    private fun CharacterTrack.xs() = samples.map { it.t to it.x }

    @Test
    fun deleteRangeCutsClipsAndShiftsTheRest() {
        val scene = Scene("s", backgroundId = "bg", durationMs = 1000)
        scene.clips += listOf(
            clip("before", 0, 200), clip("span", 100, 500), clip("inside", 200, 300),
            clip("head", 150, 250), clip("tail", 250, 400, offset = 10), clip("after", 300, 400),
        )
        val names = scene.clips.map { it.id }.toSet()
        TrackEditing.deleteRange(scene, 200, 300)

        assertEquals(900L, scene.durationMs)
        // (id, start, duration, source offset): the spanning clip splits into head and tail,
        // the tail's source skips what was cut, the one inside is gone, later ones move back.
        assertEquals(listOf(
            listOf("before", 0L, 200L, 0L), listOf("span", 100L, 100L, 0L), listOf("new", 200L, 200L, 200L),
            listOf("head", 150L, 50L, 0L), listOf("tail", 200L, 100L, 60L), listOf("after", 200L, 100L, 0L),
        ), scene.clips.map { listOf(it.id.takeIf { id -> id in names } ?: "new", it.startMs, it.durationMs, it.sourceOffsetMs) })

        // Reversed or empty ranges change nothing; a range past the end is clamped to it.
        TrackEditing.deleteRange(scene, 500, 300)
        TrackEditing.deleteRange(scene, 400, 400)
        assertEquals(900L, scene.durationMs)
        TrackEditing.deleteRange(scene, 800, 5000)
        assertEquals(800L, scene.durationMs)
    }

    @Test
    fun deleteRangeJoinsTracksAtTheSeam() {
        val scene = Scene("s", backgroundId = "bg", durationMs = 1000)
        val ala = CharacterTrack("ala", CharState(x = 0f),
            mutableListOf(smp(0, 0f), smp(100, 100f), smp(300, 300f), smp(301, 301f), smp(400, 400f)),
            mutableListOf(ev(50, "expr", "SAD"), ev(220, "action", "WAVE"), ev(250, "expr", "ANGRY"), ev(400, "action", "JUMP")))
        val still = CharacterTrack("bob", CharState(visible = false), events = mutableListOf(ev(100, "visible", "1")))
        scene.tracks += listOf(ala, still)

        TrackEditing.deleteRange(scene, 200, 300)

        // Pose at a (200) up to the cut, pose at b (300) one ms later, then the rest moved back by
        // 100; the sample from b+1 lands on the seam and gives way to it.
        assertEquals(listOf(0L to 0f, 100L to 100f, 200L to 200f, 201L to 300f, 300L to 400f), ala.xs())
        // Actions inside the range are gone; the state in force at b starts at a; later events move back.
        assertEquals(listOf(ev(50, "expr", "SAD"), ev(200, "expr", "ANGRY"), ev(300, "action", "JUMP")), ala.events)
        // A character that never moved gets no samples.
        assertTrue(still.samples.isEmpty())
        assertEquals(listOf(ev(100, "visible", "1")), still.events)
    }

    // An event at exactly a is cut with the range, so the state at b must be compared with the one before a.
    @Test
    fun deleteRangeKeepsAStateEventAtTheRangeStart() {
        val bob = CharacterTrack("bob", CharState(visible = false), events = mutableListOf(ev(0, "visible", "1")))
        val scene = Scene("s", backgroundId = "bg", durationMs = 1000).apply { tracks += bob }
        TrackEditing.deleteRange(scene, 0, 500)
        // What showed at 500 shows at 0 after the cut: Bob stays on stage.
        assertTrue(StageEvaluator.evaluateTrack(bob, 0, null).visible)
    }

    @Test
    fun punchInKeepsThePrefixAndPunchOutRestoresTheOriginalAfterTheStop() {
        val old = CharacterTrack("ala", CharState(x = 0f),
            mutableListOf(smp(0, 0f), smp(400, 40f), smp(1000, 100f), smp(1100, 200f), smp(1300, 400f), smp(1400, 500f)),
            mutableListOf(ev(400, "expr", "SAD"), ev(900, "action", "WAVE"), ev(1500, "expr", "ANGRY"), ev(1800, "action", "JUMP")))

        // Everything from the punch-in time on is dropped from the copy.
        val working = TrackEditing.punchIn(old, 400)
        assertEquals(listOf(0L to 0f), working.xs())
        assertTrue(working.events.isEmpty())
        assertEquals(6, old.samples.size) // the original is not touched

        // Re-record 400..1200: new motion and a new expression; a sample past the stop is dropped.
        working.samples += listOf(smp(400, 40f), smp(600, -50f), smp(1200, -100f), smp(1300, 7f))
        working.events += listOf(ev(700, "expr", "HAPPY"), ev(1300, "expr", "LAUGH"))
        val out = TrackEditing.punchOut(working, old, 1200)

        // At 1201 the original path resumes at its own value there (200 + 101), then its samples follow.
        assertEquals(listOf(0L, 400L, 600L, 1200L, 1201L, 1300L, 1400L), out.samples.map { it.t })
        assertEquals(301f, out.samples[4].x, 1e-3f)
        assertEquals(listOf(-100f, 400f), listOf(out.samples[3].x, out.samples[5].x))
        // The original's expression (SAD) comes back at re-entry; its events inside the re-recorded
        // span (WAVE) are replaced, those after it kept.
        assertEquals(listOf(ev(700, "expr", "HAPPY"), ev(1201, "expr", "SAD"), ev(1500, "expr", "ANGRY"), ev(1800, "action", "JUMP")), out.events)

        // Stopping after the original's last sample seeds nothing.
        assertEquals(working.xs().filter { it.first <= 5000 }, TrackEditing.punchOut(working, old, 5000).xs())
    }
}
