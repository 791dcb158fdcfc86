/*
 * Holds the app's colour palette as ARGB Int constants and builds the layered pink screen
 * background.
 */
package com.cyvito.theater.ui

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable

/** Paleta kolorów w stylu przedszkolnym. */
object UiTheme {
    /**
     * The hex literals are too large for Int and so are Longs; toInt keeps their low 32 bits,
     * which gives the negative Int form Android colour APIs expect.
     */
    const val PINK_CARD = 0xFFFFFAFD.toInt()   // jasny róż kafelków
    const val PANEL_BG  = 0xFF37474F.toInt()
    const val BAR_BG    = 0xFF263238.toInt()  // szarawy pasek
    const val ACCENT    = 0xFF2F6FDE.toInt()
    const val INK       = 0xFF45253B.toInt()
    const val INK_SOFT  = 0xFF704A62.toInt()
    const val BERRY     = 0xFFAC2465.toInt()  // głęboki róż/fiolet
    const val TRASH     = 0xFFE53935.toInt()
    const val PLAY      = 0xFF43A047.toInt()
    const val BUTTON    = 0xFF546E7A.toInt()

    const val PINK_STROKE  = 0xFFF3C4D9.toInt()
    const val TEXT         = 0xFFFFFFFF.toInt()
    const val CARD         = 0xFFFFFFFF.toInt()
    const val BUTTON_ACTIVE = 0xFFFFB300.toInt()
    const val REC          = 0xFFE53935.toInt()

    /**
     * Returns a new drawable on each call: a diagonal linear gradient on the bottom layer with a
     * radial glow drawn over it.
     */
    fun pinkBackground(): Drawable {
        val linear = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(0xFFFFE8F2.toInt(), 0xFFFFD7E8.toInt())
        )
        val radial = GradientDrawable().apply {
            gradientType = GradientDrawable.RADIAL_GRADIENT
            // The second colour has zero alpha, so the glow fades out and shows the linear layer
            // underneath.
            setColors(intArrayOf(0xFFFFF5F8.toInt(), 0x00FFF5F8))
            // Centres the glow halfway across and 15% of the way down.
            setGradientCenter(0.5f, 0.15f)
            // The radius is in raw pixels, not dp, so the glow covers more of the screen on
            // low-density displays.
            gradientRadius = 900f
        }
        return LayerDrawable(arrayOf<Drawable>(linear, radial))
    }
}
