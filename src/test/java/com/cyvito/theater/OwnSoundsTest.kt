package com.cyvito.theater

import com.cyvito.core.audio.Ambience
import com.cyvito.theater.audio.SAMPLE_RATE
import com.cyvito.theater.ui.Screens
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Properties

/** Runs a test on target/test-resources.ap_, the app's resources with the tests' assets (src/test/assets) added. */
class TestAssetsRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    // The superclass's object is shared by every test: only a copy gets the other APK.
    override fun getBuildSystemApiProperties(): Properties = Properties().apply {
        putAll(super.getBuildSystemApiProperties())
        setProperty("android_resource_apk", File(getProperty("android_resource_apk")).resolveSibling("test-resources.ap_").path)
    }
}

/**
 * Own assets reach the app: the tests' audio/muzyka.wav (4410 samples) and audio/krok-1.wav (882),
 * and library/ with bundle_version.txt, backgrounds/zamek.png and characters/kot.png.
 */
@RunWith(TestAssetsRunner::class)
class OwnSoundsTest {
    /** App.onCreate reads the sounds on a thread of its own and sets the steps last: waits for the tests' krok-1.wav. */
    private fun awaitSounds() {
        val until = System.currentTimeMillis() + 10_000
        while (Ambience.customSteps?.firstOrNull()?.size != 882 && System.currentTimeMillis() < until) Thread.sleep(20)
    }

    /** Ambience's custom sounds are static: later tests hear the synthesized ones again. */
    @After fun restoreSynthesizedSounds() {
        awaitSounds()
        Ambience.customMusic = null; Ambience.customSteps = null
    }

    @Test
    fun wavFilesFromTheAssetsReplaceTheSynthesizedMusicAndSteps() {
        awaitSounds()
        assertEquals(SAMPLE_RATE, Ambience.customRate)
        assertEquals(4410, Ambience.customMusic!!.size)
        assertSame(Ambience.customMusic, Ambience.musicLoop(SAMPLE_RATE))
        assertEquals(882, Ambience.taps(SAMPLE_RATE)[0].size)
    }

    @Test
    fun bundledBackgroundFromTheAssetsIsInstalledAndOffered() {
        val a = Screens.editor(); val c = a.controller
        assertTrue(c.assets.libraryRoot.resolve("backgrounds/zamek.png").isFile)
        Screens.text(a.window.decorView, "➕ Scena").performClick()
        Screens.tile("zamek")
        assertEquals("zamek", c.scene.backgroundId)
    }
}
