/*
 * Checks that StoryAudio.build resamples a 22050 Hz source into a 44100 Hz project so it keeps its
 * pitch and duration. One clip plays the tone; a second is mixed into a buffer, where zero
 * crossings and late sound are checked.
 */
package com.cyvito.core.audio

import com.cyvito.core.model.AudioClip
import com.cyvito.core.model.AudioSourceRef
import com.cyvito.core.model.Project
import com.cyvito.core.model.Scene
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StoryAudioTest {
    @Test
    fun aSourceAtAnotherRateKeepsItsSpeedAndLengthInTheProjectMix() {
        // one second of a 441 Hz tone recorded at 22050 Hz, in a 44100 Hz project
        val tone = ShortArray(22_050) { (10_000 * kotlin.math.sin(2 * Math.PI * 441 * it / 22_050)).toInt().toShort() }
        val project = Project(id = "rate",
            scenes = mutableListOf(Scene("s", backgroundId = "forest", durationMs = 1000,
                clips = mutableListOf(AudioClip("c", "half", sourceOffsetMs = 0, durationMs = 1000, startMs = 0)))),
            audioSources = mutableListOf(AudioSourceRef("half", "half.wav", 22_050, 22_050)))
        val story = StoryAudio.build(project, object : AudioSourceProvider {
            override fun samples(sourceId: String) = tone
            override fun envelope(sourceId: String): Envelope? = null
        }, extras = false)

        val out = FloatArray(44_100)
        story.mix(0, out, out.size)
        // 441 periods a second cross zero 441 times in the first half second, not twice as often
        val crossings = (1 until 22_050).count { (out[it - 1] < 0f) != (out[it] < 0f) }
        // Half a second holds 220.5 periods with two crossings each, giving 441; at double speed
        // it would be about 882.
        assertEquals(441.0, crossings.toDouble(), 3.0)
        // Samples 30000 to 40000 fall at 0.68 to 0.91 s, after a double-speed tone would have
        // ended.
        assertTrue((30_000 until 40_000).any { kotlin.math.abs(out[it]) > 0.2f })
    }
}
