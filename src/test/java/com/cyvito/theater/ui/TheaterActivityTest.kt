/*
 * Checks the editor's main jobs end to end: playing and seeking, recording a dragged character,
 * actions on a tapped character, adding scenes, voice effects on clips, cutting a timeline range,
 * and the new-story flow. Each test opens TheaterActivity through MainActivity, then sends touches
 * to StageView and TimelineView at coordinates computed from their own geometry. Results are read
 * from the TheaterController, and in some tests from project.json on disk. Tests that swap the
 * audio input rely on the After hook to restore the factory.
 */
package com.cyvito.theater.ui

import android.Manifest
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.ViewConfiguration
import com.cyvito.core.io.ProjectJson
import com.cyvito.theater.App
import com.cyvito.theater.audio.AudioInputs
import com.cyvito.theater.audio.SyntheticInput
import com.cyvito.theater.theater.TheaterController.Mode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The editor's jobs, driven as a user does: MainActivity opens the editor, then taps on its buttons,
 * stage, timeline, pickers and dialogs. The playhead follows StoryPlayer.positionMs(), a real-time
 * (System.nanoTime) estimate that is read only when the stage draws a frame, so tests sleep and draw.
 */
@RunWith(RobolectricTestRunner::class)
class TheaterActivityTest {
    /**
     * Captured when the test object is made, so restoreInput can put back the real factory after a
     * test swaps in SyntheticInput, keeping that swap out of later tests.
     */
    private val defaultInput = AudioInputs.factory
    @After fun restoreInput() { AudioInputs.factory = defaultInput }

    private fun open(newStory: Boolean = false) = Screens.editor(newStory)

    /**
     * single() fails if the editor holds no view of the type, or several.
     */
    private inline fun <reified T : View> TheaterActivity.view() = Screens.all(window.decorView).filterIsInstance<T>().single()
    private fun TheaterActivity.tap(text: String) = Screens.text(window.decorView, text).performClick()
    /** One stage frame: the stage ticks the controller when it draws. */
    private fun StageView.frame() = draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))
    /** View point on a character's body (its frame position is the feet). */
    private fun StageView.on(castId: String, dx: Float = 0f) =
        lastFrame!!.characters.first { it.castId == castId }.let { stageToView(it.x + dx, it.y - 100f) }
    /**
     * A DOWN followed by an UP at the same point on the character's body counts as a tap.
     */
    private fun StageView.tapOn(castId: String) = on(castId).let { (x, y) ->
        Screens.touch(this, ACTION_DOWN, x, y); Screens.touch(this, ACTION_UP, x, y)
    }
    /** TimelineView's geometry: x of a story time, y of a cast lane (below the scene bars). */
    private fun TimelineView.x(ms: Long, total: Long) = dp(8f) + (width - 2 * dp(8f)) * ms.toFloat() / total
    /**
     * Lane centres step by 14 dp from 26 dp: lane 0 at dp(26), lane 1 at dp(40).
     */
    private fun TimelineView.laneY(lane: Int) = dp(19f + 14f * lane + 7f).toFloat()

    @Test
    fun demoPlaysSeeksOnTheTimelineAndStopsAtTheEnd() {
        val a = open(); val c = a.controller; val stage = a.view<StageView>(); val tl = a.view<TimelineView>()
        a.tap("▶ Graj")
        assertEquals(Mode.PLAYING, c.mode)
        Thread.sleep(300); stage.frame()
        // The lower bound proves the 300 ms sleep moved the playhead; the upper bound leaves room
        // for slow scheduling and stays far below the 12,800 ms demo.
        assertTrue("playhead ${c.globalMs}", c.globalMs in 250..5_000)
        assertEquals(Mode.PLAYING, c.mode)
        // a tap on the scene bars near the end seeks the running playback there (second scene)
        val x = tl.x(c.totalMs - 150, c.totalMs)
        Screens.touch(tl, ACTION_DOWN, x, 5f); Screens.touch(tl, ACTION_UP, x, 5f)
        assertEquals(1, c.sceneIndex)
        // 400 ms is more than the 150 ms left, so the next frame finds playback past the end: mode
        // IDLE and the playhead held at exactly totalMs.
        Thread.sleep(400); stage.frame()
        assertEquals(Mode.IDLE, c.mode)
        assertEquals(c.totalMs, c.globalMs)
        assertTrue(Screens.texts(a.window.decorView).contains("▶ Graj"))
    }

    @Test
    fun recordingADraggedCharacterSavesItsVoiceClipAndMotion() {
        // With the permission granted, recording opens an audio input; the action test below
        // records without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        AudioInputs.factory = { SyntheticInput(SyntheticInput.demoScript()) }
        val a = open(); val c = a.controller; val stage = a.view<StageView>()
        // A first frame is drawn so lastFrame exists before on() reads character positions.
        stage.frame()
        a.tap("⏺ Nagraj")
        assertTrue(c.isRecording)
        // grab Ala (she takes the mic) and drag her 500 stage px to the right, slower than the 25 ms sampling
        val (x0, y) = stage.on("ala"); val (x1, _) = stage.on("ala", 500f)
        val down = SystemClock.uptimeMillis()
        Screens.touch(stage, ACTION_DOWN, x0, y, down)
        // Eight moves 40 ms apart, each a further eighth of the way, spread the 500 px drag over
        // about 320 ms.
        for (i in 1..8) { Thread.sleep(40); Screens.touch(stage, ACTION_MOVE, x0 + (x1 - x0) * i / 8, y, down) }
        Screens.touch(stage, ACTION_UP, x1, y, down)
        assertEquals("ala", c.speaker)
        Thread.sleep(2_000)   // the synthetic voice speaks from 0.5 s
        Screens.shot(a, "theater-recording")
        a.tap("⏹ Koniec nagrania")
        assertEquals(Mode.IDLE, c.mode)

        val repo = App.instance.projects
        // Reads project.json from disk, so the assertions prove the recording was saved rather
        // than only held in memory.
        val saved = ProjectJson.decode(repo.dir(c.project.id).resolve("project.json").readText())
        val forest = saved.scenes[0]
        // The "rec_" source prefix separates newly recorded clips from the demo's own clips.
        val clips = forest.clips.filter { it.sourceId.startsWith("rec_") }
        assertTrue("new clips $clips", clips.isNotEmpty() && clips.all { it.castId == "ala" })
        val src = saved.audioSources.single { it.id == clips[0].sourceId }
        // The recorded file holds more than 44,100 bytes.
        assertTrue(repo.audioDir(c.project.id).resolve(src.file).length() > 44_100)
        // A motion sample past x = 690 shows the drag was recorded into Ala's track.
        assertTrue(forest.track("ala")!!.samples.any { it.x > 690f })
    }

    @Test
    fun anActionOnATappedCharacterIsPreviewedOrRecordedAsAnEvent() {
        val a = open(); val c = a.controller; val stage = a.view<StageView>()
        // The frame fills lastFrame, then the tap on Bob's body selects him.
        stage.frame(); stage.tapOn("bob")
        assertEquals("bob", c.selectedCastId)
        // Recomputed on each call, so it sees events added after it was declared.
        fun waves() = c.project.scenes[0].track("bob")!!.events.filter { it.type == "action" && it.value == "WAVE" }
        a.tap("👋 Machaj")   // outside a session: only shown
        assertEquals("WAVE", c.stateOf("bob")!!.action)
        assertTrue(waves().isEmpty())
        Screens.shot(a, "theater-demo-bob-selected")

        a.tap("⏺ Nagraj")    // no microphone permission: motion only
        Thread.sleep(100)
        a.tap("👋 Machaj")
        a.tap("⏹ Koniec nagrania")
        assertEquals(1, waves().size)
        // The event time must fall between 50 and 2,000 ms of the session, which covers the 100 ms
        // sleep before the tap.
        assertTrue(waves()[0].t in 50..2_000)
    }

    @Test
    fun sceneAddedThroughThePickerGoesAfterTheCurrentOneWithItsCast() {
        val a = open(); val c = a.controller
        a.tap("➕ Scena")
        Screens.tile("Plaża")
        // The picked beach goes in at index 1, between forest and house, and becomes the current
        // scene.
        assertEquals(listOf("bg_forest", "bg_beach", "bg_house"), c.project.scenes.map { it.backgroundId })
        assertEquals(1, c.sceneIndex)
        assertEquals(listOf("ala", "bob"), c.scene.tracks.map { it.castId })
    }

    @Test
    fun clipTappedOnTheTimelineGetsANewVoiceEffectThatSavesItself() {
        val a = open(); val c = a.controller; val tl = a.view<TimelineView>()
        val clip = c.project.scenes[0].clips.first { it.castId == "bob" }
        // Aims at the middle of Bob's first clip, on lane 1.
        val x = tl.x(clip.startMs + clip.durationMs / 2, c.totalMs); val y = tl.laneY(1)
        Screens.touch(tl, ACTION_DOWN, x, y); Screens.touch(tl, ACTION_UP, x, y)
        Screens.item(1)                      // "Efekt głosu"
        Screens.tile("Robot")
        assertEquals("robot", clip.effect)
        // idleFor advances the looper's clock by 2 s without real waiting, which is past the 1.5 s
        // autosave delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))   // autosave after 1.5 s
        val saved = ProjectJson.decode(App.instance.projects.dir(c.project.id).resolve("project.json").readText())
        assertEquals("robot", saved.scenes[0].clips.single { it.id == clip.id }.effect)
    }

    @Test
    fun rangeDraggedOnTheTimelineIsCutFromTheSceneAndTheSelectionCleared() {
        val a = open(); val c = a.controller; val tl = a.view<TimelineView>()
        val before = c.project.scenes[0].durationMs
        val y = tl.laneY(1); val down = SystemClock.uptimeMillis()
        Screens.touch(tl, ACTION_DOWN, tl.x(1_000, c.totalMs), y, down)
        // Holding past the long-press timeout makes the following drag select a range instead of
        // acting as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        Screens.touch(tl, ACTION_MOVE, tl.x(3_000, c.totalMs), y, down)
        Screens.touch(tl, ACTION_UP, tl.x(3_000, c.totalMs), y, down)
        val (scene, from, to) = tl.selection!!
        assertEquals(0, scene)
        // Dragging from 1,000 to 3,000 ms gives 2,000 ms; the ±100 ms margin allows for pixel
        // rounding.
        assertTrue("range $from..$to", to - from in 1_900..2_100)
        Screens.item(0)                      // "✂ Wytnij fragment"
        Screens.press(DialogInterface.BUTTON_POSITIVE)
        // The scene must shrink by exactly the selected length.
        assertEquals(before - (to - from), c.project.scenes[0].durationMs)
        assertNull(tl.selection)
    }

    @Test
    fun newStoryFlowSetsTheFirstBackgroundAndThePickedCast() {
        val a = open(newStory = true); val c = a.controller
        // The new-story flow opens the background picker first; the cast tiles and the "✔ Gotowe"
        // button come after it.
        Screens.tile("Kosmos")
        Screens.tile("Czerwony"); Screens.tile("Zielony")
        Screens.text(Screens.dialog().window!!.decorView, "✔ Gotowe").performClick()
        Screens.shot(a, "theater-new-story")
        val first = c.project.scenes.single()
        assertEquals("bg_space", first.backgroundId)
        assertEquals(listOf("stick_red", "stick_green"), c.project.cast.map { it.defId })
        // Each picked cast member gets a track in the first scene, in the same order as the cast
        // list.
        assertEquals(c.project.cast.map { it.id }, first.tracks.map { it.castId })
    }
}
