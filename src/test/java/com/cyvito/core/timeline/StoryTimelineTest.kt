package com.cyvito.core.timeline

import com.cyvito.core.model.CharacterTrack
import com.cyvito.core.model.Project
import com.cyvito.core.model.Scene
import com.cyvito.core.model.TransformSample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StoryTimelineTest {

    private fun project(vararg durations: Long) = Project(id = "p").apply {
        durations.forEachIndexed { i, d -> scenes.add(Scene("s$i", backgroundId = "bg$i", durationMs = d)) }
    }

    /** (scene index, local ms, scene start) of a global ms. */
    private fun at(p: Project, globalMs: Long) =
        StoryTimeline.locate(p, globalMs)!!.let { Triple(it.sceneIndex, it.localMs, it.sceneStartMs) }

    @Test
    fun locateSplitsTheGlobalClockIntoScenes() {
        val p = project(1000, 2000)
        assertEquals(Triple(0, 0L, 0L), at(p, 0))
        assertEquals(Triple(0, 999L, 0L), at(p, 999))
        // A boundary belongs to the next scene: scenes own [start, end).
        assertEquals(Triple(1, 0L, 1000L), at(p, 1000))
        // The last scene owns its end, and clamps anything past it; before 0 clamps to the start.
        assertEquals(Triple(1, 2000L, 1000L), at(p, 3000))
        assertEquals(Triple(1, 2000L, 1000L), at(p, 5000))
        assertEquals(Triple(0, 0L, 0L), at(p, -5))
        assertEquals(p.scenes[1], StoryTimeline.locate(p, 1500)!!.scene)
    }

    @Test
    fun locateEdgeCases() {
        assertNull(StoryTimeline.locate(project(), 0))
        // An empty scene in the middle owns no time; an empty last scene owns its start.
        assertEquals(Triple(2, 0L, 1000L), at(project(1000, 0, 2000), 1000))
        assertEquals(Triple(1, 0L, 1000L), at(project(1000, 0), 1000))
        assertEquals(Triple(1, 0L, 1000L), at(project(1000, 0), 4000))
        // A broken negative duration does not make the clamp throw.
        assertEquals(Triple(0, 0L, 0L), at(project(-10), 50))
    }

    @Test
    fun frameAtEvaluatesTheLocatedSceneAtItsLocalTime() {
        val p = project(1000, 2000)
        p.scenes[1].tracks.add(CharacterTrack("ala").apply {
            samples.add(TransformSample(0, 0f, 500f, 0f, 1f))
            samples.add(TransformSample(200, 100f, 500f, 0f, 1f))
        })
        val seen = mutableListOf<String>()
        val f = StoryTimeline.frameAt(p, 1100, mouth = { s -> seen += s.id; MouthSource { _, t -> if (t == 100L) 0.7f else null } })!!
        assertEquals("s1", f.sceneId)
        assertEquals("bg1", f.backgroundId)
        assertEquals(100L, f.timeMs)
        assertEquals(50f, f.characters.single().x)
        assertEquals(0.7f, f.characters.single().mouth)
        assertEquals(listOf("s1"), seen)
    }
}
