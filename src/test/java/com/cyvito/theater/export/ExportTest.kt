/*
 * Checks three export paths under Robolectric: the controller turning the demo story into an MP4,
 * the video player opening a saved film, and the content provider that hands exports to other
 * apps. The export test registers encoders that do no real encoding, starts the export, then idles
 * the main looper until the finish callback has fired. The other two tests build the activity or
 * the provider directly and drive them through their shadows. Encoder registrations outlive a
 * test, so they are cleared after each one.
 */
package com.cyvito.theater.export

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.widget.FrameLayout
import android.widget.VideoView
import com.cyvito.theater.App
import com.cyvito.theater.theater.TheaterController
import com.cyvito.theater.ui.VideoPlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowVideoView
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ExportTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    /**
     * Encoders added with addEncoder stay registered for later tests unless cleared here.
     */
    @After fun clear() = ShadowMediaCodec.clearCodecs()

    @Test
    fun controllerExportsTheDemoStoryToAnMp4WithOneVideoSampleAFrame() {
        // pass-through stand-ins for the device's encoders, counting what they are fed
        val video = AtomicInteger()
        // Each non-empty input buffer is counted and answered with a 4-byte size, so the count
        // equals the frames fed. The input capacity, 1280 × 720 × 3 / 2 = 1,382,400 bytes, is one
        // 4:2:0 frame at 1280×720.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(1280 * 720 * 3 / 2, 16) { i, o ->
            if (i.hasRemaining()) { video.incrementAndGet(); o.putInt(i.remaining()) }
        })
        // Audio passes through unchanged.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(16384, 16384) { i, o -> o.put(i) })
        val project = app.projects.createDemo()
        val progress = ArrayList<Float>()
        var result: Pair<File?, String?>? = null
        // The finish callback gets either a file or an error message; result stays null until it
        // runs.
        TheaterController(app, project).export(false, { progress.add(it) }) { f, e -> result = f to e }
        val deadline = System.currentTimeMillis() + 300_000
        // The loop sleeps and idles the main looper so callbacks queued on it can run, giving up
        // after 300 s.
        while (result == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle()
        }
        val (file, error) = result!!
        assertEquals(null, error)
        assertEquals(app.projects.exportsDir(), file!!.parentFile)
        assertTrue(file.name.endsWith(".mp4") && file.length() > 0)
        // One video sample per frame: for example, 10,000 ms at 25 fps must give 250 encoder
        // inputs.
        assertEquals((project.totalDurationMs() * project.settings.fps / 1000).toInt(), video.get())
        assertEquals(1f, progress.last())
    }

    @Test
    fun videoPlayerStartsTheFilmAndClosesWithoutOne() {
        // Eight bytes are enough because the player only receives the file's Uri, and the shadow
        // VideoView never decodes it.
        val film = File(app.projects.exportsDir(), "film.mp4").apply { writeBytes(ByteArray(8)) }
        val intent = Intent(app, VideoPlayerActivity::class.java).putExtra(VideoPlayerActivity.EXTRA_FILE, film.absolutePath)
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        // The content view's first child is a FrameLayout that holds the VideoView.
        val view = (player.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout).getChildAt(0) as VideoView
        val shadow = shadowOf(view)
        assertEquals(Uri.fromFile(film).toString(), shadow.videoURIString)
        // Firing the prepared callback by hand is what makes the player call start.
        shadow.onPreparedListener.onPrepared(null)
        assertEquals(ShadowVideoView.START, shadow.currentVideoState)

        // Without EXTRA_FILE the activity finishes as soon as it is set up.
        val empty = Robolectric.buildActivity(VideoPlayerActivity::class.java).setup().get()
        assertTrue(empty.isFinishing)
    }

    @Test
    fun providerServesExportsReadOnlyTakesCameraPhotosAndRefusesClimbingPaths() {
        // Registering the provider under its authority lets the resolver route these content Uris
        // to it.
        Robolectric.setupContentProvider(ExportFileProvider::class.java, ExportFileProvider.AUTHORITY)
        val cr = app.contentResolver
        val film = File(app.projects.exportsDir(), "Bajka 1.mp4").apply { writeBytes(ByteArray(1234)) }
        val uri = ExportFileProvider.uriFor(film)
        cr.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("Bajka 1.mp4", it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(1234L, it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
        assertEquals("video/mp4", cr.getType(uri))
        // Opening for "w" still yields a descriptor, but writing through it must throw
        // IOException.
        cr.openFileDescriptor(uri, "w")!!.use { pfd ->
            try { FileOutputStream(pfd.fileDescriptor).write(1); fail("exports are read-only") } catch (_: java.io.IOException) {}
        }

        // cameraFile pairs a file with its Uri; bytes written through the Uri must land in that
        // file.
        val (photo, cameraUri) = ExportFileProvider.cameraFile(app)
        cr.openOutputStream(cameraUri)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        assertEquals(3L, photo.length())

        try {
            // The %2F-encoded ".." segments would decode to a path outside the exports folder, so
            // the provider must throw IllegalArgumentException.
            cr.openFileDescriptor(Uri.parse("content://${ExportFileProvider.AUTHORITY}/exports/..%2F..%2Fshared_prefs%2Fapp.xml"), "r")
            fail("a path out of the exports folder is refused")
        } catch (_: IllegalArgumentException) {}
    }
}
