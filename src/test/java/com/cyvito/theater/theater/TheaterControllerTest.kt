package com.cyvito.theater.theater

import com.cyvito.core.model.TrackEvent
import com.cyvito.theater.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The controller's own rules, where a fault would hide behind the screen. */
@RunWith(RobolectricTestRunner::class)
class TheaterControllerTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private fun demo() = TheaterController(app, app.projects.createDemo())

    @Test
    fun groupEditKeepsTheSpeakerWhoHadTheMic() {
        val c = demo()
        val ids = c.groupIds()
        c.selectedCastId = ids.first()
        c.startRecording()
        assertEquals(ids.first(), c.speaker)
        c.groupAction("WAVE")
        // each member took the mic in turn; the first one gets it back
        assertEquals(ids.first(), c.speaker)
        for (id in ids) assertTrue(c.session!!.workingTrack(id)!!.events.any { it.type == "action" && it.value == "WAVE" })
        c.stopRecording()
    }

    @Test
    fun stateEditChangesTheInitialStateOrWritesAnEventAtThePlayhead() {
        val c = demo()
        val bob = c.scene.track("bob")!!
        val bobEvents = bob.events.toList()
        // at 0 an event later in the scene does not count: the initial state is edited
        c.setExpression("bob", "SAD")
        assertEquals("SAD", bob.initial.expression)
        assertEquals(bobEvents, bob.events)

        c.seekGlobal(3000)
        c.setExpression("bob", "ANGRY")
        c.setExpression("bob", "LAUGH")
        assertEquals(listOf(TrackEvent(3000, "expr", "LAUGH")), bob.events.filter { it.t == 3000L && it.type == "expr" })
        assertEquals(bob.events.sortedBy { it.t }, bob.events)
        // a kind with no events yet edits the initial state, wherever the playhead is
        val ala = c.scene.track("ala")!!
        c.toggleWalk("ala")
        assertTrue(ala.initial.walking)
        assertTrue(ala.events.none { it.type == "walk" })
    }

    @Test
    fun removeHidesAMovedCharacterFromThePlayheadAndDeletesAnUnmovedOne() {
        val c = demo()
        val ala = c.scene.track("ala")!!
        ala.events.add(TrackEvent(4000, "visible", "1"))
        c.seekGlobal(3000)
        c.removeCharacter("ala")
        assertTrue(ala in c.scene.tracks)
        assertEquals(listOf(TrackEvent(3000, "visible", "0")), ala.events.filter { it.type == "visible" })

        c.goToScene(0)
        val added = c.addCharacter("stick_green")
        assertEquals(added.id, c.selectedCastId)
        c.removeCharacter(added.id)
        assertNull(c.scene.track(added.id))
        assertTrue(c.project.cast.none { it.id == added.id })
        assertNull(c.selectedCastId)

        // in a session the character is only hidden, through the session
        c.startRecording()
        c.removeCharacter("bob")
        assertNotEquals(null, c.session!!.workingTrack("bob")!!.events.singleOrNull { it.type == "visible" && it.value == "0" })
        c.stopRecording()
        assertTrue(c.project.scenes[0].track("bob")!!.events.any { it.type == "visible" && it.value == "0" })
    }
}
