package com.cyvito.theater.ui

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import java.io.File

/** Test helpers: screenshots under target/ and finding views by their text. */
object Screens {
    fun shot(activity: Activity, name: String): File {
        val v = layout(activity)
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val f = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f
    }

    /** Opens the editor as a user does: MainActivity, then the demo story or "➕ Nowa bajka". */
    fun editor(newStory: Boolean = false): TheaterActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = main.window.decorView
        if (newStory) text(root, "➕ Nowa bajka").performClick()
        else (text(root, "Demo: Spotkanie w lesie").parent as View).performClick()
        val a = Robolectric.buildActivity(TheaterActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        layout(a)
        return a
    }

    /** Lays the window out at the screen's size (Robolectric runs no traversal on its own here). */
    fun layout(activity: Activity): View {
        shadowOf(Looper.getMainLooper()).idle()
        val v = activity.window.decorView
        val dm = activity.resources.displayMetrics
        v.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, dm.widthPixels, dm.heightPixels)
        return v
    }

    fun all(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else emptyList()

    fun text(root: View, text: String): TextView =
        all(root).filterIsInstance<TextView>().first { it.text.toString() == text }

    fun texts(root: View): List<String> = all(root).filterIsInstance<TextView>().map { it.text.toString() }

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Presses a button of the latest dialog; AlertDialog hands the click on through the looper. */
    fun press(which: Int) {
        dialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps a Pickers tile of the latest dialog by its label (label -> tile box -> clickable cell). */
    fun tile(label: String) {
        (text(dialog().window!!.decorView, label).parent.parent as View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Clicks an item of the latest dialog's list. */
    fun item(index: Int) {
        shadowOf(dialog()).clickOnItem(index)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Sends one touch event to [v] at view coordinates (x, y); [down] is the gesture's start time. */
    fun touch(v: View, action: Int, x: Float, y: Float, down: Long = SystemClock.uptimeMillis()) {
        val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        v.dispatchTouchEvent(e)
        e.recycle()
    }
}
