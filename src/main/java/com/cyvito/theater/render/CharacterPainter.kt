package com.cyvito.theater.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.cyvito.core.audio.LipSync
import com.cyvito.core.model.Action
import com.cyvito.core.model.ArmRig
import com.cyvito.core.model.CharacterDef
import com.cyvito.core.model.HandImage
import com.cyvito.core.model.ImagePart
import com.cyvito.core.model.LegPart
import com.cyvito.core.model.MouthSpot
import com.cyvito.core.model.RigPart
import com.cyvito.core.rig.Pose
import com.cyvito.core.rig.PoseCalculator
import com.cyvito.core.timeline.CharFrame
import com.cyvito.core.timeline.StageEvaluator
import com.cyvito.theater.assets.AssetLibrary
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Draws one cast member on a Canvas. Dispatches on CharacterDef kind:
 *  - stick : the segmented stick drawer below (default)
 *  - rig   : a skeleton of bitmap parts, drawn through the same
 *            squash/scale/tilt pipeline, with stick fallback
 *  - image : PNG images per view
 *
 * Anchored so (x, y) is the ground point.
 */
class CharacterPainter(private val assets: AssetLibrary) {

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val path = Path()
    private val rect = RectF()

    fun height(def: CharacterDef, f: CharFrame): Float = def.height * f.scale

    fun bounds(def: CharacterDef, f: CharFrame, out: RectF) {
        val h = height(def, f)
        val w = when (def.kind) {
            "image" -> {
                // The view drawn for the heading; a missing one falls back to the base image.
                val view = def.views[viewKey(def, f)]
                val bmp = assets.characterBitmap(def, view?.image ?: def.image)
                    ?: assets.characterBitmap(def, def.image)
                // Width follows the bitmap's aspect, and with no bitmap it is half the height.
                if (bmp != null) h * (view?.heightRatio ?: 1f) * bmp.width / bmp.height else h * 0.5f
            }
            else -> h * 0.55f
        }
        // Bounds reach 2% above the head and 3% below the ground point.
        out.set(f.x - w / 2, f.y - h * 1.02f, f.x + w / 2, f.y + h * 0.03f)
    }

    private fun viewKey(def: CharacterDef, f: CharFrame): String = orient(def, f).view

    /**
     * Resolve facing from the heading velocity: up = back, down = front,
     * left/right = side (profile), diagonal-down = angle (3/4). Skipped while
     * moving slowly or for characters without image views — those keep the
     * declared view and flip.
     */
    fun orient(def: CharacterDef, f: CharFrame): Orient {
        // A character's own jump view overrides all heading logic.
        if (f.action == "JUMP" && def.views.containsKey("jump"))
            return Orient("jump", f.flip)
        val declared = Orient(if (def.views.containsKey(f.view)) f.view else "front", f.flip)
        // Below speed 90, or without image views, the declared view and flip hold.
        if (def.kind != "image" || def.views.isEmpty() || f.speed <= StageEvaluator.WALK_SPEED_THRESHOLD) {
            return declared
        }
        // Screen y grows downward, so vy is negated to make upward motion a positive angle. deg >
        // 0 then means heading up (back view), and |deg| in 60..120 below zero means heading down
        // (front). Other downward headings between 35 and 145 become angle.
        val deg = Math.toDegrees(
            atan2(-f.vy, f.vx).toDouble()
        )
        val a = abs(deg)
        val view = when {
            a <= 35.0 || a >= 145.0 -> "side"
            deg > 0 -> "back"
            a in 60.0..120.0 -> "front"
            else -> "angle"
        }
        if (view == "front") return Orient("front", f.flip) // declared facing holds
        // Leftward profile uses its own unmirrored art when there is one.
        if (view == "side" && f.vx < 0 && def.views.containsKey("side_left"))
            // Dedicated leftward art is drawn unmirrored.
            return Orient("side_left", false)
        if (view == "angle" && "angle" !in def.views)
            return Orient("front", f.flip)
        // A heading view the character lacks keeps the declared facing.
        val v = def.views[view] ?: return declared
        // For views with art facing one way, mirror exactly when motion opposes that facing. With
        // facing > 0 and vx < 0 this flips, and with facing > 0 and vx > 0 it does not. facing 0
        // keeps the frame's flip.
        val flip = if (v.facing != 0) (f.vx < 0) == (v.facing > 0) else f.flip
        return Orient(view, flip)
    }

    /** A resolved facing: which view, and whether to mirror it. */
    data class Orient(val view: String, val flip: Boolean)

    fun draw(c: Canvas, def: CharacterDef, f: CharFrame, alpha: Int = 255) {
        val p = PoseCalculator.pose(f)
        val h = height(def, f)
        c.save()
        c.translate(f.x, f.y)
        c.rotate(f.rot)
        if (orient(def, f).flip) c.scale(-1f, 1f)
        /**
         * Squash comes after the flip and rotation, so it acts along the character's own axes
         * about the ground point.
         */
        c.scale(p.squashX, p.squashY)
        // Vertical bob, scaled to the character.
        c.translate(0f, p.bodyDy * f.scale)
        when (def.kind) {
            "image" -> drawImage(c, def, f, p, h, alpha)
            "rig" -> if (!drawRig(c, def, f, p, h, alpha)) drawStick(c, def, f, p, h, alpha)
            else -> drawStick(c, def, f, p, h, alpha)
        }
        c.restore()
    }

    /**
     * Unparseable colors draw gray.
     */
    private fun parseColor(s: String): Int = try {
        Color.parseColor(s)
    } catch (e: Exception) {
        Color.GRAY
    }

    // ---- stick figure --------------------------------------------------------

    private fun drawStick(c: Canvas, def: CharacterDef, f: CharFrame, p: Pose, h: Float, alpha: Int) {
        val col = parseColor(def.color)
        val ch = h            // character height scale
        val hipY = -ch * 0.45f
        val shoulderY = -ch * 0.72f
        val headR = ch * 0.12f
        val headY = -ch * 0.86f
        val thighLen = ch * 0.24f
        val shinLen = ch * 0.23f
        val armLen = ch * 0.16f
        val forearmLen = ch * 0.15f

        c.save()
        // The body leans about the hip.
        c.rotate(Math.toDegrees(p.bodyRot.toDouble()).toFloat(), 0f, hipY)
        line.color = col
        line.alpha = alpha
        line.strokeWidth = ch * 0.05f

        // Legs (swung from hip)
        limb(c, 0f, hipY, p.legL, thighLen, p.legL * 0.3f - 0.05f, shinLen)
        limb(c, 0f, hipY, p.legR, thighLen, p.legR * 0.3f - 0.05f, shinLen)

        // Torso
        c.drawLine(0f, hipY, 0f, shoulderY + ch * 0.02f, line)

        // Arms (swung from shoulders)
        limb(c, 0f, shoulderY, p.armL, armLen, p.forearmL, forearmLen)
        limb(c, 0f, shoulderY, p.armR, armLen, p.forearmR, forearmLen)

        // Head (tilt hinged at the shoulders, relative to body lean)
        c.save()
        c.rotate(-Math.toDegrees(p.headTilt.toDouble()).toFloat(), 0f, shoulderY)
        fill.color = Color.WHITE
        fill.alpha = alpha
        c.drawCircle(0f, headY, headR, fill)
        line.strokeWidth = ch * 0.035f
        c.drawCircle(0f, headY, headR, line)
        // The face sits 0.18 r toward +x, the facing side, and mirrors with the flip.
        drawFace(c, 0f + headR * 0.18f, headY, headR, f.expression, p.mouth, alpha)
        c.restore()
        c.restore()
    }

    /**
     * Angles are measured from straight down: ang 0 points along +y. rel bends the second segment
     * relative to the first.
     */
    private fun limb(c: Canvas, x: Float, y: Float, ang: Float, l1: Float, rel: Float, l2: Float) {
        val ex = x + sin(ang) * l1
        val ey = y + cos(ang) * l1
        val hx = ex + sin(ang + rel) * l2
        val hy = ey + cos(ang + rel) * l2
        path.reset()
        path.moveTo(x, y)
        path.lineTo(ex, ey)
        path.lineTo(hx, hy)
        c.drawPath(path, line)
    }

    private fun drawFace(c: Canvas, cx: Float, cy: Float, r: Float, expr: String, mouth: Float, alpha: Int) {
        fill.color = 0xFF212121.toInt()
        fill.alpha = alpha
        val eyeY = cy - r * 0.15f
        when (expr) {
            "SURPRISED" -> {
                c.drawCircle(cx - r * 0.38f, eyeY, r * 0.17f, fill)
                c.drawCircle(cx + r * 0.38f, eyeY, r * 0.17f, fill)
            }
            else -> {
                c.drawCircle(cx - r * 0.38f, eyeY, r * 0.12f, fill)
                c.drawCircle(cx + r * 0.38f, eyeY, r * 0.12f, fill)
            }
        }
        // This copies line, so the stroke edits here do not change the shared line paint.
        val stroke = Paint(line).apply { color = 0xFF212121.toInt(); this.alpha = alpha; strokeWidth = r * 0.09f }
        when (expr) {
            "SAD" -> {
                c.drawLine(cx - r * 0.6f, eyeY - r * 0.25f, cx - r * 0.15f, eyeY - r * 0.4f, stroke)
                c.drawLine(cx + r * 0.6f, eyeY - r * 0.25f, cx + r * 0.15f, eyeY - r * 0.4f, stroke)
            }
            "ANGRY" -> {
                c.drawLine(cx - r * 0.6f, eyeY - r * 0.42f, cx - r * 0.15f, eyeY - r * 0.22f, stroke)
                c.drawLine(cx + r * 0.6f, eyeY - r * 0.42f, cx + r * 0.15f, eyeY - r * 0.22f, stroke)
            }
            "SURPRISED" -> {
                c.drawLine(cx - r * 0.55f, eyeY - r * 0.45f, cx - r * 0.2f, eyeY - r * 0.5f, stroke)
                c.drawLine(cx + r * 0.55f, eyeY - r * 0.45f, cx + r * 0.2f, eyeY - r * 0.5f, stroke)
            }
        }
        // Mouth: open oval while speaking; otherwise expression -> shape.
        val my = cy + r * 0.42f
        if (mouth > 0.02f) {
            val idx = LipSync.mouthIndex(mouth)
            fill.color = 0xFF8E1B1B.toInt()
            fill.alpha = alpha
            // Oval size grows with the mouth index. With idx 2 and r = 20, rx = 5.2 and ry = 4.4.
            val rx = (idx * 0.05f + 0.42f) * r / 2 // opens wider
            val ry = (idx * 0.16f + 0.12f) * r / 2
            rect.set(cx - rx, my - ry, cx + rx, my + ry)
            c.drawOval(rect, fill)
        } else {
            stroke.strokeWidth = r * 0.08f
            path.reset()
            when (expr) {
                "SAD" -> {
                    path.moveTo(cx - r * 0.32f, my + r * 0.12f)
                    path.quadTo(cx, my - r * 0.18f, cx + r * 0.32f, my + r * 0.12f)
                    c.drawPath(path, stroke)
                }
                "ANGRY" -> {
                    path.moveTo(cx - r * 0.3f, my + r * 0.05f)
                    path.lineTo(cx + r * 0.3f, my - r * 0.02f)
                    c.drawPath(path, stroke)
                }
                "SURPRISED" -> {
                    fill.color = 0xFF8E1B1B.toInt()
                    fill.alpha = alpha
                    c.drawCircle(cx, my, r * 0.13f, fill)
                }
                "LAUGH", "HAPPY" -> {
                    path.moveTo(cx - r * 0.35f, my - r * 0.08f)
                    path.quadTo(cx, my + r * 0.3f, cx + r * 0.35f, my - r * 0.08f)
                    c.drawPath(path, stroke)
                }
                else -> {
                    path.moveTo(cx - r * 0.28f, my)
                    path.lineTo(cx + r * 0.28f, my)
                    c.drawPath(path, stroke)
                }
            }
        }
    }

    // ---- image (PNG pose) ----------------------------------------------------

    /** Draw one image-kind character: the resolved view's image with arms,
     *  legs, expression, blink and mouth layered on. */
    private fun drawImage(c: Canvas, def: CharacterDef, f: CharFrame, p: Pose, hFront: Float, alpha: Int) {
        val key = viewKey(def, f)
        var view = def.views[key]
        // Walk cycle frames: the view's own, else the character's.
        val walkFrames = view?.walkFrames ?: def.walkFrames
        // Whole cycles per second, faster when running.
        val walk = if (f.walking && walkFrames.isNotEmpty()) {
            val fps = if (f.speed > 400f) 3.0 else 2.0
            val pos = f.timeMs / 1000.0 * fps
            // The fractional part of the cycle position picks the frame. At 2 cycles/s and 1300
            // ms, pos = 2.6, so with 4 frames the index is 2. The clamp guards against rounding
            // reaching size.
            val idx = ((pos - floor(pos)) * walkFrames.size).toInt()
                .coerceIn(0, walkFrames.size - 1)
            walkFrames[idx]
        } else null
        // If the view or walk image will not load, the view is dropped. Sizing, layout spots, arms
        // and legs then all come from the base character, keeping them matched to the base bitmap.
        var bmp = (walk ?: view?.image)?.let { assets.characterBitmap(def, it) }
        // A view without a usable image falls back to the base character.
        if (bmp == null) view = null
        // Expression images apply only without a view: "replace" swaps the
        // whole base image; otherwise the image is drawn over the base.
        val expr = if (view == null) def.expressionImages[f.expression] else null
        val replaceExpr = expr != null && def.expressionMode == "replace"
        if (bmp == null && replaceExpr) bmp = assets.characterBitmap(def, expr)
        if (bmp == null && walk != null) bmp = assets.characterBitmap(def, walk)
        // Last resort is the base image. With none loaded the stick figure stands in, and drawing
        // ends here, inside draw's save/restore.
        bmp = bmp ?: assets.characterBitmap(def, def.image) ?: run {
            drawStick(c, def, f, p, hFront, alpha)
            return
        }
        // A view's image is scaled by its height ratio against the front height.
        val h = if (view != null) hFront * view.heightRatio else hFront
        val w = h * bmp.width / bmp.height
        val legSet = view?.legs ?: def.legs
        val legStyle = view?.legStyle ?: def.legStyle
        c.save()
        // With no walk frames, the whole figure rocks about the ground point by the leg swing,
        // more strongly when there are no leg parts to show the stride.
        c.rotate(
            if (f.walking && walkFrames.isEmpty()) {
                if (legSet.isEmpty()) p.legL * 7f else p.legL * 2.5f
            } else {
                0f
            },
            0f,
            0f,
        )
        // Body lean about the middle of the figure.
        c.rotate(Math.toDegrees(p.bodyRot.toDouble()).toFloat(), 0f, -h / 2f)
        bmpPaint.alpha = alpha
        val arms = view?.arms ?: def.arms
        val hands = view?.hands ?: def.hands
        // Any view with a declared facing is treated as a side view for arm swing and main-arm
        // choice.
        val sideView = view != null && view.facing != 0
        // Back arms draw first so the legs and body image cover them.
        for (arm in arms) {
            if (!arm.front) drawArm(c, def, arm, hands, f, sideView, w, h)
        }
        // Legs draw behind the body image.
        if (legSet.isNotEmpty()) {
            drawLegs(c, def, legSet, legStyle, f, p, w, h, alpha)
        }
        rect.set(-w / 2, -h, w / 2, 0f)
        c.drawBitmap(bmp, null, rect, bmpPaint)
        // Overlay mode: the expression image draws over the base in the same rect.
        if (expr != null && !replaceExpr) {
            assets.characterBitmap(def, expr)?.let { c.drawBitmap(it, null, rect, bmpPaint) }
        }
        // Eye blink, skipped on the base image while laughing.
        val eyes = view?.eyes ?: def.eyes
        // Blinks draw on views always, and on the base image unless laughing.
        if (isBlinking(f.castId, f.timeMs) && (view != null || f.expression != "LAUGH")) {
            drawBlink(c, def, eyes, view == null, w, h, alpha)
        }
        // Mouth: talk frames, then mouth-shape frames (base image only),
        // else a drawn open mouth at the layout's mouth spot.
        val mouth = if (view == null) def.mouth else view.mouth
        if (mouth != null) {
            val cx = -w / 2 + mouth.x * w
            val cy = -h + mouth.y * h
            val talkFrames = def.talkImages
            if (view == null && talkFrames.isNotEmpty()) {
                // The range has one extra slot, and slot 0 maps to -1, so a closed mouth draws no
                // talk frame and leaves the base image's own mouth.
                val idx = LipSync.mouthIndex(p.mouth, talkFrames.size + 1) - 1
                if (idx >= 0) {
                    assets.characterBitmap(def, talkFrames[idx])?.let {
                        val mw = w * mouth.w
                        // Mouth images keep their aspect, sized by the spot's width.
                        val mh = mw * it.height / it.width
                        rect.set(cx - mw / 2, cy - mh / 2, cx + mw / 2, cy + mh / 2)
                        c.drawBitmap(it, null, rect, bmpPaint)
                    }
                }
            } else if (view == null && def.mouthImages.isNotEmpty()) {
                val idx = LipSync.mouthIndex(p.mouth, def.mouthImages.size)
                assets.characterBitmap(def, def.mouthImages[idx])?.let {
                    val mw = w * mouth.w
                    val mh = mw * it.height / it.width
                    rect.set(cx - mw / 2, cy - mh / 2, cx + mw / 2, cy + mh / 2)
                    c.drawBitmap(it, null, rect, bmpPaint)
                }
            } else if (p.mouth > 0.02f) {
                drawOpenMouth(c, cx, cy, w * mouth.w, p.mouth, alpha)
            }
        }
        // Front arms draw over the body and mouth.
        for (arm in arms) {
            if (arm.front) drawArm(c, def, arm, hands, f, sideView, w, h)
        }
        c.restore()
    }

    /** Jump arc 0 → peak 1 → 0 across the jump. */
    private fun jumpHeight(f: CharFrame): Float {
        if (f.action != "JUMP") return 0f
        val t = (f.actionElapsedMs.toFloat() / Action.durationMs("JUMP"))
            .coerceIn(0f, 1f)
        if (t < 0.15f) return 0f // crouch before rising
        val u = (t - 0.15f) / 0.85f
        // The parabola 4u(1-u) is 0 at both ends and 1 at u = 0.5, which is t = 0.575 of the jump.
        return 4f * u * (1f - u)
    }

    /** Arm angles in degrees (shoulder raise, elbow bend) and the key of the
     *  hand image to show, if any. */
    data class ArmAngles(val raise: Float, val elbow: Float, val hand: String?)

    fun armAngles(f: CharFrame, side: String, sideView: Boolean, main: Boolean): ArmAngles {
        var raise = 0f
        var elbow = 0f
        // Walking swings the arms: a marching arc on side views, a gentle
        // swing otherwise.
        if (f.walking) {
            // Same cadence as the walk frames: 2 cycles/s, or 3 above speed 400.
            val s = kotlin.math.sin(
                f.timeMs / 1000.0 * 2.0 * Math.PI *
                    (if (f.speed > 400f) 3.0 else 2.0)
            ).toFloat()
            if (sideView) {
                // Left and right arms swing in opposite phase, like a march.
                raise = (if (side == "L") -s else s) * 28f
                elbow = 12f
            } else {
                raise = 3f + abs(s) * 4f
            }
        }
        var hand: String? = null
        /**
         * No action leaves only the walking swing.
         */
        val a = f.action ?: return ArmAngles(raise, elbow, null)
        val t = (f.actionElapsedMs.toFloat() / Action.durationMs(a)).coerceIn(0f, 1f)
        val pulse = sin(Math.PI * t).toFloat()
        /**
         * Triple the pulse, capped at 1, holds the arm fully raised while sin(pi*t) is at least
         * 1/3. That is roughly t in 0.11..0.89, with quick rises at either end. At t = 0.05 it is
         * about 0.47.
         */
        val up = (pulse * 3f).coerceAtMost(1f)
        when (a) {
            "BOW" -> if (sideView) raise = 20f * sin(Math.PI * t).toFloat()
            "SPIN" -> raise = 80f * sin(Math.PI * t).toFloat()
            "DANCE" -> {
                // The arms move in opposite phase, ranging 10..130 degrees, four beats per action.
                raise = 70f + 60f * sin(Math.PI * t * 4).toFloat() * (if (side == "R") 1f else -1f)
                elbow = 30f
            }
            "WAVE" -> if (main) {
                raise = up * (if (sideView) 115f else 150f)
                elbow = up * (if (sideView) 10f else 25f)
                elbow += sin(Math.PI * t * 8).toFloat() * 25f * up // flutter
                if (up > 0.5f) hand = "wave"
            }
            "POINT" -> if (main) {
                raise = up * 88f
                if (up > 0.5f) hand = "point"
            }
            "TALK" -> if (main) {
                raise = up * 25f
                elbow = up * (45f + 15f * sin(Math.PI * t * 6).toFloat())
            }
            "JUMP" -> {
                // Arms rise with the jump arc; the main hand makes a fist
                // near the top.
                val u = jumpHeight(f)
                raise = u * 165f
                elbow = u * 10f
                if (main && u > 0.3f) hand = "fist"
            }
        }
        return ArmAngles(raise, elbow, hand)
    }

    private fun drawPart(c: Canvas, def: CharacterDef, part: ImagePart, w: Float, h: Float) {
        val bmp = assets.characterBitmap(def, part.image) ?: return
        val l = -w / 2 + part.x * w
        val t = -h + part.y * h
        rect.set(l, t, -w / 2 + (part.x + part.w) * w, -h + (part.y + part.h) * h)
        c.drawBitmap(bmp, null, rect, bmpPaint)
    }

    /** A non-zero `raiseDir` sets the swing direction; otherwise right arms
     *  on non-side views swing +1 and all others -1. */
    private fun drawArm(
        c: Canvas, def: CharacterDef, arm: ArmRig, hands: Map<String, HandImage>,
        f: CharFrame, sideView: Boolean, w: Float, h: Float,
    ) {
        // Unless set, the main arm is the front arm on side views and the
        // right arm elsewhere.
        val show = arm.main ?: (if (sideView) arm.front else arm.side == "R")
        val am = armAngles(f, arm.side, sideView, show)
        // Mirrored swing keeps left and right arms raising outward on front views.
        val sign = if (arm.raiseDir != 0) arm.raiseDir.toFloat()
            else if (sideView || arm.side != "R") -1f else 1f
        c.save()
        c.rotate(am.raise * sign, armPx(w, arm.shoulderX), armPy(h, arm.shoulderY))
        drawPart(c, def, arm.upper, w, h)
        // Elbow bend about the elbow joint.
        c.rotate(am.elbow * sign, armPx(w, arm.elbowX), armPy(h, arm.elbowY))
        // A skin-colored circle at the joint covers the gap the bend opens.
        if (abs(am.elbow) > 15f) def.skinColor?.let { s ->
            runCatching { Color.parseColor(s) }.getOrNull()?.let { skin ->
                fill.color = skin
                fill.alpha = bmpPaint.alpha
                c.drawCircle(armPx(w, arm.elbowX), armPy(h, arm.elbowY), arm.fore.w * w * 0.36f, fill)
            }
        }
        drawPart(c, def, arm.fore, w, h)
        val hand = am.hand?.let { hands[it] }
        if (hand != null && show) {
            assets.characterBitmap(def, hand.image)?.let { bmp ->
                // Align the hand sprite's wrist to the arm's default-pose wrist.
                val dx = (arm.wristX - hand.wristX) * w
                val dy = (arm.wristY - hand.wristY) * h
                rect.set(armPx(w, hand.x) + dx, armPy(h, hand.y) + dy,
                    armPx(w, hand.x + hand.w) + dx, armPy(h, hand.y + hand.h) + dy)
                c.drawBitmap(bmp, null, rect, bmpPaint)
            } ?: drawPart(c, def, arm.hand, w, h)
        } else drawPart(c, def, arm.hand, w, h)
        c.restore()
    }

    /** Darkened paint for the far leg of the swing style. */
    private val darkLeg = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        // Scales RGB to 72% and keeps alpha.
        colorFilter = ColorMatrixColorFilter(ColorMatrix().apply {
            setScale(0.72f, 0.72f, 0.72f, 1f)
        })
    }

    /** Draws the leg parts. The "swing" style draws the first leg image twice,
     *  rotated about its pivot (the far leg darkened); other styles squash
     *  each leg vertically about its pivot. Airborne poses (JUMP) tuck the
     *  legs. */
    private fun drawLegs(
        c: Canvas, def: CharacterDef, legs: List<LegPart>, style: String,
        f: CharFrame, p: Pose, w: Float, h: Float, alpha: Int,
    ) {
        val stride = f.walking || f.action == "DANCE"
        val tuck = jumpHeight(f)
        var left = if (stride) p.legL else 0f
        var right = if (stride) p.legR else 0f
        // Characters with a jump view draw their own airborne pose; the tuck
        // only fakes it for characters without one.
        if (tuck > 0f && "jump" !in def.views) {
            // The swing style tucks the legs apart (+0.6, -0.4 of the arc), while other styles
            // fold both by 0.55.
            left = if (style == "swing") tuck * 0.6f else tuck * 0.55f
            // Asymmetric tuck on the swing style; other legs fold together.
            right = if (style == "swing") -tuck * 0.4f else tuck * 0.55f
        }
        if (style == "swing") {
            val leg = legs[0]
            val bmp = assets.characterBitmap(def, leg.image) ?: return
            val cx = -w / 2 + leg.pivotX * w
            val cy = -h + leg.pivotY * h
            // The right leg draws first with the darkened paint, so it sits behind the left leg.
            for ((ang, pnt) in listOf(right to darkLeg, left to bmpPaint)) {
                c.save()
                // Pose angle is in radians, at 65% strength, negated for the rotate direction.
                c.rotate(-Math.toDegrees(ang * 0.65).toFloat(), cx, cy)
                placeLeg(w, h, leg)
                pnt.alpha = alpha
                c.drawBitmap(bmp, null, rect, pnt)
                c.restore()
            }
            bmpPaint.alpha = alpha
            return
        }
        legs.forEachIndexed { i, leg ->
            val bmp = assets.characterBitmap(def, leg.image) ?: return@forEachIndexed
            // Swing is normalized to the 0.55 tuck, so a full tuck shrinks the leg by 16%.
            // Negative swing clamps to 0 and leaves that leg unsquashed. legL 0.275 gives swing
            // 0.5 and scale 0.92.
            val swing = ((if (i == 0) left else right) / 0.55f).coerceIn(0f, 1f)
            c.save()
            c.scale(1f, 1f - swing * 0.16f, 0f, -h + leg.pivotY * h)
            placeLeg(w, h, leg)
            c.drawBitmap(bmp, null, rect, bmpPaint)
            c.restore()
        }
    }

    private fun placeLeg(w: Float, h: Float, leg: LegPart) {
        rect.set(-w / 2 + leg.x * w, -h + leg.y * h,
            -w / 2 + (leg.x + leg.w) * w, -h + (leg.y + leg.h) * h)
    }

    /** Open oval mouth at the mouth spot, sized by the mouth amount: dark
     *  cavity, a tongue, a teeth bar when it opens wide, and a rim. */
    private fun drawOpenMouth(c: Canvas, cx: Float, cy: Float, width: Float, amp: Float, alpha: Int) {
        // Width grows slightly and height strongly with amp. With width 40 and amp 1, the oval is
        // 36 by 25.6, its top 35% of that height above the spot.
        val ow = width * (0.78f + amp * 0.12f)
        val oh = width * (0.14f + amp * 0.5f)
        val top = cy - oh * 0.35f
        rect.set(cx - ow / 2, top, cx + ow / 2, top + oh)
        fill.color = 0xFF4A1414.toInt()
        fill.alpha = alpha
        c.drawOval(rect, fill)
        // Tongue, clipped to the cavity.
        c.save()
        path.reset()
        path.addOval(rect, Path.Direction.CW)
        // The tongue oval reaches 1.25 of the cavity height, so the clip trims it to the mouth.
        c.clipPath(path)
        fill.color = 0xFFE07A7A.toInt()
        fill.alpha = alpha
        c.drawOval(cx - ow * 0.32f, top + oh * 0.55f, cx + ow * 0.32f, top + oh * 1.25f, fill)
        if (amp > 0.35f) { // teeth appear as the jaw drops
            fill.color = 0xFFFFFFFF.toInt()
            fill.alpha = alpha
            c.drawRect(cx - ow * 0.34f, top, cx + ow * 0.34f, top + oh * 0.2f, fill)
        }
        c.restore()
        line.color = 0xFF7A2E2E.toInt()
        line.alpha = alpha
        line.strokeWidth = width * 0.06f
        c.drawOval(rect, line)
    }

    /**
     * Eyes-closed overlay: the blink image over the whole base image (base
     * image only), or else each eye spot painted over in the skin tone with
     * a lash line.
     */
    private fun drawBlink(c: Canvas, def: CharacterDef, eyes: List<MouthSpot>, front: Boolean, w: Float, h: Float, alpha: Int) {
        if (front) {
            def.blinkImage?.let { img -> assets.characterBitmap(def, img)?.let {
                rect.set(-w / 2, -h, w / 2, 0f)
                c.drawBitmap(it, null, rect, bmpPaint)
                return
            } }
        }
        // Fallback: fill the eye boxes from the layout with the skin tone,
        // plus one soft lash.
        if (eyes.isEmpty()) return
        // Without a parseable skin color there is no fallback blink.
        val skin = def.skinColor?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: return
        for (es in eyes) {
            val ex = -w / 2 + es.x * w
            val ey = -h + es.y * h
            val ew = es.w * w
            val er = ew * 0.62f
            fill.color = skin
            fill.alpha = alpha
            c.drawOval(ex - er, ey - er * 0.78f, ex + er, ey + er * 0.78f, fill)
            line.color = 0xFF3A2A22.toInt() // soft brown lash
            line.alpha = alpha
            line.strokeWidth = er * 0.18f
            path.reset()
            path.moveTo(ex - er * 0.85f, ey)
            path.quadTo(ex, ey + er * 0.45f, ex + er * 0.85f, ey)
            c.drawPath(path, line)
        }
    }

    /**
     * Rig of bitmap parts: each part's children draw behind it (z < 0) or in
     * front of it, sorted by z; named limbs rotate by the pose. The root is
     * the part without a parent, scaled to the character height with its hip
     * (rigHipHeight, in rig pixels) at the ground point.
     */
    private fun drawRig(c: Canvas, def: CharacterDef, f: CharFrame, p: Pose, h: Float, alpha: Int): Boolean {
        val root = def.parts.firstOrNull { it.parent == null } ?: return false
        // k converts rig pixels to screen height. For h = 300 with rigPixelHeight 600, k = 0.5,
        // and a rigHipHeight of 280 lifts the rig by 140.
        val k = h / def.rigPixelHeight
        c.save()
        c.translate(0f, -def.rigHipHeight * k)
        c.scale(k, k)
        c.rotate(Math.toDegrees(p.bodyRot.toDouble()).toFloat())
        bmpPaint.alpha = alpha
        drawPart(c, def, root, f, p)
        c.restore()
        return true
    }

    private fun drawPart(c: Canvas, def: CharacterDef, part: RigPart, f: CharFrame, p: Pose) {
        // sortedBy is stable, so parts with equal z keep their declared order. Negative z draws
        // behind the parent, zero and above in front.
        val children = def.parts.filter { it.parent == part.name }.sortedBy { it.z }
        for (ch in children) if (ch.z < 0) drawChild(c, def, part, ch, f, p)
        val bmp = partBitmap(def, part, f, p)
        // The part's pivot sits at the current origin.
        if (bmp != null) c.drawBitmap(bmp, -part.pivotX, -part.pivotY, bmpPaint)
        for (ch in children) if (ch.z >= 0) drawChild(c, def, part, ch, f, p)
    }

    private fun drawChild(c: Canvas, def: CharacterDef, parent: RigPart, ch: RigPart, f: CharFrame, p: Pose) {
        c.save()
        // Move to the child's attach point in the parent's bitmap.
        c.translate(ch.attachX - parent.pivotX, ch.attachY - parent.pivotY)
        val ang = when (ch.name) {
            "armL" -> p.armL; "armR" -> p.armR
            "legL" -> p.legL; "legR" -> p.legR
            "forearmL" -> p.forearmL; "forearmR" -> p.forearmR
            "head" -> p.headTilt
            else -> 0f
        }
        // Pose angles are radians. They are negated to match the stick figure's head-tilt
        // direction.
        c.rotate(-Math.toDegrees(ang.toDouble()).toFloat())
        drawPart(c, def, ch, f, p)
        c.restore()
    }

    private fun partBitmap(def: CharacterDef, part: RigPart, f: CharFrame, p: Pose): Bitmap? {
        // Mouth frames resolve by the (lip-synced) mouth shape index;
        // the face swaps by expression.
        val key = when {
            part.name == "mouth" && def.mouthImages.isNotEmpty() ->
                def.mouthImages[LipSync.mouthIndex(p.mouth, def.mouthImages.size)]
            part.name == "face" && f.expression in def.expressionImages ->
                def.expressionImages[f.expression]
            else -> part.image
        }
        return assets.characterBitmap(def, key)
    }

    /**
     * Layout x runs 0..1 across the image, and y runs 0..1 from top (-h) to ground (0).
     */
    private fun armPx(w: Float, x: Float) = -w / 2 + x * w
    private fun armPy(h: Float, y: Float) = -h + y * h

    companion object {
        /**
         * Blinks for 140 ms once per period; period and phase derive from the
         * cast id's hash so cast members blink out of step.
         */
        fun isBlinking(castId: String, timeMs: Long): Boolean {
            // Period runs 3600 to 5647 ms and offset 0 to 4095 ms, both from the hash, so two ids
            // rarely blink together. floorMod keeps the phase non-negative even for a negative
            // hash sum. With hash&0x7FF = 400 the period is 4000 ms, and the eyes close while
            // (timeMs + offset) mod 4000 is below 140.
            val period = 3600L + (castId.hashCode().toLong() and 0x7FF)
            val offset = castId.hashCode().toLong() and 0xFFF
            return Math.floorMod(timeMs + offset, period) < 140
        }
    }
}
