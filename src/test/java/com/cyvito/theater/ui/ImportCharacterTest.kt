/*
 * Drives the import editor as a user does. Each test builds a picture in memory, serves it as a
 * PNG under a registered content Uri, and answers the editor's document pick with it. It then taps
 * the laid-out editor view at fractions of the image and presses buttons by their labels. Every
 * tap is followed by idling the main looper so that queued work is done before the next step. The
 * checks cover the saved image, the stored mouth point, the cast and the picker. Scenes added from
 * a file and from the camera are checked the same way, each expected to add one scene with its own
 * background.
 */
package com.cyvito.theater.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.cyvito.theater.export.ExportFileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** Own characters and backgrounds, imported through the editor's pickers as a user does it. */
@RunWith(RobolectricTestRunner::class)
class ImportCharacterTest {
    /**
     * Runs everything queued on the main looper, including posted UI work.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The demo story's editor, opened from its card on the story list. */
    private fun openDemo() = Screens.editor()

    private fun tap(root: View, text: String) { Screens.text(root, text).performClick(); idle() }
    /**
     * A dialog's buttons live in the dialog's own window, not in the activity's.
     */
    private fun inDialog(text: String) = tap(Screens.dialog().window!!.decorView, text)

    /** A red figure on a white w×h picture, served by the document picker under a content Uri. */
    private fun picture(w: Int, h: Int): Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
        // Every pixel starts white, so the only red is the figure drawn next.
        eraseColor(Color.WHITE)
        // The figure spans x from 30 % to 70 % and y from 1/6 to 5/6. For 200×300 that is x
        // 60..139 and y 50..249, which leaves all four corners white and (100, 150) red.
        for (y in h / 6 until h * 5 / 6) for (x in w * 3 / 10 until w * 7 / 10) setPixel(x, y, Color.RED)
    }
    private fun served(b: Bitmap, name: String): Uri {
        // PNG keeps the pixel colours exact, so later checks can test for pure red.
        val png = ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://com.android.providers.media.documents/document/$name")
        // The supplier makes a new stream on every open, so the app can read the Uri more than
        // once.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().contentResolver)
            .registerInputStreamSupplier(uri) { png.inputStream() }
        return uri
    }

    /** A finger lifted on the editor at fractions (fx, fy) of the image as the view fits it (92 %, centred). */
    private fun tapImage(editor: View, img: Bitmap, fx: Float, fy: Float) {
        // The scale fits the image into 92 % of the view on both axes. For a 1000×1000 view and a
        // 200×300 image, min(4.6, 3.067) = 3.067, so the image is drawn 613×920 and centred with a
        // 40 px margin top and bottom.
        val s = minOf(editor.width * 0.92f / img.width, editor.height * 0.92f / img.height)
        val x = (editor.width - img.width * s) / 2 + fx * img.width * s
        val y = (editor.height - img.height * s) / 2 + fy * img.height * s
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same time and place make a tap rather than a drag.
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            editor.dispatchTouchEvent(MotionEvent.obtain(t, t, a, x, y, 0))
    }

    /** The editor's own document pick answered with [img]; its root and laid-out EditorView. */
    private fun picked(imp: ImportCharacterActivity, img: Bitmap, name: String): Pair<View, View> {
        // The editor starts its own document pick when it opens; the test answers that request.
        val pick = shadowOf(imp).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(imp).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(served(img, name)))
        val root = Screens.layout(imp)
        val editor = Screens.all(root).single { it is ImportCharacterActivity.EditorView }
        editor.draw(Canvas(Bitmap.createBitmap(editor.width, editor.height, Bitmap.Config.ARGB_8888)))
        return root to editor
    }

    @Test
    fun characterFromAPictureWithErasedBackgroundAndMouthJoinsTheCastAndThePicker() {
        val theater = openDemo()
        val c = theater.controller
        // The own-character button in the character dialog starts the import activity for result;
        // the test builds that activity from the captured intent.
        tap(theater.window.decorView, "➕ Postać")
        inDialog("📁 Moja postać")
        val asked = shadowOf(theater).nextStartedActivityForResult
        val imp = Robolectric.buildActivity(ImportCharacterActivity::class.java, asked.intent).setup().get()

        val img = picture(200, 300)
        val (root, editor) = picked(imp, img, "figure")

        // The first tap falls on white near the top-left corner; afterwards the corners are
        // expected to be transparent.
        tapImage(editor, img, 0.05f, 0.05f)                       // the white background
        tap(root, "👄 Wskaż usta")
        // The mouth is marked at 50 % across and 30 % down; it is expected back as fractions
        // within 0.01.
        tapImage(editor, img, 0.5f, 0.3f)                         // the mouth, on the figure
        Screens.all(root).filterIsInstance<EditText>().single().setText("Rudzik")
        Screens.shot(imp, "import-character")
        tap(root, "💾 Zapisz postać")

        assertTrue(imp.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(imp).resultCode)
        val id = shadowOf(imp).resultIntent.getStringExtra(ImportCharacterActivity.RESULT_DEF)!!
        val saved = BitmapFactory.decodeFile(c.assets.charactersDir.resolve("$id/image.png").path)
        // All four corners must be fully transparent, while the figure's centre stays red.
        for ((x, y) in listOf(0 to 0, 199 to 0, 0 to 299, 199 to 299)) assertEquals(0, Color.alpha(saved.getPixel(x, y)))
        assertEquals(Color.RED, saved.getPixel(100, 150))

        // Only when the import result is handed back to the editor does the character join the
        // cast, under the given name.
        shadowOf(theater).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(imp).resultIntent)
        assertEquals(id to "Rudzik", c.project.cast.last().let { it.defId to it.name })
        val mouth = c.assets.character(id).mouth!!
        assertEquals(0.5f, mouth.x, 0.01f); assertEquals(0.3f, mouth.y, 0.01f)
        tap(theater.window.decorView, "➕ Postać")
        // Reopening the dialog must now offer the new character by name.
        assertTrue(Screens.texts(Screens.dialog().window!!.decorView).contains("Rudzik"))
    }

    @Test
    fun undoingACropPutsTheMouthBackWhereItWasMarkedOnTheWholePicture() {
        val imp = Robolectric.buildActivity(ImportCharacterActivity::class.java).setup().get()
        val img = picture(200, 300)
        val (root, editor) = picked(imp, img, "undo")
        tap(root, "👄 Wskaż usta"); tapImage(editor, img, 0.5f, 0.3f)
        tap(root, "🪄 Usuń tło (dotknij)"); tapImage(editor, img, 0.05f, 0.05f)
        // After a crop and its undo, the mouth must still sit at the fractions marked on the whole
        // picture.
        tap(root, "✂ Przytnij"); tap(root, "↩ Cofnij"); tap(root, "💾 Zapisz postać")
        val id = shadowOf(imp).resultIntent.getStringExtra(ImportCharacterActivity.RESULT_DEF)!!
        val mouth = (imp.application as com.cyvito.theater.App).assets.character(id).mouth!!
        assertEquals(0.5f, mouth.x, 0.01f); assertEquals(0.3f, mouth.y, 0.01f)
    }

    @Test
    fun ownBackgroundsFromAFileAndFromTheCameraBecomeNewScenes() {
        val theater = openDemo()
        val c = theater.controller
        // Opens the scene dialog, presses the given source button and returns the intent that the
        // editor started.
        fun addSceneVia(button: String): Intent {
            tap(theater.window.decorView, "➕ Scena"); inDialog(button)
            return shadowOf(theater).nextStartedActivityForResult.intent
        }
        fun imported(size: Pair<Int, Int>): String {
            val id = c.scene.backgroundId
            // Imported backgrounds get ids starting with "imp_"; the id is the failure message.
            assertTrue(id, id.startsWith("imp_"))
            val b = BitmapFactory.decodeFile(c.assets.background(id).image)
            assertEquals(size, b.width to b.height)
            return id
        }

        val open = addSceneVia("📁 Mój obraz")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to "image/*", open.action to open.type)
        shadowOf(theater).receiveResult(open, Activity.RESULT_OK, Intent().setData(served(picture(320, 180), "bg")))
        // Each import adds one scene and selects it, so c.scene is the new one.
        assertEquals(3, c.project.scenes.size)
        val fromFile = imported(320 to 180)

        val shot = addSceneVia("📷 Zdjęcie")
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        val out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The capture intent must target the same Uri that cameraFile gives, so the test can write
        // the photo there itself.
        assertEquals(ExportFileProvider.cameraFile(theater).second, out)
        theater.contentResolver.openOutputStream(out)!!.use { picture(240, 160).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The camera answers with no data; the app reads the photo from the file it handed out.
        shadowOf(theater).receiveResult(shot, Activity.RESULT_OK, null)
        assertEquals(4, c.project.scenes.size)
        // The second import must get an id of its own.
        assertNotEquals(fromFile, imported(240 to 160))
    }
}
