/*
 * Builds the start screen in code. A title and tagline sit above a pink card holding an image
 * plaque, a studio name, a version label and a play button, all stacked in a scrollable column
 * over the themed background. Both the button and a tap anywhere on the card open MainActivity.
 * Immersive mode is applied again each time the window gains focus.
 */
package com.cyvito.theater.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.cyvito.theater.R

/** Ekran startowy. */
class StartActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any failure while reading the package info falls back to an empty string, so the screen
        // is still built.
        val version = try { packageManager.getPackageInfo(packageName, 0).versionName } catch (_: Exception) { "" }

        val title = TextView(this).apply {
            text = "Gry Zuzi"; setTextColor(UiTheme.INK); textSize = 58f
            typeface = Typeface.create("sans-serif-black", Typeface.BOLD); letterSpacing = -0.05f
            gravity = Gravity.CENTER
        }
        val tagline = TextView(this).apply {
            text = "Gry na tablet z Androidem"; setTextColor(UiTheme.INK_SOFT); textSize = 15f
            gravity = Gravity.CENTER; setPadding(0, dp(8f), 0, 0)
        }
        // ozdobna plakieta z obrazkiem startowym
        val hero = FrameLayout(this).apply {
            // Diagonal pink gradient from top-left to bottom-right with rounded corners and a thin
            // stroke, used as the plaque behind the image.
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFFFFDFED.toInt(), 0xFFF9B7D5.toInt())).apply {
                cornerRadius = dp(32f).toFloat(); setStroke(dp(1f), 0xFFF5AAC9.toInt())
            }
        }
        val marysia = ImageView(this).apply {
            setImageResource(R.drawable.start_marysia)
            scaleType = ImageView.ScaleType.FIT_CENTER
            elevation = dp(2f).toFloat()
        }
        // The image has a fixed 96×115 dp size and is centred inside the 131 dp square plaque
        // added below.
        hero.addView(marysia, FrameLayout.LayoutParams(hero.dp(96f), hero.dp(115f), Gravity.CENTER))
        val studio = TextView(this).apply {
            text = "Teatrzyk Cyvito"; setTextColor(UiTheme.INK); textSize = 19f
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            setPadding(0, dp(12f), 0, dp(4f))
        }
        val versionLbl = TextView(this).apply {
            text = "Wersja $version"; setTextColor(UiTheme.INK_SOFT); textSize = 13f
            gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(12f))
        }
        val go = bigButton("▶  Graj", UiTheme.BERRY, 20f) { openList() }

        val menu = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(20f), dp(24f), dp(20f), dp(20f))
            pinkCard(26f)
            addView(hero, LinearLayout.LayoutParams(dp(131f), dp(131f)))
            addView(studio, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(versionLbl, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(go, LinearLayout.LayoutParams(dp(278f), dp(52f)))
            // The whole card is clickable, so a tap outside the button also opens the list.
            setOnClickListener { openList() }   // całe menu = wejście do listy
        }

        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(20f), dp(56f), dp(20f), dp(24f))
            addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(tagline, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(32f) })
            // The card has a fixed 320 dp width, and the column centres it horizontally.
            addView(menu, LinearLayout.LayoutParams(dp(320f), ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        setContentView(FrameLayout(this).apply {
            background = UiTheme.pinkBackground()
            // The qualified this is needed because inside apply this is the FrameLayout, not a
            // Context. The ScrollView keeps the content reachable on short screens.
            addView(ScrollView(this@StartActivity).apply { addView(column) },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT))
        })
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is applied again whenever the window regains focus, for example on
        // returning from another activity.
        if (hasFocus) immersive()
    }

    private fun openList() {
        // This activity is not finished, so pressing back returns to the start screen.
        startActivity(Intent(this, MainActivity::class.java))
    }
}
