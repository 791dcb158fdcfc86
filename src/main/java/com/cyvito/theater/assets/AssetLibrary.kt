/*
 * Keeps a file-based library of stage backgrounds and characters, merges it with the built-in
 * definitions from BuiltIns, and copies whatever a project uses into that project's own assets
 * folder. Construction creates the folders, writes a help file, adds an example rig and unpacks
 * any bundled assets. The background and character lists and the id-to-folder map are built lazily
 * under the object's lock, and invalidate() drops them after every write so the next call rescans
 * the disk. Image paths inside character definitions resolve against the folder recorded in
 * defDirs. Bitmaps are decoded with power-of-two subsampling and cached by path, modification time
 * and size limit.
 */
package com.cyvito.theater.assets

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import com.cyvito.core.io.ProjectJson
import com.cyvito.core.model.BackgroundDef
import com.cyvito.core.model.CharacterDef
import com.cyvito.core.model.MouthSpot
import java.io.File
import java.util.UUID

/**
 * Warstwa danych assetów — działa na zwykłym systemie plików.
 *
 * Dwa poziomy biblioteki:
 *  - biblioteka globalna:
 *      [libraryRoot]/backgrounds/<id>.<ext>   +  opcjonalne <id>.json (horyzont itd.)
 *      [libraryRoot]/characters/<id>/character.json  +  obrazy PNG z przezroczystością
 *  - assety projektu (kopiowane tylko te, których projekt używa):
 *      projekt/assets/backgrounds/<id>.<ext>
 *      projekt/assets/characters/<id>/...
 *
 * Plik o tym samym id co obiekt wbudowany z [BuiltIns] zastępuje go; obiekty
 * wbudowane są fallbackiem, gdy pliku nie ma.
 */
class AssetLibrary(private val context: Context) {
    /**
     * getExternalFilesDir returns null when shared storage is unavailable, so the library then
     * lives in internal storage instead.
     */
    val libraryRoot: File = (context.getExternalFilesDir(null) ?: context.filesDir)
        .resolve("library")
    val backgroundsDir: File = libraryRoot.resolve("backgrounds")
    val charactersDir: File = libraryRoot.resolve("characters")

    @Volatile var projectAssetsDir: File? = null

    /**
     * A null cache means stale; backgrounds() and characters() rebuild these lazily and
     * invalidate() resets them.
     */
    private var bgCache: List<BackgroundDef>? = null
    private var chCache: List<CharacterDef>? = null
    private val bitmapCache = BitmapCache()
    /**
     * Maps a character id to the folder its relative image names resolve against. For a loose
     * image file this folder is charactersDir itself, which embedIntoProject uses to tell the two
     * layouts apart.
     */
    private val defDirs = HashMap<String, File>()

    /**
     * mkdirs on the subfolders also creates libraryRoot, which writeReadme needs. Failures of the
     * example rig or the bundle install are only logged, so construction never fails because of
     * them.
     */
    init {
        backgroundsDir.mkdirs()
        charactersDir.mkdirs()
        writeReadme()
        runCatching { ExampleRig.ensure(charactersDir) }
            .onFailure { Log.w(TAG, "example rig", it) }
        runCatching { installBundled() }
            .onFailure { Log.w(TAG, "bundled assets", it) }
    }

    /**
     * Wypakowuje wbudowaną bibliotekę (`assets/library/`) na dysk. Gdy zmieni się
     * `bundle_version.txt`, istniejące pliki są nadpisywane; w przeciwnym razie
     * kopiowane są tylko brakujące.
     */
    private fun installBundled() {
        val am = context.assets
        // Without a bundle_version.txt in the APK assets, nothing is copied and no marker is
        // written.
        val version = runCatching {
            am.open("library/bundle_version.txt").bufferedReader().readText().trim()
        }.getOrNull() ?: return
        val marker = libraryRoot.resolve(".bundle_version")
        // Forces overwriting when the marker is missing or differs. For example, a marker holding
        // 3 with a bundled version of 4 recopies every file.
        val force = !marker.exists() || marker.readText().trim() != version
        for (root in listOf("backgrounds", "characters")) {
            copyBundled(am, "library/$root", force)
        }
        // Written only after all copies succeed, so an exception part way leaves the old marker
        // and the next start forces again.
        marker.writeText(version)
    }

    /**
     * AssetManager.list returns an empty array for a file, so an empty listing is treated as a
     * leaf to copy. Otherwise the method recurses into each child. "library/backgrounds/x.png"
     * lands at libraryRoot/backgrounds/x.png.
     */
    private fun copyBundled(am: AssetManager, path: String, force: Boolean) {
        val items = am.list(path) ?: emptyArray()
        if (items.isEmpty()) {
            val out = libraryRoot.resolve(path.removePrefix("library/"))
            if (out.exists() && !force) return
            out.parentFile?.mkdirs()
            am.open(path).use { input -> out.outputStream().use { input.copyTo(it) } }
            return
        }
        for (item in items) {
            copyBundled(am, "$path/$item", force)
        }
    }

    /**
     * Call after any write to the library; it also clears decoded bitmaps.
     */
    @Synchronized
    fun invalidate() {
        bgCache = null
        chCache = null
        bitmapCache.evictAll()
    }

    // ==================================================================
    // Tła
    // ==================================================================

    @Synchronized
    fun backgrounds(): List<BackgroundDef> {
        // Every caller gets the same list instance until invalidate() runs.
        bgCache?.let { return it }
        val result = mutableListOf<BackgroundDef>()
        // Only files with a png, jpg, jpeg or webp extension in any letter case count, so JSON
        // sidecars are excluded. Sorting by name keeps the order stable.
        val fileBacked = (backgroundsDir.listFiles()
            ?.filter { it.isFile && it.extension.lowercase() in IMAGE_EXT }
            ?.sortedBy { it.name }
            ?: emptyList())
        val fileIds = fileBacked.map { it.nameWithoutExtension }.toSet()

        // wbudowane tła (plik o tym samym id nadpisuje definicję wbudowaną)
        for (builtin in BuiltIns.backgrounds) {
            if (builtin.id in fileIds) {
                // If two files share a base name, the first in name order wins; for example,
                // bg.jpg beats bg.png.
                val f = fileBacked.first { it.nameWithoutExtension == builtin.id }
                // The built-in keeps its other fields but becomes an image pointing at the user
                // file.
                result.add(builtin.copy(kind = "image", image = f.absolutePath))
            } else {
                result.add(builtin)
            }
        }
        // pliki użytkownika — PNG/JPG/WEBP w katalogu biblioteki
        for (f in fileBacked) {
            val id = f.nameWithoutExtension
            // Files already used to override a built-in are not listed a second time.
            if (BuiltIns.backgrounds.any { it.id == id }) continue
            val sidecar = File(f.parentFile, "$id.json")
            val def = if (sidecar.exists()) {
                // A sidecar that fails to parse yields null, and the defaults below apply.
                runCatching { ProjectJson.decodeBackground(sidecar.readText()) }.getOrNull()
            } else null
            result.add(
                BackgroundDef(
                    id = id,
                    name = def?.name ?: id.removePrefix("imp_").take(14),
                    kind = "image",
                    image = f.absolutePath,
                    horizon = def?.horizon,
                    depth = def?.depth,
                ),
            )
        }
        bgCache = result
        return result
    }

    /**
     * Lookup order is the library, then the project's assets/backgrounds, then a procedural
     * placeholder named "?", so the method never returns null.
     */
    fun background(id: String): BackgroundDef =
        backgrounds().firstOrNull { it.id == id }
            ?: projectAssetsDir?.let { dir ->
                dir.resolve("backgrounds").listFiles()?.firstOrNull { it.nameWithoutExtension == id }?.let {
                    BackgroundDef(id = id, name = id, kind = "image", image = it.absolutePath)
                }
            }
            ?: BackgroundDef(id = id, name = "?", kind = "procedural")

    /** Dodaje tło użytkownika do globalnej biblioteki. */
    fun importBackground(uri: Uri, name: String? = null): BackgroundDef? = try {
        // The image is scaled so its longer side is at most 1920 px. Any exception along the way
        // is logged and the method returns null.
        val bitmap = decodeUri(uri, maxDim = 1920) ?: error("Nie mozna odczytac obrazu")
        val id = "imp_" + UUID.randomUUID().toString().take(8)
        val out = backgroundsDir.resolve("$id.jpg")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        val def = BackgroundDef(id, name ?: "Moje tło", "image", out.absolutePath)
        // The sidecar stores only the file name; backgrounds() takes the real path from the listed
        // file, not from the sidecar.
        File(backgroundsDir, "$id.json").writeText(ProjectJson.encodeBackground(def.copy(image = out.name)))
        invalidate()
        def.copy(image = out.absolutePath)
    } catch (e: Exception) {
        Log.e(TAG, "import tla", e)
        null
    }

    // ==================================================================
    // Postacie
    // ==================================================================

    @Synchronized
    fun characters(): List<CharacterDef> {
        chCache?.let { return it }
        val result = mutableListOf<CharacterDef>()
        // defDirs is cleared only when the list is rebuilt, so entries added by character()
        // survive until the next invalidate().
        defDirs.clear()
        val libChars = loadLibraryCharacters()
        val libIds = libChars.map { it.id }.toSet()
        // wbudowane, których nie nadpisała wersja z biblioteki
        for (builtin in BuiltIns.characters) {
            if (builtin.id !in libIds) result.add(builtin)
        }
        // podmiany wbudowanych trafiają na miejsce wbudowanych,
        // pozostałe postacie z biblioteki na koniec
        for (lib in libChars) {
            // Example: built-ins [a,b,c] and library [b,x] give [a,c] first; b has built-in index
            // 1 and is inserted at min(1,2)=1, giving [a,b,c], then x is appended to give
            // [a,b,c,x]. The min keeps the index inside the list.
            val builtinIndex = BuiltIns.characters.indexOfFirst { it.id == lib.id }
            if (builtinIndex >= 0) result.add(minOf(builtinIndex, result.size), lib) else result.add(lib)
        }
        chCache = result
        return result
    }

    /**
     * Runs only from characters() under its lock and fills defDirs as a side effect. Folders
     * without character.json and files that are not images are skipped, and an entry that throws
     * is logged and skipped.
     */
    private fun loadLibraryCharacters(): List<CharacterDef> {
        val chars = mutableListOf<CharacterDef>()
        for (entry in charactersDir.listFiles()?.sortedBy { it.name } ?: emptyList()) {
            try {
                when {
                    entry.isDirectory -> {
                        val json = entry.resolve("character.json")
                        if (json.exists()) {
                            val def = ProjectJson.decodeCharacter(json.readText())
                            // A blank id in the JSON falls back to the folder name.
                            val id = def.id.ifBlank { entry.name }
                            defDirs[id] = entry
                            chars.add(def.copy(id = id))
                        }
                    }
                    entry.extension.lowercase() in IMAGE_EXT -> {
                        // pojedynczy obraz postaci; id = nazwa pliku bez rozszerzenia
                        val id = entry.nameWithoutExtension
                        // A loose file's parent is charactersDir, so its image name resolves
                        // directly in the library root.
                        defDirs[id] = entry.parentFile!!
                        chars.add(
                            CharacterDef(
                                id = id, name = id.take(14),
                                kind = "image",
                                image = entry.name,
                            ),
                        )
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Pomijam uszkodzona postac ${entry.name}: ${e.message}")
            }
        }
        return chars
    }

    @Synchronized
    fun character(id: String): CharacterDef =
        characters().firstOrNull { it.id == id }
            ?: projectAssetsDir?.let { dir ->
                val chDir = dir.resolve("characters").resolve(id)
                val json = chDir.resolve("character.json")
                if (json.exists()) {
                    runCatching { ProjectJson.decodeCharacter(json.readText()) }.getOrNull()?.also {
                        // Registers the project folder so that characterDir() and
                        // characterBitmap() can resolve this character's images.
                        defDirs[id] = chDir
                    }
                } else null
            }
            ?: CharacterDef(id = id, name = "?", kind = "stickman", color = "#FF888888")

    @Synchronized
    fun characterDir(id: String): File? {
        // Called only so that defDirs is populated before it is read.
        characters()
        return defDirs[id] ?: projectAssetsDir?.resolve("characters")?.resolve(id)?.takeIf { it.exists() }
    }

    fun characterBitmap(def: CharacterDef, file: String?): Bitmap? {
        if (file == null) return null
        val dir = characterDir(def.id) ?: return null
        // An absolute path is used as given. A relative path resolves inside the character's
        // folder, and decoding is capped at 2048.
        return bitmapFile(if (File(file).isAbsolute) File(file) else dir.resolve(file), maxDim = 2048)
    }

    /** Zapisuje obraz postaci użytkownika do biblioteki. */
    fun saveImageCharacter(bitmap: Bitmap, name: String, mouthX: Float?, mouthY: Float?): CharacterDef {
        val id = "imp_" + UUID.randomUUID().toString().take(8)
        val dir = charactersDir.resolve(id)
        dir.mkdirs()
        dir.resolve("image.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Height-to-width ratio, used below to size the character.
        val ratio = bitmap.height.toFloat() / bitmap.width
        val def = CharacterDef(
            id = id, name = name, kind = "image", image = "image.png",
            mouth = if (mouthX != null && mouthY != null) MouthSpot(mouthX, mouthY, 0.16f) else null,
            height = if (ratio < 1f) ratio.coerceAtLeast(0.4f) * 260f else 260f,
        )
        dir.resolve("character.json").writeText(ProjectJson.encodeCharacter(def))
        invalidate()
        return def
    }

    /**
     * Kasuje postać z biblioteki. Kasuje JEDYNIE katalog `imp_…` (import
     * użytkownika) — pozostałe katalogi zostają.
     */
    fun deleteLibraryCharacter(id: String) {
        val dir = charactersDir.resolve(id)
        // Loose image files and folders without the imp_ prefix are kept, but the caches are
        // invalidated either way.
        if (dir.isDirectory && id.startsWith("imp_")) dir.deleteRecursively()
        invalidate()
    }

    // ==================================================================
    // Osadzanie assetów w projekcie przy zapisie
    // ==================================================================

    fun embedIntoProject(projectDir: File, backgroundIds: Set<String>, characterIds: Set<String>) {
        // The method as a whole is not synchronized; the list calls take the lock on their own and
        // defDirs is read under it.
        val assetsDir = projectDir.resolve("assets")
        for (id in backgroundIds) {
            val def = backgrounds().firstOrNull { it.id == id } ?: continue
            // Procedural backgrounds have no file and are skipped.
            if (def.kind != "image") continue
            val src = def.image?.let { File(it) } ?: continue
            val dst = assetsDir.resolve("backgrounds").resolve("$id.${src.extension}")
            // A file is recopied only if the destination is missing or its size differs, so a
            // replacement with the same byte count is not copied.
            if (src.exists() && (!dst.exists() || dst.length() != src.length())) {
                dst.parentFile?.mkdirs()
                src.copyTo(dst, overwrite = true)
            }
        }
        for (id in characterIds) {
            val def = characters().firstOrNull { it.id == id } ?: continue
            // Built-in characters are skipped.
            if (def.builtIn) continue
            val srcDir = synchronized(this) { defDirs[id] } ?: continue
            val dstDir = assetsDir.resolve("characters").resolve(id)
            // Once a character folder exists in the project, it is left as is.
            if (dstDir.exists()) continue
            dstDir.mkdirs()
            // A loose image in the library root has no folder of its own, so only its image is
            // copied and a character.json is generated.
            if (srcDir == charactersDir) {
                // pojedynczy obraz (np. PNG) — kopiuj plik + wygeneruj character.json
                val img = def.image ?: continue
                srcDir.resolve(img).copyTo(dstDir.resolve(img), overwrite = true)
                dstDir.resolve("character.json").writeText(ProjectJson.encodeCharacter(def))
            } else {
                srcDir.copyRecursively(dstDir, overwrite = true)
            }
        }
    }

    // ==================================================================
    // Bitmapy + dekodowanie
    // ==================================================================

    fun bitmapFile(f: File, maxDim: Int): Bitmap? {
        // Including the modification time and maxDim means an edited file or a different size
        // limit gets a fresh decode.
        val key = "${f.absolutePath}#${f.lastModified()}#$maxDim"
        bitmapCache.get(key)?.let { return it }
        if (!f.exists()) return null
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.absolutePath, opts)
        var sample = 1
        // The sample size doubles until both sides are at most twice maxDim. For example,
        // 8000×6000 with maxDim 2048 stops at sample 2, giving 4000×3000; no further scaling is
        // done here.
        while (opts.outWidth / sample > maxDim * 2 || opts.outHeight / sample > maxDim * 2) {
            sample *= 2
        }
        val real = BitmapFactory.Options().apply { inSampleSize = sample }
        // If the bounds could not be read, the sample stays at 1 and this decode returns null.
        val bmp = BitmapFactory.decodeFile(f.absolutePath, real) ?: return null
        bitmapCache.put(key, bmp)
        return bmp
    }

    fun decodeUri(uri: Uri, maxDim: Int): Bitmap? {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The stream is opened three times, for bounds, pixels and EXIF, because each read
        // consumes it.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // An unreadable or non-image URI returns null.
        if (bounds.outWidth <= 0) return null
        var sample = 1
        while (bounds.outWidth / sample > maxDim * 2 || bounds.outHeight / sample > maxDim * 2) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        // skaluj do maxDim
        val scale = minOf(1f, maxDim.toFloat() / maxOf(bmp.width, bmp.height))
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true)
        } else bmp
        // korekcja orientacji z EXIF
        val rotation = runCatching {
            resolver.openInputStream(uri)?.use { input ->
                when (ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } ?: 0f
        }.getOrDefault(0f)
        if (rotation == 0f) return scaled
        val matrix = Matrix().apply { postRotate(rotation) }
        // Rotation is applied after scaling, so it works on the smaller bitmap.
        return Bitmap.createBitmap(scaled, 0, 0, scaled.width, scaled.height, matrix, true)
    }

    private fun writeReadme() {
        val readme = libraryRoot.resolve("CZYTAJ.txt")
        // The file is written once and never refreshed, even if the built-in ids change. Write
        // errors are ignored.
        if (readme.exists()) return
        runCatching {
            readme.writeText(
                """
                Biblioteka grafik Teatrzyku Cyvito
                =====================================
                backgrounds/  - tla: pliki PNG/JPG/WEBP. Nazwa pliku = identyfikator.
                                Wbudowane tla mozna zastapic plikiem o tej samej nazwie:
                                ${BuiltIns.backgrounds.joinToString { it.id }}
                characters/   - postacie: katalog <id>/ z plikiem character.json i obrazami,
                                albo pojedynczy plik PNG z przezroczystoscia.
                                Wbudowane postacie mozna zastapic katalogiem o tej samej nazwie:
                                ${BuiltIns.characters.joinToString { it.id }}
                Przyklad postaci z czesci (glowa, tulow, rece, nogi, usta): characters/example_rig/
                Po skopiowaniu plikow uruchom ponownie aplikacje (lub otworz biblioteke ponownie).
                """.trimIndent(),
            )
        }
    }

    companion object {
        const val TAG = "AssetLibrary"
        /**
         * Compared against lowercased extensions.
         */
        val IMAGE_EXT = setOf("png", "jpg", "jpeg", "webp")
    }
}
