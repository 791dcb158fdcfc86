/*
 * Keeps each project as JSON in its own folder under the app's files directory, and builds the
 * project list, copies, renames and the demo project from those folders. A save writes a temporary
 * file first and then moves it over project.json, keeping the version it replaces as a .bak copy;
 * load falls back to that copy when the main file can't be read or decoded. list, load and save
 * are synchronized on the repository instance, and create, duplicate, rename and createDemo all
 * work through load and save. The nested Audio class reads a project's WAV files on demand and
 * caches the samples and envelopes in memory per source id.
 */
package com.cyvito.theater.storage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import com.cyvito.core.audio.AudioSourceProvider
import com.cyvito.core.audio.Envelope
import com.cyvito.core.audio.Wav
import com.cyvito.core.demo.DemoProjectFactory
import com.cyvito.core.io.ProjectJson
import com.cyvito.core.model.CharState
import com.cyvito.core.model.Project
import com.cyvito.core.model.STAGE_W
import com.cyvito.core.model.Scene
import com.cyvito.core.timeline.StageEvaluator
import com.cyvito.core.timeline.TrackEditing
import com.cyvito.theater.assets.AssetLibrary
import com.cyvito.theater.render.StageRenderer
import java.io.File
import java.util.UUID
import kotlin.math.min

/**
 * Wszystkie operacje na plikach projektów. Każdy projekt żyje we własnym
 * katalogu: filesDir/projects/<id>/{project.json, audio/, thumb.png}.
 */
class ProjectRepository(
    private val context: Context,
    private val assets: AssetLibrary
) {

    /**
     * The projects folder is created once, when the repository is constructed.
     */
    val root: File = context.filesDir.resolve("projects").apply { mkdirs() }

    fun dir(id: String): File = root.resolve(id)
    /**
     * The folder is created on every call, so callers such as createDemo can write into it before
     * the project has ever been saved.
     */
    fun audioDir(id: String): File = dir(id).resolve("audio").apply { mkdirs() }
    fun exportsDir(): File = context.filesDir.resolve("exports").apply { mkdirs() }

    // ------------------------------------------------------------------
    // Lista
    // ------------------------------------------------------------------

    data class Summary(
        val id: String,
        val name: String,
        val updatedAt: Long,
        val durationMs: Long,
        val scenes: Int,
        val thumb: File?
    )

    /**
     * A folder without project.json is skipped, and one that fails to decode is logged and left
     * out, so one damaged project doesn't hide the others; the result is sorted newest update
     * first.
     */
    @Synchronized
    fun list(): List<Summary> {
        val out = ArrayList<Summary>()
        for (d in root.listFiles().orEmpty()) {
            val pj = d.resolve(PROJECT_FILE)
            if (!pj.exists()) continue
            try {
                val p = ProjectJson.decode(pj.readText())
                val thumb = d.resolve("thumb.png").takeIf { it.exists() }
                out.add(
                    Summary(p.id, p.name, p.updatedAt, p.totalDurationMs(), p.scenes.size, thumb)
                )
            } catch (e: Exception) {
                Log.w(TAG, "Uszkodzony projekt ${d.name}", e)
            }
        }
        return out.sortedByDescending { it.updatedAt }
    }

    @Synchronized
    fun load(id: String): Project {
        // If the backup also fails, its exception reaches the caller.
        val file = dir(id).resolve(PROJECT_FILE)
        return try {
            ProjectJson.decode(file.readText())
        } catch (e: Exception) {
            Log.w(TAG, "Odczyt kopii zapasowej $id", e)
            ProjectJson.decode(dir(id).resolve("$PROJECT_FILE.bak").readText())
        }
    }

    // ------------------------------------------------------------------
    // Zapis – atomowy (tmp + rename) z kopią .bak
    // ------------------------------------------------------------------

    @Synchronized
    fun save(p: Project, thumbnail: Bitmap? = null) {
        // This changes the caller's own project object, so the caller sees the new timestamp.
        p.updatedAt = System.currentTimeMillis()
        val d = dir(p.id).apply { mkdirs() }
        val target = d.resolve(PROJECT_FILE)
        val tmp = d.resolve("$PROJECT_FILE.tmp")
        // The whole JSON goes to the temporary file before project.json is touched, so a failure
        // while encoding or writing leaves the old file intact.
        tmp.writeText(ProjectJson.encode(p))
        // The .bak holds the version this save is about to replace, which is the copy load falls
        // back to.
        if (target.exists()) target.copyTo(d.resolve("$PROJECT_FILE.bak"), overwrite = true)
        // If the rename fails, the file is copied over instead and the temporary file is removed.
        if (!tmp.renameTo(target)) {
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
        // Errors here are swallowed; without a new bitmap, any earlier thumb.png stays.
        if (thumbnail != null) {
            runCatching {
                d.resolve("thumb.png").outputStream().use {
                    thumbnail.compress(Bitmap.CompressFormat.PNG, 90, it)
                }
            }
        }
        // Tła scen i definicje postaci obsady są osadzane w katalogu projektu.
        runCatching {
            // Each background and character id is passed once; a failure is ignored, so the
            // project JSON is still saved.
            assets.embedIntoProject(
                d,
                backgroundIds = p.scenes.map { it.backgroundId }.toSet(),
                characterIds = p.cast.map { it.defId }.toSet()
            )
        }
    }

    // ------------------------------------------------------------------
    // Miniatura – render pierwszej sceny
    // ------------------------------------------------------------------

    fun renderThumbnail(p: Project): Bitmap? {
        // A project with no scenes makes first() throw, which ends here as null, like any
        // rendering error.
        return try {
            val bmp = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888)
            val scene = p.scenes.first()
            // The frame is taken at 1500 ms, or at the end of a shorter scene: an 800 ms scene is
            // drawn at 800 ms.
            val frame = StageEvaluator.evaluate(scene, min(1500L, scene.durationMs), null)
            // A cast id with no cast member maps to an empty definition id.
            StageRenderer(assets).draw(Canvas(bmp), frame, 320, 180, castToDef = { id -> p.castMember(id)?.defId.orEmpty() })
            bmp
        } catch (e: Exception) {
            Log.w(TAG, "thumb", e); null
        }
    }

    // ------------------------------------------------------------------
    // Tworzenie / kopiowanie / usuwanie / zmiana nazwy
    // ------------------------------------------------------------------

    fun create(name: String, backgroundId: String): Project {
        val ts = System.currentTimeMillis()
        val p = Project(id = newProjectId(), name = name, createdAt = ts, updatedAt = ts)
        p.scenes.add(Scene(id = TrackEditing.newId(), name = "Scena 1", backgroundId = backgroundId))
        // The thumbnail is rendered before the first save so that it is written together with the
        // JSON.
        save(p, renderThumbnail(p))
        return p
    }

    fun duplicate(id: String): Project {
        val src = load(id)
        val newId = newProjectId()
        // The whole folder, including audio, thumb.png and .bak, is copied first; save then
        // replaces project.json with the renamed copy under the new id.
        dir(id).copyRecursively(dir(newId), overwrite = true)
        val copy = src.copy(id = newId, name = src.name + " (kopia)", createdAt = System.currentTimeMillis())
        save(copy)
        return copy
    }

    fun rename(id: String, name: String) {
        // A full load and save round trip, so renaming also refreshes updatedAt and the .bak copy.
        val p = load(id); p.name = name; save(p)
    }

    fun delete(id: String) {
        // Removes the project folder with every file in it; the result is not checked.
        dir(id).deleteRecursively()
    }

    /** Tworzy projekt demonstracyjny wraz z jego ścieżką dźwiękową. */
    fun createDemo(): Project {
        val demo = DemoProjectFactory.create(newProjectId(), System.currentTimeMillis())
        val p = demo.project
        val wav = audioDir(p.id).resolve(demo.audioFileName)
        // The WAV is written at 44,100 Hz into the audio folder before the project JSON that
        // refers to it is saved.
        Wav.write(wav, 44_100, demo.audio)
        save(p, renderThumbnail(p))
        return p
    }

    /** Tworzy demo przy pierwszym uruchomieniu. */
    fun ensureDemoOnFirstRun() {
        val prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE)
        if (prefs.getBoolean("demoCreated", false)) return
        runCatching { createDemo() }.onFailure { Log.e(TAG, "demo", it) }
        // The flag is set even when createDemo failed, so the demo is tried only once; apply()
        // stores it in the background.
        prefs.edit().putBoolean("demoCreated", true).apply()
    }

    /**
     * The id takes the first 10 characters of a UUID string, which are 8 hex digits, a dash and
     * one more hex digit.
     */
    fun newProjectId(): String = "p_" + UUID.randomUUID().toString().take(10)

    // ------------------------------------------------------------------
    // AudioSourceProvider dla danego projektu (cache PCM w RAM)
    // ------------------------------------------------------------------

    class Audio(private val repo: ProjectRepository, private val project: Project) :
        AudioSourceProvider {

        // Entries are never evicted; they live as long as this Audio instance.
        private val samples = HashMap<String, ShortArray>()
        private val envelopes = HashMap<String, Envelope>()

        @Synchronized
        override fun samples(sourceId: String): ShortArray? {
            samples[sourceId]?.let { return it }
            // Unknown sources, missing files and read errors all return null without caching, so a
            // later call tries again.
            val ref = project.source(sourceId) ?: return null
            val file = repo.audioDir(project.id).resolve(ref.file)
            if (!file.exists()) return null
            return try {
                val pcm = Wav.read(file).samples
                samples[sourceId] = pcm
                pcm
            } catch (e: Exception) {
                Log.e(TAG, "Odczyt audio $file", e)
                null
            }
        }

        @Synchronized
        override fun envelope(sourceId: String): Envelope? {
            envelopes[sourceId]?.let { return it }
            // This goes through samples(), so asking for an envelope also loads and caches the
            // PCM; both methods lock the same instance.
            val pcm = samples(sourceId) ?: return null
            // 44,100 Hz is used when the source has no entry.
            val rate = project.source(sourceId)?.sampleRate ?: 44_100
            val env = Envelope.compute(pcm, rate)
            envelopes[sourceId] = env
            return env
        }

        // Installs data without reading a file; with a null env, any envelope already cached for
        // the id is kept.
        @Synchronized
        fun put(sourceId: String, data: ShortArray, env: Envelope?) {
            samples[sourceId] = data
            if (env != null) envelopes[sourceId] = env
        }
    }

    companion object {
        const val TAG = "ProjectRepository"
        const val PROJECT_FILE = "project.json"

        /** Domyślna rozstawa postaci w rzędzie u dołu sceny. */
        fun defaultState(index: Int, count: Int): CharState {
            // Characters are spaced evenly across a width of 1280. With count = 3, x is 320, 640
            // and 960, and only x > 640 is flipped to face the middle.
            val x = (index + 1) * STAGE_W / (count + 1)
            // y is 590.4 for every character; with count = 0 the divisor is 1, so index 0 lands at
            // x = STAGE_W.
            return CharState(
                x = x,
                y = 590.4f,
                flip = x > 640f
            )
        }
    }
}
