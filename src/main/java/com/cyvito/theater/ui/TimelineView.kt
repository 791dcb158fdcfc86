/*
 * Draws the whole project on one horizontal time axis: scenes laid end to end as labelled bars
 * across the top, each clip as a bar on its cast member's lane, an optional range highlight and a
 * playhead at controller.globalMs. Pixels and milliseconds convert through xFor and msFor, and
 * onDraw and clipAt compute lanes the same way, so hit-testing matches what is drawn. Touches
 * normally go to a GestureDetector: a tap opens a clip through onClipTap or else seeks, a drag
 * scrubs, and a long-press either reports a scene or starts a range selection. Once a selection
 * starts, onTouchEvent tracks the drag itself until release, then stores selection and calls
 * onRangeSelected. Taps, drags and long-presses have no effect while the controller is recording.
 */
package com.cyvito.theater.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View

import com.cyvito.core.model.AudioClip
import com.cyvito.core.timeline.StoryTimeline
import com.cyvito.theater.theater.TheaterController

/** Timeline of all scenes, with each clip drawn on its cast member's lane. */
class TimelineView(context: Context, private val controller: TheaterController) : View(context) {

    /**
     * Invoked when a single tap hits a clip; that tap then does not seek.
     */
    var onClipTap: ((AudioClip) -> Unit)? = null
    var onSceneLongPress: ((Int) -> Unit)? = null
    /**
     * Receives the scene index and the scene-local start and end of a committed drag, with start ≤
     * end and a span over 100 ms.
     */
    var onRangeSelected: ((Int, Long, Long) -> Unit)? = null
    /**
     * Committed range as (scene index, local start ms, local end ms); cleared by clearSelection or
     * by any single tap made while not recording.
     */
    var selection: Triple<Int, Long, Long>? = null
        private set
    /**
     * True from a long-press below the scene bars until the finger lifts or the gesture is
     * cancelled; while true, onTouchEvent bypasses the detector.
     */
    private var selecting = false

    /**
     * The in-progress drag: selA stays at the long-press point and selB follows the finger, so
     * either one may be the larger.
     */
    private var selSceneIdx = -1
    private var selA = 0L
    private var selB = 0L

    fun clearSelection() {
        selection = null
        invalidate()
    }

    /** Drawing geometry is in Float pixels. */
    private fun dp(v: Float): Float = v * resources.displayMetrics.density

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = dp(9f) }
    private val r = RectF()

    /**
     * Fallback palette indexed by cast position modulo its size, used when parsing the character's
     * color throws.
     */
    private val castColors = intArrayOf(
        0xFFE53935.toInt(), 0xFF1E88E5.toInt(), 0xFF43A047.toInt(), 0xFFFB8C00.toInt(),
        0xFF8E24AA.toInt(), 0xFF00ACC1.toInt(), 0xFFF06292.toInt()
    )

    /**
     * Height of the scene strip; any touch with y above this line counts as a touch on the scene
     * bars.
     */
    private val sceneH get() = dp(15f)
    private val pad get() = dp(8f)

    /**
     * Floored at 1000 ms so xFor never divides by zero, even for an empty project.
     */
    private val total get() = controller.totalMs.coerceAtLeast(1000L)
    /**
     * Linear map onto [pad, width - pad]; e.g. width 1000 px, pad 16 px, total 60000 ms: 30000 ms
     * → 16 + 968 × 0.5 = 500 px.
     */
    private fun xFor(ms: Long) = pad + (width - 2 * pad) * ms / total
    /**
     * Inverse of xFor, clamped to [0, totalMs], so touches in the padding land on the ends.
     */
    private fun msFor(x: Float) = ((x - pad) / (width - 2 * pad) * total).toLong().coerceIn(0L, controller.totalMs)

    /**
     * Returns grey for a null or unknown castId; otherwise the character's color, or the palette
     * entry if parsing fails.
     */
    fun colorForCast(castId: String?): Int {
        val idx = controller.project.cast.indexOfFirst { it.id == castId }
        if (idx < 0) return 0xFF9E9E9E.toInt()
        val def = controller.assets.character(controller.project.cast[idx].defId)
        return runCatching { Color.parseColor(def.color) }.getOrElse { castColors[idx % castColors.size] }
    }

    override fun onDraw(c: Canvas) {
        c.drawColor(0xFF263238.toInt())
        val project = controller.project
        // At least one lane, so a project with no cast still divides safely.
        val lanes = project.cast.size.coerceAtLeast(1)
        val top = sceneH + dp(4f)
        // Lanes split the height below the scene strip, each capped at 14 dp; e.g. 3 lanes sharing
        // 80 dp would be 26.7 dp each, capped to 14.
        val laneH = ((height - top - dp(4f)) / lanes).coerceAtMost(dp(14f))

        // Scene bars + clips
        var start = 0L
        // start accumulates scene durations, so each scene's clips are offset by that scene's
        // global start time.
        project.scenes.forEachIndexed { i, scene ->
            val x0 = xFor(start)
            val x1 = xFor(start + scene.durationMs)
            p.color = if (i == controller.sceneIndex) 0xFF5C6BC0.toInt() else if (i % 2 == 0) 0xFF455A64.toInt() else 0xFF546E7A.toInt()
            // At least 18 dp wide, so a zero-length scene stays visible and touchable.
            r.set(x0, dp(2f), maxOf(x1, x0 + dp(18f)), sceneH)
            c.drawRoundRect(r, 8f, 8f, p)
            c.save(); c.clipRect(r)
            c.drawText("${i + 1}. ${scene.name}", r.left + dp(4f), r.bottom - dp(4f), text)
            c.restore()

            scene.clips.forEach { clip ->
                val lane = project.cast.indexOfFirst { it.id == clip.castId }.coerceAtLeast(0)
                val a = xFor(start + clip.startMs)
                // The clip end is clamped to the scene length so it never draws into the next
                // scene.
                val b = xFor(start + minOf(clip.endMs, scene.durationMs))
                p.color = colorForCast(clip.castId)
                // Muted clips are drawn faded; alpha is then restored so later fills are opaque.
                p.alpha = if (clip.muted) 80 else 255
                r.set(a, top + lane * laneH + 1f, maxOf(b, a + 4), top + (lane + 1) * laneH - 1f)
                c.drawRoundRect(r, 4f, 4f, p)
                p.alpha = 255
            }
            start += scene.durationMs
        }

        // Selection highlight
        val sel = selection ?: if (selecting)
            Triple(selSceneIdx, minOf(selA, selB), maxOf(selA, selB)) else null
        if (sel != null) {
            // Selection times are scene-local, so they are shifted by the scene's global start.
            val s = StoryTimeline.sceneStart(project, sel.first)
            p.color = 0x66FFEB3B
            c.drawRect(xFor(s + sel.second), 0f, xFor(s + sel.third), height.toFloat(), p)
        }

        // Playhead
        val phx = xFor(controller.globalMs)
        p.color = if (controller.isRecording) UiTheme.REC else 0xFFFFEB3B.toInt()
        p.strokeWidth = dp(3f)
        c.drawLine(phx, 0f, phx, height.toFloat(), p)
        c.drawCircle(phx, dp(4f), dp(5f), p)
    }

    private fun clipAt(x: Float, y: Float): AudioClip? {
        // Taps in the scene strip never hit a clip.
        if (y < sceneH) return null
        val project = controller.project
        val lanes = project.cast.size.coerceAtLeast(1)
        val top = sceneH + dp(4f)
        val laneH = ((height - top - dp(4f)) / lanes).coerceAtMost(dp(14f))
        val ms = msFor(x)
        // Converts 10 dp into ms; e.g. total 60000 ms, 30 px of slop on a 1200 px width → 1500 ms.
        val slop = (total * dp(10f) / width.coerceAtLeast(1)).toLong()
        var start = 0L
        for (scene in project.scenes) {
            for (clip in scene.clips) {
                val lane = project.cast.indexOfFirst { it.id == clip.castId }.coerceAtLeast(0)
                // The lane band is widened by 6 dp on each side, making thin lanes easier to hit.
                if (y >= top + lane * laneH - dp(6f) && y <= top + (lane + 1) * laneH + dp(6f)) {
                    val cs = start + clip.startMs
                    val ce = start + clip.endMs
                    // The first match in scene order, then clip order, wins.
                    if (ms >= cs - slop && ms <= ce + slop) return clip
                }
            }
            start += scene.durationMs
        }
        return null
    }

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event keeps the rest of the gesture coming to this view.
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (controller.isRecording) return true
            // A committed selection is dropped first; then a tap on a clip opens it, and any other
            // tap seeks.
            selection = null
            clipAt(e.x, e.y)?.let { onClipTap?.invoke(it); return true }
            controller.seekGlobal(msFor(e.x))
            invalidate()
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            if (controller.isRecording) return
            if (e.y < sceneH) {
                // A time that locates no scene is ignored.
                val loc = StoryTimeline.locate(controller.project, msFor(e.x)) ?: return
                onSceneLongPress?.invoke(loc.sceneIndex)
                return
            }
            // Long-press below the scene bars starts a range selection
            val loc = StoryTimeline.locate(controller.project, msFor(e.x)) ?: return
            // The range starts with zero width, and later events for the same gesture go to the
            // selecting branch of onTouchEvent.
            selecting = true
            selSceneIdx = loc.sceneIndex
            selA = loc.localMs
            selB = loc.localMs
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            invalidate()
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // A drag scrubs the playhead unless recording or selecting.
            if (!controller.isRecording && !selecting) {
                controller.seekGlobal(msFor(e2.x))
                invalidate()
            }
            return true
        }
    })

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (selecting) {
            when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    val project = controller.project
                    val start = StoryTimeline.sceneStart(project, selSceneIdx)
                    val scene = project.scenes[selSceneIdx]
                    // Confined to the scene where the selection began: dragging past its edges
                    // stops at 0 or at durationMs.
                    selB = (msFor(e.x) - start).coerceIn(0L, scene.durationMs)
                    invalidate()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    selecting = false
                    val a = minOf(selA, selB); val b = maxOf(selA, selB)
                    // A span of 100 ms or less is neither committed nor reported.
                    if (b - a > 100) {
                        selection = Triple(selSceneIdx, a, b)
                        onRangeSelected?.invoke(selSceneIdx, a, b)
                    }
                    invalidate()
                }
            }
            return true
        }
        return detector.onTouchEvent(e)
    }
}
