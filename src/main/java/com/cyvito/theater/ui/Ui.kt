/*
 * Builds Android views in code from small extension helpers. Sizes pass through dp for
 * density-independent pixels, and shapes come from roundBg. Buttons layer a ripple over a rounded
 * fill, and cards reuse the same fill with UiTheme colours and a shadow. The helpers also cover
 * dialogs that return input through callbacks, hiding system bars, and formatting playback time.
 */
package com.cyvito.theater.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

// ===== Pomocniki UI (bez zewnętrznych bibliotek) =====

const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

/** Rama karty "przedszkolnej": jasny róż + ciemniejsza obwódka + miękki cień. */
fun View.pinkCard(radiusDp: Float = 22f) {
    // Radius and stroke go through dp first, so the corners and the outline look the same on every
    // screen density.
    background = roundBg(UiTheme.PINK_CARD, dp(radiusDp).toFloat(), dp(1f), UiTheme.PINK_STROKE)
    elevation = dp(6f).toFloat()
    // The shadow colour setters exist only from API 28, so older devices keep the default shadow
    // colour.
    if (Build.VERSION.SDK_INT >= 28) {
        outlineSpotShadowColor = 0xFF9E3B6D.toInt()
        outlineAmbientShadowColor = 0xFF9E3B6D.toInt()
    }
}

/**
 * Multiplies by display density and truncates toward zero: at density 1.5, 22 dp gives 33 px, but
 * at density 0.75, 1 dp gives 0 px.
 */
fun Context.dp(v: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt()

fun View.dp(v: Float): Int = context.dp(v)

/**
 * The outline is drawn only when the stroke width is positive, so the default of 0 gives a plain
 * rounded fill.
 */
fun roundBg(color: Int, radius: Float, stroke: Int = 0, strokeColor: Int = 0): GradientDrawable =
    GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
        if (stroke > 0) setStroke(stroke, strokeColor)
    }

fun Context.bigButton(
    text: String,
    color: Int = UiTheme.BUTTON,
    sizeSp: Float = 22f,
    onClick: (View) -> Unit
): Button = Button(this).apply {
    this.text = text
    isAllCaps = false
    setTextColor(Color.WHITE)
    textSize = sizeSp
    typeface = Typeface.DEFAULT_BOLD
    setPadding(dp(8f), dp(2f), dp(8f), dp(2f))
    // TextView and View each keep their own minimum, so both are set to make sure the button is at
    // least 56 by 52 dp.
    minWidth = dp(56f); minimumWidth = dp(56f)
    minHeight = dp(52f); minimumHeight = dp(52f)
    // Removes the default press elevation animation, so the button stays flat apart from the
    // ripple.
    stateListAnimator = null
    // With a null mask, the translucent white ripple is clipped to the rounded fill instead of a
    // rectangle.
    background = RippleDrawable(
        ColorStateList.valueOf(0x55FFFFFF), roundBg(color, dp(14f).toFloat()), null
    )
    setOnClickListener(onClick)
}

/** Zmienia kolor tła przycisku bez przebudowy UI. */
fun Button.setBg(color: Int) {
    // Rebuilds the same drawable as bigButton, so any change to the button style must be made in
    // both places.
    background = RippleDrawable(
        ColorStateList.valueOf(0x55FFFFFF), roundBg(color, dp(14f).toFloat()), null
    )
}

fun Context.label(
    text: String, sizeSp: Float = 16f, color: Int = UiTheme.TEXT, bold: Boolean = false
): TextView = TextView(this).apply {
    this.text = text
    setTextColor(color)
    textSize = sizeSp
    if (bold) typeface = Typeface.DEFAULT_BOLD
    gravity = Gravity.CENTER_VERTICAL
}

/**
 * The same margin is applied to all four sides, and a weight of 0 means the view gets no share of
 * leftover space.
 */
fun lp(w: Int, h: Int, weight: Float = 0f, margin: Int = 0) =
    LinearLayout.LayoutParams(w, h, weight).apply { setMargins(margin, margin, margin, margin) }

fun Context.row(vararg views: View, gravity: Int = Gravity.CENTER_VERTICAL): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        this.gravity = gravity
        // Children are added in argument order, left to right.
        views.forEach { addView(it) }
    }

fun Context.column(vararg views: View): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach { addView(it) }
    }

fun Context.askText(title: String, initial: String, onOk: (String) -> Unit) {
    // The cursor goes to the end of the initial text, and the field takes a single line only.
    val et = EditText(this).apply { setText(initial); setSelection(initial.length); isSingleLine = true }
    // The trimmed input is passed on, and blank input falls back to initial, so "  " returns
    // initial; Cancel calls nothing.
    AlertDialog.Builder(this)
        .setTitle(title)
        .setView(et)
        .setPositiveButton("OK") { _, _ -> onOk(et.text.toString().trim().ifEmpty { initial }) }
        .setNegativeButton("Anuluj", null)
        .show()
}

fun Context.confirm(title: String, message: String, yes: String = "Tak", onYes: () -> Unit) {
    // onYes runs only from the positive button; "Nie" or dismissing the dialog does nothing.
    AlertDialog.Builder(this).setTitle(title).setMessage(message)
        .setPositiveButton(yes) { _, _ -> onYes() }
        .setNegativeButton("Nie", null)
        .show()
}

fun Activity.immersive() {
    // Sticky mode lets a swipe show the bars briefly before they hide again; the flags can be
    // cleared, so callers reapply them when focus returns.
    @Suppress("DEPRECATION")
    window.decorView.systemUiVisibility =
        (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
}

/**
 * Negative times clamp to 0, seconds truncate and minutes never roll into hours: 125999 ms gives
 * "2:05" and 3700000 ms gives "61:40".
 */
fun formatTime(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return String.format("%d:%02d", s / 60, s % 60)
}
