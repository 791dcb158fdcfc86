/*
 * Builds selection dialogs in code as a scrollable grid of tappable tiles with a preview bitmap or
 * emoji and a label, plus wrappers that fill that grid with backgrounds, characters or voice
 * effects. Preview bitmaps are rendered by StageRenderer or CharacterPainter and kept in one
 * shared map keyed by kind, id and size, so reopening a picker reuses them until clearThumbs
 * empties it. grid lays items into rows of a fixed column count and tracks picks in a set. In
 * single mode the first tap closes the dialog and returns one id; in multi mode taps toggle tiles
 * and the Done button returns the whole set.
 */
package com.cyvito.theater.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.cyvito.core.audio.VoiceEffects
import com.cyvito.core.model.CharacterDef
import com.cyvito.core.timeline.CharFrame
import com.cyvito.theater.assets.AssetLibrary
import com.cyvito.theater.render.CharacterPainter
import com.cyvito.theater.render.StageRenderer

/**
 * Programowo budowane dialogi wyboru z duzymi kafelkami-podgladami.
 * Postacie/tla z kolekcji renderowane wprost przez silnik (StageRenderer /
 * CharacterPainter).
 */
object Pickers {

    // Miniatury sa cache'owane, by nie renderowac ich przy kazdym otwarciu panelu.
    private val thumbCache = java.util.HashMap<String, Bitmap>()

    /**
     * Renders in "cover" mode; the cache key holds the id and width, so a repeat call returns the
     * stored bitmap without rendering again.
     */
    fun backgroundThumb(assets: AssetLibrary, id: String, w: Int = 256, h: Int = 144): Bitmap =
        thumbCache.getOrPut("bg|$id|$w") { StageRenderer(assets).renderBackground(id, "cover", w, h) }

    fun characterThumb(assets: AssetLibrary, def: CharacterDef, w: Int = 150, h: Int = 190): Bitmap =
        thumbCache.getOrPut("ch|${def.id}|${def.image}|$w") {
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val painter = CharacterPainter(assets)
            // Scale chosen so the character's full height fills 90% of the bitmap height, e.g.
            // h=190 and def.height=200 give s=0.855.
            val s = h * 0.9f / def.height
            // Position is divided by s because the canvas is scaled before drawing: with the
            // numbers above, y≈213.3 lands at 182.4 px, which is 96% of 190.
            val frame = CharFrame(def.id, w / 2f / s, h * 0.96f / s, 0f, 1f, false, 0, true, "HAPPY", false,
                0f, null, 0L, 0f, false, 0L)
            c.scale(s, s)
            painter.draw(c, def, frame)
            bmp
        }

    /** Mala miniatura samej glowy. */
    fun headThumb(assets: AssetLibrary, def: CharacterDef, size: Int): Bitmap =
        thumbCache.getOrPut("head|${def.id}|${def.image}|$size") {
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val mouth = def.mouth
            // Fraction of the character's height to show: 1.7 times the mouth position, kept
            // within 0.18–0.6, or 0.3 when there is no mouth; e.g. mouth.y=0.25 gives 0.425.
            val mouthY = (if (mouth != null) mouth.y * 1.7f else 0.3f).coerceIn(0.18f, 0.6f)
            val visH = def.height * mouthY
            // Scales the shown band (visH) to the full square, so smaller fractions zoom in
            // further.
            val s = size / visH
            val frame = CharFrame(def.id, size / 2f / s, def.height + visH * 0.04f, 0f, 1f, false, 0, true, "HAPPY", false,
                0f, null, 0L, 0f, false, 0L)
            c.scale(s, s)
            CharacterPainter(assets).draw(c, def, frame)
            bmp
        }

    /**
     * Drops every cached bitmap; the next thumb call renders again.
     */
    fun clearThumbs() = thumbCache.clear()

    /**
     * In grid an image wins over an emoji; with neither, the tile shows only the label.
     */
    class Item(val id: String, val label: String, val image: Bitmap?, val emoji: String? = null)

    fun grid(
        activity: Activity, title: String, items: List<Item>,
        columns: Int, multi: Boolean = false, preselected: Set<String> = emptySet(),
        extra: List<Pair<String, () -> Unit>> = emptyList(),
        onLongPress: ((Item) -> Unit)? = null,
        onDone: (List<String>) -> Unit
    ): Dialog {
        // A copy of preselected, in insertion order, so Done returns ids in the order they were
        // first added.
        val selected = LinkedHashSet<String>(preselected)
        // Click listeners capture dlg; it is assigned before show(), so it is set before any tap
        // can reach them.
        lateinit var dlg: AlertDialog

        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(activity.dp(8f),activity.dp(8f),activity.dp(8f),activity.dp(8f)) }
        var row: LinearLayout? = null
        val cells = HashMap<String, FrameLayout>()
        items.forEachIndexed { i, item ->
            if (i % columns == 0) {
                row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
                root.addView(row, LinearLayout.LayoutParams(MATCH, WRAP))
            }
            val cell = FrameLayout(activity)
            val box = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                setPadding(activity.dp(6f),activity.dp(6f),activity.dp(6f),activity.dp(6f))
            }
            if (item.image != null) {
                box.addView(ImageView(activity).apply {
                    setImageBitmap(item.image); adjustViewBounds = true
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }, LinearLayout.LayoutParams(MATCH, activity.dp(if (columns >= 5) 90f else 100f)))
            } else if (item.emoji != null) {
                box.addView(TextView(activity).apply { text = item.emoji; textSize = 40f; gravity = Gravity.CENTER },
                    LinearLayout.LayoutParams(MATCH, activity.dp(70f)))
            }
            box.addView(TextView(activity).apply { text = item.label; textSize = 15f; setTextColor(Color.BLACK); gravity = Gravity.CENTER; maxLines = 1 })
            cell.addView(box)
            cell.setOnClickListener {
                if (multi) {
                    // add returns false for an id already present, so a second tap removes it and
                    // acts as a toggle.
                    if (!selected.add(item.id)) selected.remove(item.id)
                    refreshSelection(cells, selected, activity)
                } else { dlg.dismiss(); onDone(listOf(item.id)) }
            }
            // The dialog closes before the long-press handler runs, and returning true stops a
            // click from firing as well.
            if (onLongPress != null) cell.setOnLongClickListener { dlg.dismiss(); onLongPress(item); true }
            cells[item.id] = cell
            // Zero width with weight 1 gives every tile an equal share of the row.
            row!!.addView(cell, LinearLayout.LayoutParams(0, WRAP, 1f).apply { setMargins(activity.dp(5f),activity.dp(5f),activity.dp(5f),activity.dp(5f)) })
        }
        // wyrownaj ostatni wiersz
        val missing = (columns - items.size % columns) % columns
        // Fillers keep the last tiles the same width as the rest, e.g. 10 items in 4 columns give
        // (4-2)%4=2 fillers and 8 items give 0; with no items row stays null and nothing is added.
        repeat(missing) { row?.addView(View(activity), LinearLayout.LayoutParams(0,1,1f)) }
        // Highlights preselected tiles before the dialog is shown.
        refreshSelection(cells, selected, activity)

        // dolne przyciski: akcje dodatkowe + Gotowe
        val bar = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END
            setPadding(activity.dp(8f),0,activity.dp(8f),activity.dp(8f))
        }
        // Each extra button closes the dialog first, then runs its action.
        extra.forEach { (lbl, act) ->
            bar.addView(activity.bigButton(lbl, UiTheme.ACCENT, 18f) { dlg.dismiss(); act() },
                lp(WRAP,WRAP,0f,activity.dp(4f)))
        }
        // Only multi mode gets Done; single mode closes through a tile, an extra button or the
        // dialog itself.
        if (multi) bar.addView(activity.bigButton("✔ Gotowe", 0xFF43A047.toInt(), 18f) {
            dlg.dismiss(); onDone(selected.toList()) }, lp(WRAP,WRAP,0f,activity.dp(4f)))

        val outer = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Weighted zero height lets the grid scroll while the button bar stays visible below it.
        outer.addView(ScrollView(activity).apply { addView(root) }, LinearLayout.LayoutParams(MATCH, 0, 1f))
        outer.addView(bar, LinearLayout.LayoutParams(MATCH, WRAP))

        dlg = AlertDialog.Builder(activity)
            .setTitle(title).setView(outer).create()
        dlg.show()
        // Szeroki dialog: 85% szerokosci i 88% wysokosci ekranu.
        val metrics = activity.resources.displayMetrics
        // The size is set after show() on the window the dialog created.
        dlg.window?.setLayout((metrics.widthPixels * 0.85f).toInt(), (metrics.heightPixels * 0.88f).toInt())
        return dlg
    }

    /**
     * Repaints every tile on each change: an amber fill with a 3dp border when selected, grey with
     * no border otherwise.
     */
    private fun refreshSelection(cells: HashMap<String, FrameLayout>, selected: Set<String>, activity: Activity) {
        cells.forEach { (id, cell) ->
            val on = id in selected
            cell.background = roundBg(if (on) 0xFFFFE082.toInt() else 0xFFECEFF1.toInt(), activity.dp(12f).toFloat(), if (on) activity.dp(3f) else 0, 0xFFFFB300.toInt())
        }
    }

    // ---------- wysokopoziomowe wybory ----------

    fun backgrounds(activity: Activity, assets: AssetLibrary, title: String = "Wybierz tło",
                    onImport: () -> Unit, onPhoto: (() -> Unit)? = null, onPick: (String) -> Unit) {
        val items = assets.backgrounds().map { Item(it.id, it.name, backgroundThumb(assets, it.id)) }
        grid(activity, title, items, 4,
            extra = listOfNotNull(onPhoto?.let { "📷 Zdjęcie" to it }, "📁 Mój obraz" to onImport)) { onPick(it.first()) }
    }

    /**
     * Siatka wyboru postaci. Dlugie przytrzymanie kafelka postaci importowanej
     * (id zaczynajace sie od "imp_") pyta o potwierdzenie i usuwa ja przez onDelete.
     */
    fun characters(activity: Activity, assets: AssetLibrary, multi: Boolean,
                   title: String = "Wybierz postacie", onImport: () -> Unit,
                   onDelete: ((String) -> Unit)? = null, onPick: (List<String>) -> Unit) {
        val items = assets.characters().map { Item(it.id, it.name, characterThumb(assets, it)) }
        // Six columns, so the tile images use the 90dp height.
        grid(activity, title, items, 6, multi,
            extra = listOf("📁 Moja postać" to onImport),
            onLongPress = onDelete?.let { del -> { item: Item ->
                if (item.id.startsWith("imp_"))
                    // Ids without the "imp_" prefix are ignored; grid has already closed the
                    // picker by the time this runs.
                    activity.confirm("Usunąć postać?", item.label) { del(item.id) }
            } })
        { onPick(it) }
    }

    fun voices(activity: Activity, title: String, current: String, onPick: (String) -> Unit) {
        // Voice tiles have no bitmap and show the emoji; the current voice is preselected, so its
        // tile is highlighted.
        val items = VoiceEffects.INFO.map { Item(it.id, it.label, null, emoji = it.emoji) }
        grid(activity, title, items, 4, preselected = setOf(current)) { onPick(it.first()) }
    }
}
