package com.cyvito.theater

import com.cyvito.core.audio.Ambience
import com.cyvito.theater.audio.SAMPLE_RATE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tests' assets (src/test/assets) give the app audio/muzyka.wav (4410 samples) and audio/krok-1.wav (882). */
@RunWith(RobolectricTestRunner::class)
class OwnSoundsTest {
    @Test
    fun wavFilesFromTheAssetsReplaceTheSynthesizedMusicAndSteps() {
        // App.onCreate reads them on a thread of its own
        val until = System.currentTimeMillis() + 10_000
        while (Ambience.customSteps == null && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals(SAMPLE_RATE, Ambience.customRate)
        assertEquals(4410, Ambience.customMusic!!.size)
        assertSame(Ambience.customMusic, Ambience.musicLoop(SAMPLE_RATE))
        assertEquals(listOf(882), Ambience.taps(SAMPLE_RATE).map { it.size })
    }
}
