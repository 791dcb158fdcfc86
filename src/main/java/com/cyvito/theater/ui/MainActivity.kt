/*
 * Shows the saved projects as a grid of cards in rows of four, under a header with the title and a
 * button that creates a project and opens it in the editor. onCreate builds the fixed layout once
 * and calls ensureDemoOnFirstRun before anything reads the list. onResume calls refresh, which
 * empties the grid and rebuilds it from repo.list(), so changes made in other screens appear on
 * return. Each card opens the theater on tap, has play and delete buttons, and offers rename,
 * duplicate and delete on long press. Every repository change made here is followed by refresh.
 */
package com.cyvito.theater.ui

import android.app.Activity
import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.cyvito.theater.App
import com.cyvito.theater.storage.ProjectRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Start: siatka zapisanych bajek. Dotknięcie -> teatr.
 * Przycisk „Nowa bajka” -> nowa bajka w edytorze.
 */
class MainActivity : Activity() {

    /**
     * Set in onCreate from the application object; every read and write on this screen goes
     * through it.
     */
    private lateinit var repo: ProjectRepository
    /**
     * Holds only the current rows, because refresh clears it before refilling.
     */
    private lateinit var grid: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repo = (application as App).projects
        // Runs before onResume, so the first refresh already lists whatever this creates.
        repo.ensureDemoOnFirstRun()

        grid = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12f), dp(4f), dp(12f), dp(12f))
        }

        val addBtn = bigButton("➕ Nowa bajka", UiTheme.BERRY, 22f) {
            newProject()
        }.apply { layoutParams = lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, margin = dp(8f)) }

        val title = label("🎭 Teatrzyk Cyvito", 28f, UiTheme.INK, bold = true).apply {
            setPadding(dp(16f), 0, 0, 0)
            layoutParams = lp(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        }

        val top = row(title, addBtn)

        val scroll = ScrollView(this).apply { addView(grid) }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = UiTheme.pinkBackground()
            addView(top, LinearLayout.LayoutParams(MATCH, dp(76f)))
            // Height 0 with weight 1 lets the scroll view take all space left under the 76dp
            // header.
            addView(scroll, LinearLayout.LayoutParams(MATCH, 0, 1f))
        }
        setContentView(root)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied whenever the window regains focus, for example after one of this screen's
        // dialogs closes.
        if (hasFocus) immersive()
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding here rather than only in onCreate picks up renames, new projects and
        // thumbnails changed in TheaterActivity.
        refresh()
    }

    private fun refresh() {
        grid.removeAllViews()
        val items = repo.list()
        // Returning early leaves rowLayout null, so the filler step further down never runs for an
        // empty list.
        if (items.isEmpty()) {
            val empty = label("Nie ma jeszcze żadnej bajki. Naciśnij „➕ Nowa bajka”!", 20f, UiTheme.INK_SOFT)
            empty.setPadding(0, dp(40f), 0, 0)
            empty.gravity = Gravity.CENTER
            grid.addView(empty)
            return
        }
        // 4 kolumny
        var rowLayout: LinearLayout? = null
        // A new row starts at every index divisible by 4; with 6 items rows start at i=0 and i=4,
        // and the second row gets 2 cards.
        items.forEachIndexed { i, s ->
            if (i % 4 == 0) {
                rowLayout = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                grid.addView(rowLayout)
            }
            rowLayout!!.addView(card(s), LinearLayout.LayoutParams(0, WRAP, 1f).apply {
                setMargins(dp(8f), dp(8f), dp(8f), dp(8f))
            })
        }
        // puste miejsca dopełniają ostatni rząd, żeby karty miały równą szerokość
        val fillers = (4 - items.size % 4) % 4
        // With 6 items this adds (4-2)%4 = 2 blank views; with 8 items (4-0)%4 = 0, so no blank
        // row is added.
        for (f in 0 until fillers) {
            rowLayout?.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
        }
    }

    private fun card(s: ProjectRepository.Summary): LinearLayout {
        val img = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Without a thumbnail the image stays empty; decodeFile returns null for an unreadable
            // file, which also leaves it empty.
            s.thumb?.let {
                setImageBitmap(BitmapFactory.decodeFile(it.absolutePath))
            }
        }
        val date = SimpleDateFormat("d.MM.yyyy HH:mm", Locale.getDefault())
            .format(Date(s.updatedAt))
        val title = TextView(this).apply {
            text = s.name; textSize = 17f; setTextColor(UiTheme.INK)
            typeface = Typeface.DEFAULT_BOLD; maxLines = 1; setPadding(dp(10f), dp(8f), dp(10f), 0)
        }
        val info = TextView(this).apply {
            text = "${formatTime(s.durationMs)} · scen: ${s.scenes} · $date"
            textSize = 12f; setTextColor(UiTheme.INK_SOFT)
            setPadding(dp(10f), 0, dp(10f), dp(6f))
        }
        val play = bigButton("▶", UiTheme.PLAY, 24f) {
            TheaterActivity.open(this@MainActivity, s.id)
        }.apply { layoutParams = lp(0, dp(50f), 1f, dp(4f)) }
        val del = bigButton("🗑", UiTheme.TRASH, 20f) {
            askDelete(s)
        }.apply { layoutParams = lp(dp(64f), dp(50f), margin = dp(4f)) }
        val actions = row(play, del).apply {
            setPadding(dp(4f), 0, dp(4f), dp(6f))
        }

        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            pinkCard(22f)
            setPadding(dp(8f), dp(8f), dp(8f), dp(4f))
            addView(FrameLayout(this@MainActivity).apply {
                background = roundBg(0xFFFFE3EF.toInt(), dp(16f).toFloat())
                // Clips the center-cropped thumbnail to the outline of the rounded background.
                clipToOutline = true
                addView(img, FrameLayout.LayoutParams(MATCH, MATCH))
            }, LinearLayout.LayoutParams(MATCH, dp(124f)))
            addView(title)
            addView(info)
            addView(actions)
            setOnClickListener { TheaterActivity.open(this@MainActivity, s.id) }
            // Returning true consumes the long press, so the click listener does not also fire.
            setOnLongClickListener { menu(s); true }
        }
    }

    private fun askDelete(s: ProjectRepository.Summary) {
        confirm("Na pewno usunąć?",
            "Bajka „${s.name}” zostanie usunięta razem z nagraniami.", "Usuń") {
            // Runs only if the user confirms; the list is rebuilt so the deleted card disappears.
            repo.delete(s.id); refresh()
        }
    }

    private fun menu(s: ProjectRepository.Summary) {
        AlertDialog.Builder(this)
            .setTitle(s.name)
            .setItems(arrayOf("✏ Zmień nazwę", "⧉ Duplikuj", "🗑 Usuń")) { _, which ->
                when (which) {
                    // The value of which is the index into the item array above, so reordering
                    // that array requires changing these branches.
                    0 -> askText("Nazwa bajki", s.name) { repo.rename(s.id, it); refresh() }
                    1 -> { repo.duplicate(s.id); refresh() }
                    2 -> askDelete(s)
                }
            }.show()
    }

    private fun newProject() {
        // The number is the current count plus one; three saved projects give "Moja bajka 4".
        val n = repo.list().size + 1
        // Every new project starts with the bg_forest background, then opens directly in edit
        // mode.
        val p = repo.create("Moja bajka $n", backgroundId = "bg_forest")
        // od razu do edytora
        TheaterActivity.open(this, p.id, edit = true)
    }
}
