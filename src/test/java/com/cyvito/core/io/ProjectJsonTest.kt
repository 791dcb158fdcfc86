package com.cyvito.core.io

import com.cyvito.core.demo.DemoProjectFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProjectJsonTest {

    @Test
    fun projectSurvivesEncodeDecode() {
        // The demo holds every part a saved story has: cast, two scenes with samples, events and clips.
        val p = DemoProjectFactory.create("p_1", 1234L).project
        p.settings = p.settings.copy(music = true, musicVolume = 0.3f, footsteps = false)
        p.cast[0] = p.cast[0].copy(extra = mapOf("k" to "v"))
        p.scenes[1].clips[0].apply { muted = true; gain = 0.5f; castId = null }

        val text = ProjectJson.encode(p)
        assertEquals(p, ProjectJson.decode(text))
        // Saved key names are part of the file format.
        assertTrue(text.contains("\"musicOn\": true") && text.contains("\"musicLevel\": 0.3"))
        assertFalse("endMs is computed, never saved", text.contains("endMs"))
    }

    @Test
    fun versionGuardAndLenientDecoding() {
        fun body(version: String) = """{ $version "id": "p", "scenes": [ { "id": "s", "backgroundId": "b" } ] }"""

        // Newer than 101: refused before decoding, with the version in the message.
        val e = assertThrows(IllegalArgumentException::class.java) { ProjectJson.decode("""{"formatVersion": 102}""") }
        assertTrue(e.message!!.contains("(102)"))
        // 101 still loads and keeps its number.
        assertEquals(101, ProjectJson.decode(body("\"formatVersion\": 101,")).formatVersion)
        // Missing, null or below 1: read as version 1.
        assertEquals(1, ProjectJson.decode(body("")).formatVersion)
        assertEquals(1, ProjectJson.decode(body("\"formatVersion\": null,")).formatVersion)
        assertEquals(1, ProjectJson.decode(body("\"formatVersion\": -3,")).formatVersion)
        assertEquals(1, ProjectJson.decode(body("\"formatVersion\": 0,")).formatVersion)

        // Unknown keys from newer versions are skipped; null for a defaulted field gives the default;
        // absent keys take their defaults.
        val p = ProjectJson.decode("""{ "id": "p", "futureField": {"a": 1}, "name": null,
            "scenes": [ { "id": "s", "backgroundId": "b", "tracks": [ { "castId": "ala",
              "events": [ { "t": 5, "type": "expr" } ] } ] } ] }""")
        assertEquals("Bajka", p.name)
        assertEquals("cover", p.scenes[0].backgroundFit)
        assertEquals(44100, p.settings.sampleRate)
        assertEquals("", p.scenes[0].tracks[0].events[0].value)
        assertEquals(640f, p.scenes[0].tracks[0].initial.x)
    }
}
