/*
 * Shows a 16:9 stage letterboxed inside the view and redraws it continuously: each onDraw asks the
 * controller for the current frame, renders it clipped to the stage rectangle, then schedules the
 * next draw. Touches are converted from view pixels to stage coordinates and turned into
 * controller grab, drag and release calls. Each finger on a free element drags that element on its
 * own, and a second finger beside a held element starts a pinch that changes its scale and
 * rotation. Hit tests use lastFrame, so touches that arrive before the first draw are ignored.
 */
package com.cyvito.theater.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import com.cyvito.core.model.STAGE_H
import com.cyvito.core.model.STAGE_W
import com.cyvito.core.timeline.StageFrame
import com.cyvito.theater.render.StageRenderer
import com.cyvito.theater.theater.TheaterController
import kotlin.math.atan2
import kotlin.math.hypot

/** Scena teatrzyka w proporcjach 16:9. */
class StageView(context: Context, private val controller: TheaterController) : View(context) {

    private val renderer = StageRenderer(controller.assets)
    /**
     * Letterboxed stage area in view pixels. It is set in onSizeChanged and used by drawing and by
     * every coordinate conversion, and it stays empty until the first layout.
     */
    private val stageRect = RectF()
    /**
     * Frame from the most recent onDraw. Touch hit tests run against it, so a touch matches what
     * was last shown on screen.
     */
    var lastFrame: StageFrame? = null
        private set
    var onTapEmpty: (() -> Unit)? = null
    var onFrame: (() -> Unit)? = null   // wywoływane po każdej wyrenderowanej klatce

    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(5f).toFloat(); color = UiTheme.REC
    }

    /** Per-element stan drag/pinch indeksowany pointerId (multi-touch). */
    private class Drag(val castId: String, var dx: Float, var dy: Float, var rot: Float, var scale: Float)
    /**
     * Holds the pointers plus the starting finger distance, angle, scale and rotation, so each
     * move computes absolute values from the start instead of adding up small changes.
     */
    private class Pinch(val castId: String, val mainPointer: Int, val secondPointer: Int,
                        val startDist: Float, val startAngle: Float, val startScale: Float, val startRot: Float)
    /**
     * Keyed by pointer id. DOWN never gives a second pointer an element that is already held, so
     * each castId appears in at most one drag.
     */
    private val drags = HashMap<Int, Drag>()
    private val pinches = ArrayList<Pinch>()

    init {
        setBackgroundColor(0xFF000000.toInt())
        isHapticFeedbackEnabled = true
    }

    fun invalidateBackgrounds() = renderer.invalidateBackgrounds()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val wf = w.toFloat(); val hf = h.toFloat()
        // Fits the widest 16:9 box. For a 1920×1200 view, sh is 1080, which fits, so top is 60.
        // For 1000×500, sh is 562.5, which exceeds 500, so sh becomes 500, sw becomes about 888.9
        // and left is about 55.6.
        var sw = wf; var sh = wf / (16f / 9f)
        if (sh > hf) { sh = hf; sw = hf * (16f / 9f) }
        stageRect.set((wf - sw) / 2f, (hf - sh) / 2f, (wf + sw) / 2f, (hf + sh) / 2f)
    }

    override fun onDraw(canvas: Canvas) {
        // The controller supplies the frame for this draw, and touches are tested against it until
        // the next draw.
        val frame = controller.tick()
        lastFrame = frame

        canvas.save()
        canvas.translate(stageRect.left, stageRect.top)
        canvas.clipRect(0f, 0f, stageRect.width(), stageRect.height())
        // Selection and group highlights are drawn only in IDLE mode. In any other mode the
        // overlay is null.
        val overlay = if (controller.mode == TheaterController.Mode.IDLE)
            StageRenderer.Overlay(
                controller.selectedCastId, emptySet(), controller::castDef,
                if (controller.groupSelected) controller.groupIds().toSet() else emptySet())
        else null
        renderer.draw(canvas, frame, stageRect.width().toInt(), stageRect.height().toInt(),
            controller::castDef, overlay)
        canvas.restore()

        // Drawn after restore, in view coordinates, so the recording border surrounds the stage
        // instead of being clipped inside it.
        if (controller.isRecording) canvas.drawRect(stageRect, border)
        onFrame?.invoke()
        // Requests the next frame on every animation tick, which keeps tick() and the rendering
        // running while the view is shown.
        postInvalidateOnAnimation()
    }

    /** Przelicza współrzędne sceny (1280×720) na współrzędne widoku. */
    fun stageToView(x: Float, y: Float): Pair<Float, Float> =
        stageRect.left + x / STAGE_W * stageRect.width() to
            stageRect.top + y / STAGE_H * stageRect.height()

    /**
     * Inverse of stageToView. A touch outside stageRect gives values below 0 or above STAGE_W /
     * STAGE_H.
     */
    private fun toStageX(ex: Float) = (ex - stageRect.left) / stageRect.width() * STAGE_W
    private fun toStageY(ey: Float) = (ey - stageRect.top) / stageRect.height() * STAGE_H

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val frame = lastFrame ?: return true

        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val idx = e.actionIndex
                val pid = e.getPointerId(idx)
                val x = toStageX(e.getX(idx)); val y = toStageY(e.getY(idx))
                val hit = controller.hitTest(frame, x, y)
                // Elements already held by some pointer. A new finger on one of these becomes a
                // pinch candidate instead of a second drag.
                val claimed = drags.values.map { it.castId }.toSet()
                if (hit != null && hit !in claimed) {
                    // nowy palec na nie-złapanym elemencie → niezależny drag
                    val c = frame.characters.first { it.castId == hit }
                    // Stores the touch point's offset from the element's position, so the element
                    // does not jump to the finger when it is grabbed.
                    drags[pid] = Drag(hit, x - c.x, y - c.y, c.rot, c.scale)
                    controller.grab(hit)
                } else {
                    // drugi palec przy złapanym elemencie → pinch
                    val owner = drags.entries.firstOrNull { (_, d) ->
                        pinches.none { it.castId == d.castId } && (hit == null || hit == d.castId) }
                    if (owner != null && (hit == null || hit == owner.value.castId)) {
                        val first = e.findPointerIndex(owner.key)
                        if (first >= 0) {
                            val dx = e.getX(idx) - e.getX(first); val dy = e.getY(idx) - e.getY(first)
                            // Prefers the controller's live scale and falls back to the drag's own
                            // copy.
                            val s0 = controller.stateOf(owner.value.castId)?.scale ?: owner.value.scale
                            pinches.add(Pinch(owner.value.castId, owner.key, pid,
                                hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(1f),
                                Math.toDegrees(atan2(dy, dx).toDouble()).toFloat(),
                                s0, owner.value.rot))
                        }
                    } else if (hit == null && drags.isEmpty()) {
                        // Counts as an empty-space tap only when nothing is being dragged, so a
                        // stray finger during a drag does not trigger it.
                        onTapEmpty?.invoke()  // puste miejsce
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Pinches are updated before drags, so the drag loop below sends the new scale and
                // rotation in the same event.
                pinches.forEach { pi ->
                    val a = e.findPointerIndex(pi.mainPointer); val b = e.findPointerIndex(pi.secondPointer)
                    if (a >= 0 && b >= 0) {
                        val dx = e.getX(b) - e.getX(a); val dy = e.getY(b) - e.getY(a)
                        val d = drags[pi.mainPointer] ?: return@forEach
                        // Example: startScale 1 with a start distance of 100 px gives 2.5 at 250
                        // px. At 500 px it would be 5, which is clamped to 4.
                        d.scale = (pi.startScale * hypot(dx.toDouble(), dy.toDouble()).toFloat() / pi.startDist)
                            .coerceIn(0.25f, 4f)
                        // Adds the change in finger angle, in degrees, to the rotation the element
                        // had when the pinch began.
                        d.rot = pi.startRot + (Math.toDegrees(atan2(dy, dx).toDouble()).toFloat() - pi.startAngle)
                    }
                }
                drags.forEach { (pid, d) ->
                    val i = e.findPointerIndex(pid)
                    if (i >= 0) {
                        // The position sent is the finger position in stage coordinates minus the
                        // grab offset saved at DOWN.
                        controller.drag(d.castId, toStageX(e.getX(i)) - d.dx,
                            toStageY(e.getY(i)) - d.dy, d.rot, d.scale)
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {
                // POINTER_UP ends only the lifted pointer. UP and CANCEL end every pointer in the
                // event plus every drag key, which clears all state.
                val ended = if (e.actionMasked == MotionEvent.ACTION_POINTER_UP)
                    listOf(e.getPointerId(e.actionIndex))
                else (0 until e.pointerCount).map { e.getPointerId(it) } + drags.keys
                ended.forEach { pid ->
                    pinches.removeAll { it.secondPointer == pid || it.mainPointer == pid }
                    // Release is sent only for pointers that owned a drag.
                    drags.remove(pid)?.let { controller.release(it.castId) }
                }
            }
        }
        return true
    }
}
