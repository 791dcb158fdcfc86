/*
 * Writes a sample character, built from separate part images, into its own folder under the given
 * characters directory. ensure draws each part onto a fresh ARGB bitmap with one shared Paint and
 * saves it as a PNG. It then encodes a CharacterDef into character.json that lists the parts,
 * their parent links and four mouth frames. That JSON file also marks the work as done, so later
 * calls return early.
 */
package com.cyvito.theater.assets

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.cyvito.core.io.ProjectJson
import com.cyvito.core.model.CharacterDef
import com.cyvito.core.model.MouthSpot
import com.cyvito.core.model.RigPart
import java.io.File

/**
 * Wbudowany przykładowy rig: obrazki części + character.json w standardowej strukturze
 * characters/<id>/. Tworzony tylko raz — gdy character.json już istnieje, nic nie robi.
 */
object ExampleRig {
    const val ID = "example_rig"

    fun ensure(charactersDir: File) {
        val dir = charactersDir.resolve(ID)
        if (dir.resolve("character.json").exists()) return // nie nadpisuj istniejącej postaci
        dir.mkdirs()

        // One Paint is shared by all drawings, and each block sets its colour before drawing so no
        // colour carries over.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // This helper renders through the draw lambda onto a w×h bitmap and overwrites dir/name
        // with the result.
        fun png(name: String, w: Int, h: Int, draw: (Canvas) -> Unit) {
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            draw(Canvas(bmp))
            dir.resolve(name).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        png("torso.png", 120, 170) { c ->
            paint.color = 0xFF78909C.toInt()
            c.drawRoundRect(RectF(4f, 4f, 116f, 166f), 26f, 26f, paint)
            paint.color = 0xFFFFCA28.toInt()
            c.drawCircle(60f, 70f, 16f, paint)
        }
        png("head.png", 150, 150) { c ->
            paint.color = 0xFF78909C.toInt()
            c.drawRoundRect(RectF(10f, 10f, 140f, 140f), 34f, 34f, paint) // głowa
            paint.color = 0xFF37474F.toInt()
            c.drawRect(70f, 0f, 80f, 14f, paint)                            // antenka
            c.drawCircle(75f, 6f, 8f, paint)
            paint.color = 0xFF80DEEA.toInt()
            c.drawCircle(50f, 62f, 15f, paint)                              // oczy
            c.drawCircle(100f, 62f, 15f, paint)
        }
        png("arm.png", 34, 150) { c ->
            paint.color = 0xFF37474F.toInt()
            c.drawRoundRect(RectF(2f, 0f, 32f, 150f), 15f, 15f, paint)
        }
        png("leg.png", 40, 240) { c ->
            paint.color = 0xFF37474F.toInt()
            c.drawRoundRect(RectF(2f, 0f, 38f, 240f), 16f, 16f, paint)
        }
        // Klatki ust 0..3: z każdą kolejną usta są szerzej otwarte.
        for (i in 0..3) {
            png("mouth_$i.png", 60, 40) { c ->
                paint.color = 0xFF263238.toInt()
                // The half-height grows by 5 per frame: i = 0 gives r = 2 (rect y 18..22), and i =
                // 3 gives r = 17 (y 3..37), centred on y = 20 of the 40 px image.
                val r = (i * 10f + 4f) / 2
                c.drawRoundRect(RectF(4f, 20f - r, 56f, r + 20f), 6f, 6f, paint)
            }
        }

        // Only torso has no parent; mouth hangs off head, and every other part hangs off torso.
        val parts = listOf(
            RigPart("torso", "torso.png", 60f, 160f),
            RigPart("legL", "leg.png", 20f, 12f, "torso", 42f, 158f, -1),
            RigPart("legR", "leg.png", 20f, 12f, "torso", 78f, 158f, -1),
            RigPart("armL", "arm.png", 17f, 12f, "torso", 14f, 26f, -1),
            RigPart("armR", "arm.png", 17f, 12f, "torso", 106f, 26f, 1),
            RigPart("head", "head.png", 75f, 140f, "torso", 60f, 8f, 1),
            RigPart("mouth", "mouth_0.png", 30f, 20f, "head", 75f, 108f, 1)
        )
        // These names must match the mouth_$i.png files written above, in order from closed to
        // widest.
        val mouthFrames = listOf("mouth_0.png", "mouth_1.png", "mouth_2.png", "mouth_3.png")
        val def = CharacterDef(
            ID, "Robocik (z części)", "rig", "#FF78909C", null,
            MouthSpot(), 270f, parts, 530f, 228f, mouthFrames
        )
        // This is written last, so if any image write throws, no character.json exists and the
        // next ensure call redraws everything.
        dir.resolve("character.json").writeText(ProjectJson.encodeCharacter(def))
    }
}
