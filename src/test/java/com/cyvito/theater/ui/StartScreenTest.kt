/*
 * Launches the app the way the launcher does: it asks the package manager for the launch intent,
 * loads the named activity class and builds it with that intent, so the test follows whatever the
 * manifest declares. It checks the start screen's texts and its single image, presses play, and
 * follows the started intent into MainActivity. A screenshot of each screen is saved under
 * target/screens.
 */
package com.cyvito.theater.ui

import android.content.Intent
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as Android does (the manifest's launcher activity) and saves screenshots under target/screens. */
@RunWith(RobolectricTestRunner::class)
class StartScreenTest {
    @Test
    fun launcherShowsStartScreenAndPlayOpensStoryList() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val start = Robolectric.buildActivity(Class.forName(launch.component!!.className)
            .asSubclass(android.app.Activity::class.java), launch).setup().get()
        val root = start.window.decorView
        assertTrue(Screens.texts(root).containsAll(listOf("Gry Zuzi", "Teatrzyk Cyvito", "Wersja 1.0")))
        assertNotNull(Screens.all(root).filterIsInstance<ImageView>().single().drawable)
        Screens.shot(start, "1-start")

        Screens.text(root, "▶  Graj").performClick()
        // Robolectric records started activities instead of launching them, so the story list is
        // built by hand from the captured intent.
        val next: Intent = shadowOf(start).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val list = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertTrue(Screens.texts(list.window.decorView).contains("Demo: Spotkanie w lesie"))
        Screens.shot(list, "2-story-list")
    }
}
