/*
 * Paints one of several fixed scene backdrops onto a Canvas in a 1280x720 coordinate space, chosen
 * by a string id; unknown ids get a light-blue gradient sky. Each scene draws back to front with
 * one shared Paint and switches colour through color(), which also drops any gradient shader left
 * by sky(). Scenes with scattered elements use a Random with a fixed seed, so the same id produces
 * the same picture on every call.
 */
package com.cyvito.theater.render

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import kotlin.random.Random

/**
 * Rysuje tła: las, domek, plaża, noc, kosmos, łąka, miasto oraz domyślne niebo.
 * Współrzędne w skali 1280x720.
 */
object BackgroundPainter {

    private const val W = 1280f
    private const val H = 720f
    /**
     * Shared by all scene methods. Its shader, style and colour persist between draws, so paint()
     * clears the shader and sets FILL before each scene, then clears the shader again afterwards.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    fun paint(c: Canvas, id: String) {
        p.shader = null
        p.style = Paint.Style.FILL
        when (id) {
            "bg_meadow" -> meadow(c)
            "bg_house" -> house(c)
            "bg_beach" -> beach(c)
            "bg_night" -> night(c)
            "bg_space" -> space(c)
            "bg_city" -> city(c)
            "bg_forest" -> forest(c)
            else -> sky(c, 0xFF9AD0F5.toInt(), 0xFFE8F6FF.toInt(), H)
        }
        p.shader = null
    }

    private fun sky(c: Canvas, top: Int, bot: Int, h: Float) {
        // The gradient runs from top at y=0 to bot at y=h. Beach passes h=0.55H=396, and the sea
        // drawn from 0.5H=360 overlaps the lower edge of that band.
        p.shader = LinearGradient(0f, 0f, 0f, h, top, bot, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, W, h, p)
        p.shader = null
    }

    private fun color(col: Int) {
        p.shader = null
        p.color = col
    }

    private fun forest(c: Canvas) {
        sky(c, 0xFF7EC8F2.toInt(), 0xFFD9F1FF.toInt(), H)
        color(0xFFFFE066.toInt())
        c.drawCircle(1100f, 110f, 60f, p)
        color(0xFF7CB342.toInt())
        c.drawRect(0f, H * 0.72f, W, H, p)
        // Seed 4 fixes tree positions and sizes; adding or removing any Random call in the loop
        // shifts every later tree.
        val r = Random(4)
        // Row 0 plants 9 trees at 0.72H=518.4 with scale 0.8–1.1. Row 1 plants 5 larger trees
        // (scale 1.3–1.6) at 0.86H=619.2 and is drawn later, so it overlaps the back row. For row
        // 0 and i=0, the centre is 0.5*1280/9≈71 plus an offset from −40 to 39.
        for (row in 0..1) {
            val baseY = if (row == 0) H * 0.72f else H * 0.86f
            val count = if (row == 0) 9 else 5
            for (i in 0 until count) {
                val x = (i + 0.5f) * W / count + r.nextInt(-40, 40)
                val s = r.nextFloat() * 0.3f + (if (row == 0) 0.8f else 1.3f)
                // pień
                color(0xFF6D4C41.toInt())
                c.drawRect(x - 12 * s, baseY - 120 * s, x + 12 * s, baseY, p)
                // korona z dwóch trójkątów
                color(if (row == 0) 0xFF388E3C.toInt() else 0xFF2E7D32.toInt())
                // The wide lower triangle is covered at the top by the narrower one, whose apex is
                // at baseY−400*s, so at s=1 a tree is 400 px tall.
                c.drawPath(Path().apply {
                    moveTo(x, baseY - 330 * s)
                    lineTo(x - 95 * s, baseY - 100 * s)
                    lineTo(x + 95 * s, baseY - 100 * s)
                    close()
                }, p)
                c.drawPath(Path().apply {
                    moveTo(x, baseY - 400 * s)
                    lineTo(x - 70 * s, baseY - 230 * s)
                    lineTo(x + 70 * s, baseY - 230 * s)
                    close()
                }, p)
            }
        }
    }

    private fun house(c: Canvas) {
        color(0xFFFFF3E0.toInt())
        c.drawRect(0f, 0f, W, H * 0.75f, p)
        color(0xFFFFE0B2.toInt()) // tapeta
        // Stripes 40 px wide every 80 px give 16 wallpaper stripes across the wall; the floor loop
        // below draws 11 thin board lines at x=0,120…1200.
        var x = 0f
        while (x < W) {
            c.drawRect(x, 0f, x + 40f, H * 0.75f, p)
            x += 80f
        }
        color(0xFFA1887F.toInt()) // podloga
        c.drawRect(0f, H * 0.75f, W, H, p)
        color(0xFF8D6E63.toInt())
        x = 0f
        while (x < W) {
            c.drawRect(x, H * 0.75f, x + 4f, H, p)
            x += 120f
        }
        // okno
        color(0xFF5D4037.toInt())
        c.drawRect(170f, 110f, 470f, 360f, p)
        color(0xFF90CAF9.toInt())
        c.drawRect(185f, 125f, 455f, 345f, p)
        color(0xFF5D4037.toInt())
        c.drawRect(315f, 125f, 325f, 345f, p)
        c.drawRect(185f, 230f, 455f, 240f, p)
        // obraz
        color(0xFFFFCA28.toInt())
        c.drawRect(790f, 130f, 1010f, 290f, p)
        color(0xFF66BB6A.toInt())
        c.drawCircle(900f, 210f, 50f, p)
        // stol
        color(0xFF795548.toInt())
        c.drawRect(700f, 470f, 1100f, 495f, p)
        c.drawRect(720f, 495f, 745f, 600f, p)
        c.drawRect(1055f, 495f, 1080f, 600f, p)
        color(0xFFE53935.toInt())
        c.drawCircle(860f, 450f, 22f, p)
        // drzwi
        color(0xFF6D4C41.toInt())
        c.drawRect(530f, 250f, 680f, H * 0.75f, p)
        color(0xFFFFD54F.toInt())
        c.drawCircle(655f, 420f, 9f, p)
    }

    private fun beach(c: Canvas) {
        sky(c, 0xFF4FC3F7.toInt(), 0xFFE1F5FE.toInt(), H * 0.55f)
        color(0xFFFFF176.toInt())
        c.drawCircle(220f, 120f, 70f, p)
        // The sea band from 0.5H to 0.7H overlaps the bottom of the sky, and the sand starting at
        // 0.68H covers part of the sea.
        p.shader = LinearGradient(0f, H * .5f, 0f, H * .7f, 0xFF0288D1.toInt(), 0xFF4FC3F7.toInt(), Shader.TileMode.CLAMP)
        c.drawRect(0f, H * .5f, W, H * .7f, p)
        color(0xFFFFE082.toInt())
        c.drawRect(0f, H * .68f, W, H, p)
        color(0xFFFFFFFF.toInt())
        // Draws nine foam dashes 150 px apart; the last one spans x=1220–1290 and is clipped at
        // the right edge.
        for (i in 0..8) c.drawRect(i * 150f + 20f, H * .58f, i * 150f + 90f, H * .58f + 5f, p)
        // palma
        color(0xFF8D6E63.toInt())
        c.drawPath(Path().apply {
            moveTo(1050f, 612f); lineTo(1075f, 612f); lineTo(1020f, 230f); lineTo(1005f, 235f); close()
        }, p)
        color(0xFF43A047.toInt())
        for (i in 0..4) {
            // Five leaves fan out at −60, −25, 10, 45 and 80 degrees around the trunk top
            // (1012,230); save/restore keeps each rotation from affecting the next leaf.
            c.save(); c.rotate(i * 35f + -60f, 1012f, 230f)
            c.drawOval(1012f, 210f, 1182f, 250f, p); c.restore()
        }
    }

    private fun night(c: Canvas) {
        sky(c, 0xFF0D1B3E.toInt(), 0xFF283E74.toInt(), H)
        val r = Random(9)
        color(0xFFFFFFFF.toInt())
        // Draws 70 stars in the upper 60% of the sky (y below 432), each with a radius of 1.5–4.
        repeat(70) { c.drawCircle(r.nextFloat() * W, r.nextFloat() * H * 0.6f, r.nextFloat() * 2.5f + 1.5f, p) }
        color(0xFFFFF9C4.toInt()); c.drawCircle(1050f, 140f, 70f, p)
        // A second circle in the sky's top colour, shifted up and right, covers most of the moon
        // and leaves a crescent.
        color(0xFF0D1B3E.toInt()); c.drawCircle(1080f, 120f, 62f, p)
        color(0xFF1B2A4A.toInt())
        c.drawPath(Path().apply {
            moveTo(0f, H); lineTo(0f, H * .72f)
            quadTo(300f, H * .58f, 620f, H * .72f)
            quadTo(950f, H * .6f, W, H * .7f)
            lineTo(W, H); close()
        }, p)
        color(0xFF263D5E.toInt())
        c.drawRect(0f, H * .82f, W, H, p)
    }

    private fun meadow(c: Canvas) {
        sky(c, 0xFF81D4FA.toInt(), 0xFFFFFFFF.toInt(), H * .7f)
        color(0xFFFFFFFF.toInt())
        c.drawCircle(300f, 140f, 45f, p); c.drawCircle(350f, 120f, 55f, p); c.drawCircle(410f, 145f, 42f, p)
        c.drawCircle(880f, 90f, 35f, p); c.drawCircle(925f, 75f, 45f, p); c.drawCircle(970f, 95f, 32f, p)
        color(0xFF9CCC65.toInt())
        c.drawPath(Path().apply {
            moveTo(0f, H); lineTo(0f, H * .6f); quadTo(640f, H * .45f, W, H * .62f); lineTo(W, H); close()
        }, p)
        val r = Random(2)
        val colors = intArrayOf(0xFFE91E63.toInt(), 0xFFFFEB3B.toInt(), 0xFFFFFFFF.toInt(), 0xFF7E57C2.toInt())
        repeat(40) {
            // Flower heads land between 0.66H and 0.99H (about 475–713) with an 18 px stem hanging
            // below. Colours cycle by iteration index, so the fifth flower (it=4) is pink again.
            val x = r.nextFloat() * W; val y = r.nextFloat() * H * .33f + H * .66f
            color(0xFF558B2F.toInt())
            c.drawRect(x - 1.5f, y, x + 1.5f, y + 18f, p)
            color(colors[it % colors.size]); c.drawCircle(x, y, 8f, p)
        }
    }

    private fun city(c: Canvas) {
        sky(c, 0xFFFFCC80.toInt(), 0xFFFFF3E0.toInt(), H * .75f)
        val r = Random(7)
        // Buildings start at x=−20, so the first is cut by the left edge, and continue with 8 px
        // gaps across the width. Each is 90–180 px wide and 180–480 px tall, standing on
        // 0.78H=561.6.
        var x = -20f
        while (x < W) {
            val w = r.nextFloat() * 90f + 90f
            val h = r.nextFloat() * 300f + 180f
            color(listOf(0xFF78909C, 0xFF90A4AE, 0xFF607D8B, 0xFFB0BEC5)[r.nextInt(4)].toInt())
            c.drawRect(x, H * .78f - h, x + w, H * .78f, p)
            color(0xFFFFF59D.toInt())
            var wy = H * .78f - h + 20f
            while (wy < H * .78f - 40f) {
                var wx = x + 14f
                while (wx < x + w - 24f) {
                    // Windows sit on a 30×40 px grid, each lit with a probability of about 0.7.
                    // The number of nextFloat calls depends on the building's size, so it also
                    // changes every later building.
                    if (r.nextFloat() > .3f) c.drawRect(wx, wy, wx + 16f, wy + 22f, p)
                    wx += 30f
                }
                wy += 40f
            }
            x += w + 8f
        }
        color(0xFF546E7A.toInt())
        c.drawRect(0f, H * .78f, W, H, p)
        color(0xFFECEFF1.toInt())
        x = 20f
        while (x < W) { c.drawRect(x, H * .89f, x + 70f, H * .89f + 8f, p); x += 140f }
    }

    private fun space(c: Canvas) {
        sky(c, 0xFF000010.toInt(), 0xFF1A0033.toInt(), H)
        val r = Random(11)
        color(0xFFFFFFFF.toInt())
        repeat(120) { c.drawCircle(r.nextFloat() * W, r.nextFloat() * H, r.nextFloat() * 2f + 1f, p) }
        color(0xFFFF7043.toInt()); c.drawCircle(1020f, 200f, 110f, p)
        // The ring is a 14 px stroke drawn over the planet; the style goes back to FILL
        // immediately after, because the ground and craters below are filled shapes.
        p.style = Paint.Style.STROKE; p.strokeWidth = 14f; color(0xFFFFCC80.toInt())
        c.drawOval(860f, 170f, 1180f, 230f, p); p.style = Paint.Style.FILL
        color(0xFF9E9E9E.toInt())
        c.drawPath(Path().apply {
            moveTo(0f, H); lineTo(0f, H * .8f); quadTo(640f, H * .7f, W, H * .8f); lineTo(W, H); close()
        }, p)
        color(0xFF757575.toInt())
        c.drawOval(200f, 620f, 320f, 660f, p); c.drawOval(700f, 600f, 780f, 630f, p)
    }
}
