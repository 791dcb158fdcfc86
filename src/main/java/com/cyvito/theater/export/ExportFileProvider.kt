package com.cyvito.theater.export

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

/**
 * Obsługuje udostępnianie/podgląd/zapis filmów. Ograniczony WYŁĄCZNIE do naszych
 * katalogów eksportów i zdjęć z aparatu.
 */
class ExportFileProvider : ContentProvider() {

    private fun fileFor(uri: Uri): File {
        val sub = if (uri.pathSegments.firstOrNull() == CAMERA) CAMERA else "exports"
        val base = File(context!!.filesDir, sub).canonicalFile
        val f = File(base, uri.lastPathSegment ?: "").canonicalFile
        if (f.parentFile != base) throw IllegalArgumentException("Niedozwolona sciezka")
        return f
    }

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val f = fileFor(uri)
        // Any mode containing 'w', such as "rw" or "wt", counts as a write request; for exports
        // Uris it is opened read-only instead of being refused.
        val write = mode.contains('w')
        // zapis dozwolony tylko dla pliku z aparatu
        val pMode = if (uri.pathSegments.firstOrNull() == CAMERA && write)
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE
        else ParcelFileDescriptor.MODE_READ_ONLY
        return ParcelFileDescriptor.open(f, pMode)
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        // Always returns exactly one row for the resolved file. Requested columns other than name
        // and size get null, and a missing file reports size 0 because File.length() returns 0 for
        // it.
        val f = fileFor(uri)
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(cols).apply {
            addRow(cols.map {
                when (it) {
                    OpenableColumns.DISPLAY_NAME -> f.name
                    OpenableColumns.SIZE -> f.length()
                    else -> null
                }
            })
        }
    }

    override fun getType(uri: Uri) =
        if (uri.pathSegments.firstOrNull() == CAMERA) "image/jpeg" else "video/mp4"
    override fun onCreate() = true
    /**
     * Rows cannot be added, removed or changed: insert gives null, and delete and update report 0
     * affected rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.cyvito.theater.files"
        private const val CAMERA = "camera"

        /** Plik (+ jego Uri) na zdjęcie z aparatu — nadpisywany co zdjęcie. */
        fun cameraFile(ctx: Context): Pair<File, Uri> {
            val d = File(ctx.filesDir, CAMERA).also { it.mkdirs() }
            // The previous photo is deleted before the Uri is handed out, so if nothing is
            // written, reading the Uri fails instead of returning the old image; the fixed name
            // needs no encoding, unlike in uriFor.
            val f = File(d, "tlo.jpg").also { it.delete() }
            return f to Uri.parse("content://$AUTHORITY/$CAMERA/${f.name}")
        }

        /** Uri publiczne pliku eksportu — przechodzi przez Content Provider. */
        fun uriFor(f: File): Uri =
            Uri.parse("content://$AUTHORITY/exports/${Uri.encode(f.name)}")

        /**
         * The read-permission flag lets the receiving app open the stream Uri through openFile;
         * viewIntent does the same for ACTION_VIEW.
         */
        fun shareIntent(f: File) =
            Intent(Intent.ACTION_SEND).apply {
                type = "video/mp4"
                putExtra(Intent.EXTRA_STREAM, uriFor(f))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

        fun viewIntent(f: File) =
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uriFor(f), "video/mp4")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

        /**
         * Zapisuje film do publicznego katalogu Filmy/CyvitoTeatr
         * (od Androida 10 przez MediaStore).
         * @return nazwa/ścieżka zapisanego pliku.
         */
        @Throws(FileNotFoundException::class)
        fun saveToGallery(ctx: Context, f: File): String {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cv = ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, f.name)
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/CyvitoTeatr")
                    // IS_PENDING = 1 keeps the new entry hidden while the bytes are copied; it is
                    // set back to 0 only after the copy succeeds.
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                }
                val cr = ctx.contentResolver
                val uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv)
                    ?: error("Nie mozna utworzyc pliku w galerii")
                // A failed copy removes the hidden entry instead of leaving it pending.
                try { cr.openOutputStream(uri)!!.use { o -> FileInputStream(f).use { it.copyTo(o) } } }
                catch (e: Exception) { cr.delete(uri, null, null); throw e }
                cv.clear(); cv.put(MediaStore.Video.Media.IS_PENDING, 0)
                cr.update(uri, cv, null, null)
                // Returns a display path relative to shared storage, not an absolute path as the
                // pre-Q branch does.
                return "Filmy/CyvitoTeatr/${f.name}"
            } else {
                @Suppress("DEPRECATION")
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "CyvitoTeatr")
                dir.mkdirs()
                val out = File(dir, f.name)
                // Replaces any existing file with the same name in Movies/CyvitoTeatr.
                f.copyTo(out, overwrite = true)
                return out.absolutePath
            }
        }
    }
}
