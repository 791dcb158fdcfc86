/*
 * Turns a picture chosen in the system document picker into a saved character, using an editor
 * with a flood-fill background eraser, auto-crop, rotation and a mouth marker. Every edit builds a
 * new mutable bitmap and passes it to setBitmap, which keeps up to eight earlier bitmaps for undo
 * and redraws the view. The inner EditorView draws the current bitmap centred over a checkerboard
 * and maps taps back into image space. The shared mode field decides whether a tap erases or
 * places the mouth. The mouth position is stored as fractions of the image size, so crop remaps
 * it, while rotate and a newly picked image clear it.
 */
package com.cyvito.theater.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.cyvito.theater.App
import kotlin.math.abs
import kotlin.math.min

/**
 * Edytor zdjęcia postaci: pozwala usunąć tło (magiczna różdżka na kolor/białe tło),
 * przyciąć do rysunku, obrócić, oraz ZAZNACZYĆ USTA (dotknij zdjęcia → owal).
 * Zapisuje jako własną postać (assets.saveImageCharacter).
 */
class ImportCharacterActivity : Activity() {

    private val assets get() = (application as App).assets

    private lateinit var editor: EditorView
    private lateinit var hint: TextView
    private lateinit var nameField: android.widget.EditText

    private var bitmap: Bitmap? = null
    /**
     * Bitmaps replaced by edits, each with the mouth mark it had, oldest first; setBitmap trims this
     * to eight entries and undo pops from the end.
     */
    private val undo = ArrayDeque<Triple<Bitmap, Float?, Float?>>()
    /**
     * Colour distance for the eraser. The buttons move it in steps of ten, clamped to 5..150, so
     * from 40 the minus button gives 30, 20, 10, then 5.
     */
    private var tolerance = 40
    private var mode = Mode.ERASE
    private var mouthX: Float? = null   // 0..1 w przestrzeni obrazka
    private var mouthY: Float? = null

    enum class Mode { ERASE, MOUTH }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        editor = EditorView(this)
        nameField = android.widget.EditText(this).apply {
            setText("Moja postać"); textSize = 18f; isSingleLine = true
            setTextColor(Color.WHITE)
        }
        hint = label("", 15f)

        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8f), dp(8f), dp(8f), dp(8f))
            setBackgroundColor(UiTheme.PANEL_BG)
        }
        panel.addView(label("Imię postaci", 13f))
        panel.addView(nameField)
        panel.addView(bigButton("📁 Wybierz obraz", UiTheme.ACCENT, 16f) { pick() },
            lp(MATCH_PARENT, panel.dp(52f), margin = panel.dp(3f)))
        panel.addView(bigButton("🪄 Usuń tło (dotknij)", sizeSp = 15f) {
            mode = Mode.ERASE; updateHint()
        }, lp(MATCH_PARENT, panel.dp(52f), margin = panel.dp(3f)))
        panel.addView(row(
            bigButton("−", sizeSp = 18f) { tolerance = (tolerance - 10).coerceAtLeast(5); updateHint() }
                .apply { layoutParams = lp(0, panel.dp(48f), 1f, panel.dp(2f)) },
            bigButton("+", sizeSp = 18f) { tolerance = (tolerance + 10).coerceAtMost(150); updateHint() }
                .apply { layoutParams = lp(0, panel.dp(48f), 1f, panel.dp(2f)) }))
        panel.addView(bigButton("👄 Wskaż usta", sizeSp = 15f) {
            mode = Mode.MOUTH; updateHint()
        }, lp(MATCH_PARENT, panel.dp(52f), margin = panel.dp(3f)))
        panel.addView(bigButton("✂ Przytnij", sizeSp = 15f) { crop() },
            lp(MATCH_PARENT, panel.dp(52f), margin = panel.dp(3f)))
        panel.addView(bigButton("⟳ Obróć", sizeSp = 15f) { rotate() },
            lp(MATCH_PARENT, panel.dp(52f), margin = panel.dp(3f)))
        panel.addView(bigButton("↩ Cofnij", sizeSp = 15f) { undo() },
            lp(MATCH_PARENT, panel.dp(52f), margin = panel.dp(3f)))
        panel.addView(bigButton("💾 Zapisz postać", 0xFF43A047.toInt(), 16f) { save() },
            lp(MATCH_PARENT, panel.dp(56f), margin = panel.dp(3f)))
        panel.addView(bigButton("Anuluj", 0xFF6D4C41.toInt(), 15f) { finish() },
            lp(MATCH_PARENT, panel.dp(48f), margin = panel.dp(3f)))
        panel.addView(hint)

        // The editor takes all remaining width through weight 1. The control panel has a fixed
        // width and scrolls when its buttons are taller than the screen.
        val root = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        root.addView(editor, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        root.addView(ScrollView(this).apply { addView(panel) }, LinearLayout.LayoutParams(root.dp(230f), MATCH_PARENT))
        setContentView(root)
        updateHint()

        // Opens the picker only on first creation, not when the activity is recreated.
        if (savedInstanceState == null) pick()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) immersive()
    }

    private fun updateHint() {
        hint.text = when (mode) {
            Mode.ERASE -> "Dotknij tło obrazka, żeby je usunąć.\nCzułość: $tolerance"
            Mode.MOUTH -> "Dotknij miejsce, gdzie postać ma usta."
        }
    }

    private fun pick() {
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE); type = "image/*"
        }
        startActivityForResult(i, 1)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick closes the editor only while nothing is loaded; otherwise the current
        // image stays.
        if (resultCode != RESULT_OK) {
            if (bitmap == null) finish(); return
        }
        val uri = data?.data ?: return
        val b = assets.decodeUri(uri, 1024) ?: return
        // upewnij się, że mamy mutowalną kopię
        val mutable = b.copy(Bitmap.Config.ARGB_8888, true)
        // push = false and the cleared stack, so undo never brings back the previous picture.
        undo.clear()
        setBitmap(mutable, push = false)
        mouthX = null; mouthY = null
    }

    private fun setBitmap(b: Bitmap, push: Boolean = true) {
        // The first bitmap has nothing to save. Once more than eight are held, the oldest is
        // dropped.
        if (bitmap != null && push) {
            undo.addLast(Triple(bitmap!!, mouthX, mouthY))
            if (undo.size > 8) undo.removeFirst()
        }
        bitmap = b
        editor.invalidate()
    }

    private fun undo() {
        // Restores the latest earlier bitmap and its mouth mark without pushing the current one, so
        // an undone edit can't be redone. An empty stack does nothing.
        undo.removeLastOrNull()?.let { bitmap = it.first; mouthX = it.second; mouthY = it.third; editor.invalidate() }
    }

    /* ---- magiczna różdżka: zalewa bitmapę z punktu startowego ---- */

    private fun eraseAt(px: Int, py: Int) {
        val src = bitmap ?: return
        // Taps that land outside the bitmap are ignored.
        if (px !in 0 until src.width || py !in 0 until src.height) return
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        val w = out.width; val h = out.height
        val pix = IntArray(w * h); out.getPixels(pix, 0, w, 0, 0, w, h)
        val start = py * w + px
        val target = pix[start]
        // Starting on a transparent pixel does nothing, so tapping an already erased area adds no
        // undo step.
        if (Color.alpha(target) == 0) return
        val tr = Color.red(target); val tg = Color.green(target); val tb = Color.blue(target)
        // This is an iterative 4-neighbour flood fill with an explicit stack. Each index is marked
        // visited before it is pushed, so it enters at most once and a stack of pix.size entries
        // can't overflow.
        val visited = BooleanArray(pix.size)
        val stack = IntArray(pix.size); var sp = 0
        stack[sp++] = start; visited[start] = true
        while (sp > 0) {
            val i = stack[--sp]
            val c = pix[i]
            if (Color.alpha(c) == 0) continue
            val dr = abs(Color.red(c) - tr); val dg = abs(Color.green(c) - tg); val db = abs(Color.blue(c) - tb)
            // A pixel matches when its summed channel differences are within three times
            // tolerance. At 40, differences of 50, 40 and 20 (sum 110) are erased, but a sum of
            // 130 isn't, and the fill stops there.
            if (dr + dg + db > tolerance * 3) continue
            // Erased pixels become fully transparent.
            pix[i] = 0
            val x = i % w; val y = i / w
            if (x > 0 && !visited[i - 1]) { visited[i - 1] = true; stack[sp++] = i - 1 }
            if (x < w - 1 && !visited[i + 1]) { visited[i + 1] = true; stack[sp++] = i + 1 }
            if (y > 0 && !visited[i - w]) { visited[i - w] = true; stack[sp++] = i - w }
            if (y < h - 1 && !visited[i + w]) { visited[i + w] = true; stack[sp++] = i + w }
        }
        out.setPixels(pix, 0, w, 0, 0, w, h)
        setBitmap(out)
    }

    private fun crop() {
        val src = bitmap ?: return
        val w = src.width; val h = src.height
        val pix = IntArray(w * h); src.getPixels(pix, 0, w, 0, 0, w, h)
        // Finds the bounding box of pixels with alpha above 20. If none qualify, maxX stays -1 and
        // the return below leaves the image unchanged.
        var minX = w; var minY = h; var maxX = -1; var maxY = -1
        for (y in 0 until h) for (x in 0 until w) {
            if (Color.alpha(pix[y * w + x]) > 20) {
                if (x < minX) minX = x; if (x > maxX) maxX = x
                if (y < minY) minY = y; if (y > maxY) maxY = y
            }
        }
        if (maxX < minX) return
        val cropped = Bitmap.createBitmap(src, minX, minY, maxX - minX + 1, maxY - minY + 1)
        // The copy keeps later edits working on a mutable ARGB_8888 bitmap. It is set first, so
        // the undo stack keeps the mouth mark of the uncropped image.
        setBitmap(cropped.copy(Bitmap.Config.ARGB_8888, true))
        // przenieś ustawienie ust do nowej przestrzeni
        mouthX = mouthX?.let { ((it * w) - minX) / cropped.width }?.coerceIn(0f, 1f)
        mouthY = mouthY?.let { ((it * h) - minY) / cropped.height }?.coerceIn(0f, 1f)
    }

    private fun rotate() {
        val src = bitmap ?: return
        val m = Matrix().apply { postRotate(90f) }
        // Rotates 90 degrees clockwise, which swaps width and height; the mouth mark is cleared
        // rather than rotated.
        val rotated = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
            .copy(Bitmap.Config.ARGB_8888, true)
        setBitmap(rotated); mouthX = null; mouthY = null
    }

    /* ---- zapis ---- */

    private fun save() {
        val src = bitmap ?: return
        // The mouth fractions are null when no mouth was marked. A blank name falls back to the
        // default.
        val def = assets.saveImageCharacter(
            src, nameField.text.toString().ifBlank { "Moja postać" }, mouthX, mouthY
        )
        // The caller reads the new character's id from the RESULT_DEF extra.
        setResult(RESULT_OK, Intent().putExtra(RESULT_DEF, def.id))
        finish()
    }

    /* ---- podgląd z zaznaczeniem ust ---- */

    inner class EditorView(ctx: android.content.Context) : View(ctx) {
        private val bmpPaint = android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG)
        private val mouthPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCCE53935.toInt() }
        private val dst = android.graphics.RectF()
        /**
         * A paint with a repeating 40x40 tile of two white and two grey 20-pixel squares, shown
         * behind transparent areas.
         */
        private val checker = run {
            val sq = 20f
            val qs = (sq * 2).toInt()
            val b = Bitmap.createBitmap(qs, qs, Bitmap.Config.ARGB_8888)
            val c = Canvas(b); c.drawColor(0xFFDDDDDD.toInt())
            val p = Paint().apply { color = 0xFFFFFFFF.toInt() }
            c.drawRect(0f, 0f, sq, sq, p); c.drawRect(sq, sq, sq * 2, sq * 2, p)
            android.graphics.Paint().apply {
                shader = android.graphics.BitmapShader(
                    b, android.graphics.Shader.TileMode.REPEAT, android.graphics.Shader.TileMode.REPEAT)
            }
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), checker)  // szachownica
            val b = bitmap ?: return
            // Fits the whole bitmap into 92% of the view while keeping its aspect ratio. A 500x500
            // bitmap in a 1000x800 view gets scale min(1.84, 1.472) = 1.472, so it is drawn 736 px
            // square and centred.
            val scale = min(width * 0.92f / b.width, height * 0.92f / b.height)
            val dw = b.width * scale; val dh = b.height * scale
            dst.set((width - dw) / 2, (height - dh) / 2, (width + dw) / 2, (height + dh) / 2)
            canvas.drawBitmap(b, null, dst, bmpPaint)
            mouthX?.let { mx ->
                mouthY?.let { my ->
                    val sx = dst.left + mx * dw; val sy = dst.top + my * dh
                    // The oval scales with the drawn width: 16% of it wide and 8% tall, centred on
                    // the mouth point.
                    val r = 0.08f * dw
                    canvas.drawOval(sx - r, sy - 0.04f * dw, sx + r, sy + 0.04f * dw, mouthPaint)
                }
            }
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            // Every event is consumed so that the gesture's ACTION_UP arrives; only the lift acts.
            if (e.action != MotionEvent.ACTION_UP) return true
            val b = bitmap ?: return true
            // Converts the tap into 0..1 fractions of the drawn image, using dst from the last
            // onDraw. Taps in the margin fall outside that range and are ignored.
            val rx = (e.x - dst.left) / dst.width(); val ry = (e.y - dst.top) / dst.height()
            if (rx !in 0f..1f || ry !in 0f..1f) return true
            when (mode) {
                // Erase needs pixel coordinates, so the fractions are scaled by the bitmap size;
                // mouth keeps the fractions themselves.
                Mode.ERASE -> eraseAt((rx * b.width).toInt(), (ry * b.height).toInt())
                Mode.MOUTH -> { mouthX = rx; mouthY = ry; invalidate() }
            }
            return true
        }
    }

    companion object {
        const val RESULT_DEF = "defId"
    }
}
