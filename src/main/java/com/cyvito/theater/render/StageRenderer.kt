/*
 * Draws one stage frame onto a canvas: the background first, in pixel space, then every visible
 * character and an optional overlay in stage units after scaling. Backgrounds are rendered once
 * per id, fit and size into an offscreen bitmap and served from a small cache. The cache is
 * emptied when it grows past twelve entries or when invalidateBackgrounds is called. The scratch
 * rect tmp is shared by the overlay marks and the background fitting.
 */
package com.cyvito.theater.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import com.cyvito.core.model.STAGE_H
import com.cyvito.core.model.STAGE_W
import com.cyvito.core.timeline.StageFrame
import com.cyvito.theater.assets.AssetLibrary
import java.io.File

/**
 * Composites one [StageFrame]: background (procedural or an image from the library,
 * cover/contain fitted) then the characters.
 */
class StageRenderer(private val assets: AssetLibrary) {

    val characters = CharacterPainter(assets)

    private val bgCache = HashMap<String, Bitmap>()
    private val bmpPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

    /** @param castToDef resolves a stage *cast id* to a catalog character def id. */
    fun draw(c: Canvas, frame: StageFrame, w: Int, h: Int, castToDef: (String) -> String, overlay: Overlay? = null) {
        drawBackground(c, frame.backgroundId, frame.backgroundFit, w, h)
        c.save()
        // From here until restore, drawing is in stage units, so the overlay offsets and radii
        // below are stage units, not pixels.
        c.scale(w / STAGE_W, h / STAGE_H)
        for (cf in frame.characters) {
            if (!cf.visible) continue
            characters.draw(c, assets.character(castToDef(cf.castId)), cf)
        }
        overlay?.let { ov ->
            // A red dot over every recording character; a dashed rounded rect around
            // the selected one or any group-selected one.
            for (cf in frame.characters) {
                if (!cf.visible) continue
                val def = assets.character(castToDef(cf.castId))
                if (cf.castId in ov.recordingCastIds) {
                    characters.bounds(def, cf, tmp)
                    // The shared recPaint is switched to FILL just for the dot and reset to STROKE
                    // on the next line.
                    c.drawCircle(tmp.centerX(), tmp.top - 14f, 9f, recPaint.apply { style = Paint.Style.FILL })
                    recPaint.style = Paint.Style.STROKE
                }
                if (cf.castId == ov.selectedCastId || cf.castId in ov.groupCastIds) {
                    characters.bounds(def, cf, tmp)
                    // A negative inset grows the frame by 10 on each side so it clears the
                    // character.
                    tmp.inset(-10f, -10f)
                    c.drawRoundRect(tmp, 18f, 18f, selPaint)
                }
            }
        }
        c.restore()
    }

    /** Cached background draw. */
    fun drawBackground(c: Canvas, bgId: String, fit: String, w: Int, h: Int) {
        // The size is part of the key, so after a resize the background is rendered again, e.g.
        // "park|cover|1080|1920".
        val key = "$bgId|$fit|$w|$h"
        var bmp = bgCache[key]
        // A bitmap recycled elsewhere is rendered again rather than drawn.
        if (bmp == null || bmp.isRecycled) {
            // The whole cache is cleared, not trimmed, so it never holds more than 13 bitmaps.
            if (bgCache.size > 12) bgCache.clear()
            bmp = renderBackground(bgId, fit, w, h)
            bgCache[key] = bmp
        }
        c.drawBitmap(bmp, 0f, 0f, bmpPaint)
    }

    fun invalidateBackgrounds() { bgCache.clear() }

    fun renderBackground(bgId: String, fit: String, w: Int, h: Int): Bitmap {
        // Sizes are clamped to 1 because a bitmap cannot be zero-sized; fitting below uses the raw
        // w and h.
        val out = Bitmap.createBitmap(w.coerceAtLeast(1), h.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val def = assets.background(bgId)
        // If the def is not an image, has no path, or the load returns null, the procedural
        // painter is used.
        val img = if (def.kind == "image" && def.image != null) assets.bitmapFile(File(def.image), 2048) else null
        if (img != null) {
            c.drawColor(Color.BLACK)
            val sx = w.toFloat() / img.width; val sy = h.toFloat() / img.height
            // Any fit other than "contain" means cover. For a 1000x500 image on 1080x1920, sx=1.08
            // and sy=3.84; cover scales by 3.84 to 3840x1920 with left at -1380, and contain
            // scales by 1.08 to 1080x540 with top at 690 over black.
            val s = if (fit == "contain") minOf(sx, sy) else maxOf(sx, sy)   // default cover
            val dw = img.width * s; val dh = img.height * s
            tmp.set((w - dw) / 2f, (h - dh) / 2f, (w + dw) / 2f, (h + dh) / 2f)
            c.drawBitmap(img, null, tmp, bmpPaint)
        } else {
            c.save()
            c.scale(w / STAGE_W, h / STAGE_H)
            BackgroundPainter.paint(c, bgId)
            c.restore()
        }
        return out
    }

    /**
     * Holds the selection and recording state that draw paints on top of the characters.
     */
    data class Overlay(
        val selectedCastId: String?,
        val recordingCastIds: Set<String> = emptySet(),
        val castToDef: (String) -> String,
        /** Multi-select group, framed like the selection. */
        val groupCastIds: Set<String> = emptySet(),
    )

    // ── overlay paints: dashed selection frame, red recording dot ──
    private val selPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 4f; color = 0xFFFFC107.toInt()
        pathEffect = DashPathEffect(floatArrayOf(14f, 10f), 0f)
    }
    private val recPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 5f; color = 0xFFE53935.toInt()
    }
    private val tmp = RectF()
}
