/*
 * Turns a character frame into a Pose in layers: an idle breathing squash driven by the frame
 * clock, then a walk cycle if the frame is walking, then at most one named action shaped by its
 * progress through the action's duration. Each layer copies the previous Pose, so it overrides
 * only the fields it sets and keeps the rest. The object holds no state.
 */
package com.cyvito.core.rig

import com.cyvito.core.model.Action
import com.cyvito.core.timeline.CharFrame
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** Pure computation of the pose from a character frame. */
object PoseCalculator {
    fun pose(f: CharFrame): Pose {
        val t = f.timeMs / 1000.0
        val pi = PI
        // Breathing runs at 0.4 Hz on absolute time and changes squashY by at most ±1%.
        val breath = sin(t * 2 * pi * 0.4).toFloat()

        var p = Pose(
            squashY = 1f + breath * 0.01f,
            mouth = f.mouth,
        )

        // Walking
        if (f.walking) {
            // The stride is 3 Hz above speed 400 and 2 Hz otherwise; abs makes the body bob up on
            // both halves of each cycle, by up to 8 units.
            val w = sin(t * 2 * pi * (if (f.speed > 400f) 3.0 else 2.0)).toFloat()
            p = p.copy(
                bodyDy = -abs(w) * 8f,
                armL = -w * 0.45f,
                armR = w * 0.45f,
                legL = w * 0.55f,
                legR = -w * 0.55f,
            )
        }

        val action = f.action ?: return p
        val dur = Action.durationMs(action).toFloat()
        // e is action progress clamped to 0..1; for example, 300 ms elapsed of a 600 ms action
        // gives 0.5.
        val e = (f.actionElapsedMs / dur).coerceIn(0f, 1f)

        p = when (action) {
            "JUMP" -> {
                // The first 15% of the jump is a crouch, with squash and leg spread ramping
                // linearly as s goes from 0 to 1.
                if (e < 0.15f) {
                    val s = e / 0.15f
                    p.copy(squashX = 1f + 0.10f * s, squashY = 1f - 0.18f * s, legL = 0.40f * s, legR = -0.40f * s)
                } else {
                    val k = (e - 0.15f) / 0.85f
                    // arc is a parabola that is 0 at takeoff and landing and 1 at k = 0.5; e =
                    // 0.575 gives k = 0.5, so the body rises by the full 150.
                    val arc = 4f * k * (1f - k)
                    p.copy(
                        bodyDy = -150f * arc,
                        squashX = 1f - 0.05f * arc, squashY = 1f + 0.08f * arc,
                        armL = 0.25f + 2.4f * arc, armR = -0.25f - 2.4f * arc,
                        legL = 0.35f * arc, legR = -0.35f * arc,
                    )
                }
            }
            "DANCE" -> {
                val ph = e * 2 * pi
                val shake = sin(ph * 4).toFloat()
                p.copy(
                    bodyDy = -abs(shake) * 30f,
                    bodyRot = sin(ph * 2).toFloat() * 0.15f,
                    headTilt = sin(ph * 2).toFloat() * 0.2f,
                    armL = 2.2f + shake * 0.5f, armR = -2.2f + shake * 0.5f,
                    forearmL = shake * 0.6f, forearmR = -shake * 0.6f,
                    legL = shake * 0.3f, legR = shake * 0.3f,
                )
            }
            "WAVE" -> {
                val ph = 2 * e * pi * 4
                val wave = sin(ph).toFloat()
                // raise reaches 1 once sin(e·π) hits 1/3, so the arm lifts quickly, holds, and
                // drops only near the end.
                val raise = minOf(1f, sin(e * pi).toFloat().coerceAtMost(1f) * 3f)
                p.copy(armR = -2.6f * raise, forearmR = -wave * 0.6f * raise, headTilt = wave * 0.08f * raise)
            }
            "BOW" -> {
                val b = sin(e * pi).toFloat()
                p.copy(bodyRot = b * 0.7f, headTilt = b * 0.2f, armL = b * 0.6f, armR = b * 0.4f)
            }
            "POINT" -> {
                val r = minOf(1f, sin(e * pi).toFloat() * 3f)
                p.copy(armR = -1.55f * r, forearmR = 0f)
            }
            "SPIN" -> {
                val ph = e * pi
                // Cosine easing maps e from 0 to 1 onto one full turn from 0 to 2π, slow at both
                // ends; e = 0.5 gives π.
                val rot = ((1 - cos(ph)).toFloat() / 2f * 2 * pi).toFloat()
                p.copy(bodyRot = rot, bodyDy = -20f * sin(ph).toFloat(), armL = 1.3f, armR = -1.3f)
            }
            "TALK" -> p.copy(headTilt = sin(e * 2 * pi * 3).toFloat() * 0.05f)
            else -> p
        }

        return p
    }
}
