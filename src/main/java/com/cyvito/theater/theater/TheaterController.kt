package com.cyvito.theater.theater

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.cyvito.core.audio.ClipMouthSource
import com.cyvito.core.audio.LipSync
import com.cyvito.core.audio.StoryAudio
import com.cyvito.core.io.ProjectJson
import com.cyvito.core.model.Action
import com.cyvito.core.model.AudioClip
import com.cyvito.core.model.BackgroundDef
import com.cyvito.core.model.CastMember
import com.cyvito.core.model.CharView
import com.cyvito.core.model.CharacterTrack
import com.cyvito.core.model.Project
import com.cyvito.core.model.STAGE_H
import com.cyvito.core.model.Scene
import com.cyvito.core.model.TrackEvent
import com.cyvito.core.timeline.CharFrame
import com.cyvito.core.timeline.MouthSource
import com.cyvito.core.timeline.RecordingSession
import com.cyvito.core.timeline.StageEvaluator
import com.cyvito.core.timeline.StageFrame
import com.cyvito.core.timeline.StoryTimeline
import com.cyvito.core.timeline.TrackEditing
import com.cyvito.theater.App
import com.cyvito.theater.assets.AssetLibrary
import com.cyvito.theater.audio.LiveVoiceRecorder
import com.cyvito.theater.audio.SAMPLE_RATE
import com.cyvito.theater.audio.StoryPlayer
import com.cyvito.theater.export.Mp4Exporter
import com.cyvito.theater.render.StageRenderer
import com.cyvito.theater.storage.ProjectRepository

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow

/**
 * Kontroler teatrzyku - serce ekranu edytora:
 *
 *  - odtwarza bajkę,
 *  - rejestruje sesję (ruch postaci + głos) i po jej zakończeniu zapisuje ruch
 *    jako ścieżki postaci, a głos jako klipy audio,
 *  - zarządza projektem: scenami, postaciami obsady i klipami.
 *
 * Na zmianę stanu UI reaguje przez [Listener].
 */
class TheaterController(
    private val context: Context,
    val project: Project,
) {
    private val app: App = context.applicationContext as App
    val repo: ProjectRepository = app.projects
    val assets: AssetLibrary = app.assets
    val audio = ProjectRepository.Audio(repo, project)
    private val recorder = LiveVoiceRecorder(context)
    private val player = StoryPlayer()
    private val main = Handler(Looper.getMainLooper())

    init {
        // Asset lookups for this project resolve against its own "assets" folder. The empty-scene
        // guard below keeps `scene` and the scene index valid from the first frame.
        assets.projectAssetsDir = repo.dir(project.id).resolve("assets")
        if (project.scenes.isEmpty()) {
            project.scenes.add(Scene(TrackEditing.newId(), "Scena 1", "bg_forest"))
        }
    }

    /** Odsłuch mikrofonu podczas nagrywania (AUTO = gdy podłączone są słuchawki). */
    var monitor: Monitor = try {
        // A missing or unknown stored name makes valueOf throw, which falls back to AUTO.
        Monitor.valueOf(context.getSharedPreferences("app", Context.MODE_PRIVATE)
            .getString("monitor", Monitor.AUTO.name)!!)
    } catch (e: Throwable) { Monitor.AUTO }

    val renderer = StageRenderer(assets)

    enum class Mode { IDLE, RECORDING, PLAYING }
    enum class Monitor { AUTO, ON, OFF }

    interface Listener {
        fun onStateChanged()
        fun onMessage(text: String)
    }
    var listener: Listener? = null

    var mode: Mode = Mode.IDLE
        private set
    var sceneIndex: Int = 0
        private set

    /** Gdy true: akcje, miny i chód dotyczą całej widocznej grupy;
     *  wybór pojedynczej postaci jest czyszczony. */
    var groupSelected: Boolean = false
        set(v) { field = v; if (v) selectedCastId = null; changed() }
    /** Pozycja znacznika w bieżącej scenie (od jej początku). */
    var localMs: Long = 0L
        private set

    /** Postać wybrana (akcje z przycisków trafiają do niej). */
    var selectedCastId: String? = null

    /** Bieżąca sesja nagrywania (null poza nagrywaniem). */
    var session: RecordingSession? = null
        private set
    var micAllowed = false

    /** Klip nagrywany ponownie (tylko głos) - null = zwykłe nagrywanie. */
    private var voiceOnlyClip: AudioClip? = null
    private var liveMouth = 0f

    private var storyAudio: StoryAudio? = null

    /** Podgląd akcji, gdy nie trafia ona do sesji: castId -> (akcja, start w ns). */
    private val previews = HashMap<String, Pair<String, Long>>()
    private var sessionStartNanos = 0L
    private var recordingSourceId: String? = null
    private var recordingFile: File? = null
    private var dirty = false

    /**
     * The index is clamped so a stale sceneIndex never throws. The init block and deleteScene keep
     * at least one scene, so lastIndex is never -1.
     */
    val scene: Scene get() = project.scenes[sceneIndex.coerceIn(0, project.scenes.lastIndex)]
    val globalMs: Long get() = StoryTimeline.sceneStart(project, sceneIndex) + localMs
    val totalMs: Long get() = project.totalDurationMs()
    val isRecording: Boolean get() = mode == Mode.RECORDING
    val micLevel: Float get() = if (micActive) recorder.level else 0f
    val speaker: String? get() = session?.speaker
    val isVoiceOnly: Boolean get() = voiceOnlyClip != null

    /** Id definicji postaci obsady ("" gdy nieznana). */
    fun castDef(castId: String): String = project.castMember(castId)?.defId ?: ""

    /** Klatka bieżącej sceny w chwili [localMs]: w sesji z ustami mówcy
     *  z mikrofonu i roboczymi ścieżkami sesji, z nałożonym podglądem akcji. */
    fun frameNow(): StageFrame {
        val base = scene
        val mouths = ClipMouthSource(base, audio)
        val s = session
        // The live mouth is used only while the mic really records. When a clip is re-recorded,
        // the clip's character is driven even though the session speaker is fixed.
        val mouth: MouthSource = if (s != null && micActive) {
            // Żywy mówca: przy ponownym nagraniu klipu - postać tego klipu.
            val speaker = voiceOnlyClip?.castId ?: s.speaker
            MouthSource { castId, t ->
                if (castId == speaker) liveMouth else mouths.mouth(castId, t)
            }
        } else mouths
        // During a session its working tracks replace the saved ones, so unsaved motion is
        // visible.
        val raw = StageEvaluator.evaluate(base, localMs, mouth) { castId -> s?.workingTrack(castId) }
        if (previews.isEmpty()) return raw
        val now = System.nanoTime()
        return raw.copy(characters = raw.characters.map { applyPreview(it, now) })
    }

    private fun applyPreview(ch: CharFrame, now: Long): CharFrame {
        // Previews are pruned lazily here once their action duration has passed. Nothing else
        // removes them except startRecording.
        val (action, startedNanos) = previews[ch.castId] ?: return ch
        val ms = (now - startedNanos) / 1_000_000
        if (ms > Action.durationMs(action)) {
            previews.remove(ch.castId)
            return ch
        }
        // TALK alternates every 110 ms between 0.1 and 0.9. For example, ms 0..109 gives 0.1 and
        // ms 110..219 gives 0.9.
        val mouth = if (action == "TALK") (ms / 110 % 2) * 0.8f + 0.1f else ch.mouth
        return ch.copy(action = action, actionElapsedMs = ms, mouth = mouth, timeMs = ch.timeMs + ms)
    }

    private fun sessionMs(): Long = (System.nanoTime() - sessionStartNanos) / 1_000_000

    /** --- pętla ---------------------------------------------------------

     * Co klatkę: synchronizuj kursor z playerem (PLAYING) albo aktualizuj
     * pozycję znacznika z postępu sesji (RECORDING). Zwraca klatkę do
     * rysowania. */
    fun tick(): StageFrame {
        when (mode) {
            Mode.PLAYING -> {
                val pos = player.positionMs()
                // Stop before seeking: with mode back to IDLE, seekGlobal does not restart the
                // player at the end.
                if (pos >= totalMs) {
                    stopPlayback()
                    seekGlobal(totalMs)
                } else StoryTimeline.locate(project, pos)?.let {
                    sceneIndex = it.sceneIndex
                    localMs = it.localMs
                }
            }
            Mode.RECORDING -> {
                val s = session!!
                localMs = s.localMs(sessionMs())
                sceneIndex = s.currentSceneIndex
                // Mikrofon -> usta na żywo: szybkie otwarcie, wolniejsze zamykanie.
                val target = LipSync.mouthFromLevel(recorder.level)
                // Fast attack, slow release. A rise jumps straight to the target, while a fall
                // moves 30% of the way per tick. From 1.0 to a target of 0, that is 0.7, then
                // 0.49, then 0.343.
                liveMouth = if (target > liveMouth) target else liveMouth * 0.7f + target * 0.3f
            }
            Mode.IDLE -> {}
        }
        return frameNow()
    }

    /** Hit-test po aktualnie narysowanej klatce. */
    fun hitTest(frame: StageFrame, x: Float, y: Float): String? {
        // margines wokół obrysu, żeby łatwiej trafić w cienką postać
        val rect = RectF()
        // The list is drawn back to front, so testing it reversed hits the front-most character
        // first.
        for (ch in frame.characters.asReversed()) { // z przodu na końcu listy
            if (!ch.visible) continue
            renderer.characters.bounds(assets.character(castDef(ch.castId)), ch, rect)
            // A negative inset grows the box by 20 px on every side.
            rect.inset(-20f, -20f)
            if (rect.contains(x, y)) return ch.castId
        }
        return null
    }

    /** Chwyt postaci: zaznacza ją, a w sesji rejestruje dotyk i czyni ją mówcą. */
    fun grab(castId: String) {
        groupSelected = false
        selectedCastId = castId
        val s = session
        if (s != null && voiceOnlyClip == null) {
            s.touch(castId, sessionMs())
            setSpeaker(castId)
        }
        changed()
    }

    /** Perspektywa: im niżej na ekranie (dalej od horyzontu), tym postać większa.
     *  Stosunek odległości od horyzontu punktu [y] i punktu odniesienia [y0],
     *  podniesiony do mocy perspektywy. */
    fun depthFactor(y0: Float, y: Float): Float {
        val horizon = horizonY()
        // Distances are floored at 6% of 720 (43.2 px). Points at or above the horizon therefore
        // never give a zero or negative ratio. Example: with the horizon at 180 and y0=590.4,
        // y=303.12 gives 123.12/410.4 = 0.3, raised to the perspective strength.
        val safeY0 = maxOf(y0 - horizon, STAGE_H * 0.06f)
        val yy = maxOf(y - horizon, STAGE_H * 0.06f)
        return (yy / safeY0).toDouble().pow(perspectiveStrength().toDouble()).toFloat()
    }

    /** Położenie horyzontu zależne od tła. */
    fun horizonY(): Float {
        val bg = assets.background(scene.backgroundId)
        return (bg.horizon ?: BackgroundDef.DEFAULT_HORIZON) * STAGE_H
    }

    /** Moc perspektywy: ile powiększać bliższe postaci (0 - brak efektu). */
    fun perspectiveStrength(): Float {
        val bg = assets.background(scene.backgroundId)
        // An explicit depth wins. Otherwise a background with a horizon defaults to 1 and one
        // without to 0.3. Either value is scaled by the scene's own perspective (0..1.5).
        return (bg.depth ?: if (bg.horizon != null) 1f else DEPTH_STRENGTH) * scene.perspective
    }

    fun setPerspective(v: Float) {
        scene.perspective = v.coerceIn(0f, 1.5f)
        markDirty()
    }

    /** Względny rozmiar postaci w głębi (30% drogi od horyzontu) wobec postaci
     *  stojącej na pierwszym planie (`<1` = mniejsza). */
    fun perspectiveFarSize(): Float {
        val horizon = horizonY()
        // With the horizon at 180, depthPx = (590.4-180)*0.3 = 123.12, and the result is
        // 0.3^strength (0.3 at strength 1).
        val depthPx = (590.4f - horizon) * 0.3f
        return depthFactor(590.4f, horizon + depthPx)
    }

    /** Widok i odbicie pokazane przy szybkim ruchu - utrwalane przy puszczeniu. */
    private val walkPoses = HashMap<String, WalkPose>()
    private class WalkPose(val view: String, val flip: Boolean, val sessionMs: Long)
    /** Punkt bazowy przeciągania do obliczenia skali perspektywicznej. */
    private class DepthRef(val scale: Float, val y: Float)
    private val depthRefs = HashMap<String, DepthRef>()

    fun drag(castId: String, x: Float, y: Float, rot: Float, scale: Float, force: Boolean = false) {
        // The position is clamped to a band slightly wider than the stage. clampedScale applies
        // only to the initial state outside a session; in a session the perspective-adjusted scale
        // is clamped separately.
        val x = x.coerceIn(-100f, 1380f)
        val y = y.coerceIn(50f, 920f)
        val clampedScale = scale.coerceIn(0.25f, 4f)
        val s = session
        if (s != null) {
            if (voiceOnlyClip != null) return   // ponowne nagranie klipu: tylko mowa
            // The depth reference is kept while the caller's scale is unchanged. A new scale (a
            // pinch) restarts it at the current y, so perspective scaling is relative to where the
            // scale was last set.
            val ref = depthRefs[castId]?.takeIf { abs(it.scale - scale) < 0.0001f }
                ?: DepthRef(scale, y).also { depthRefs[castId] = it }
            val visualScale = (ref.scale * depthFactor(ref.y, y)).coerceIn(0.08f, 4f)
            val t = sessionMs()
            // Samples are thinned to one per 25 ms per character unless forced. The -1000 default
            // guarantees the first move of a session is recorded.
            val throttled = !force && t - (lastMoveMs[castId] ?: -1_000L) < 25
            if (!throttled) {
                lastMoveMs[castId] = t
                s.move(castId, x, y, rot, visualScale, t)
                // Przy szybkim ruchu zapamiętaj widok i odbicie wyliczone przez
                // renderer; release() zapisze je jako zdarzenia.
                s.workingTrack(castId)?.let { track ->
                    val state = StageEvaluator.evaluateTrack(track, s.localMs(t), null)
                    // Only above this speed is the renderer's orientation remembered. The "jump"
                    // view is never stored as a walk pose.
                    if (state.speed > 90f) {
                        val pose = renderer.characters.orient(assets.character(castDef(castId)), state)
                        if (pose.view != "jump") {
                            walkPoses[castId] = WalkPose(pose.view, pose.flip, t)
                        }
                    }
                }
            }
        } else if (mode == Mode.IDLE) {
            // poza sesją przesuwa się tylko stan początkowy, o ile ruch
            // postaci nie zaczął się już przed znacznikiem
            val track = scene.track(castId) ?: return
            // Outside a session, dragging edits only the initial state. Once the track's first
            // sample is at or before the playhead, the move is refused and the hint is shown once
            // per controller.
            if (track.samples.isNotEmpty() && localMs >= track.samples[0].t) {
                if (!hintShown) {
                    hintShown = true
                    message("Ta postać ma już nagrany ruch. Naciśnij REC, żeby nagrać go od nowa.")
                }
            } else {
                track.initial = track.initial.copy(x = x, y = y, rot = rot, scale = clampedScale)
                markDirty()
            }
        }
    }

    private var hintShown = false

    /** Zwolnienie chwytu. */
    fun release(castId: String) {
        // The drag reference and pose are dropped before any early return, so they cannot leak
        // into the next grab.
        depthRefs.remove(castId)
        val pose = walkPoses.remove(castId)
        val s = session ?: return
        if (voiceOnlyClip != null) return
        val track = s.workingTrack(castId) ?: return
        val last = track.samples.lastOrNull() ?: return
        // Domknij ruch ostatnią pozycją w chwili puszczenia.
        s.move(castId, last.x, last.y, last.rot, last.scale, sessionMs())
        if (pose != null) {
            val current = StageEvaluator.evaluateTrack(track, s.localMs(pose.sessionMs), null)
            // Events are written only when they differ from what the track already gives at that
            // moment. They are stamped with the earlier pose time, which is why the list is
            // re-sorted.
            if (current.view != pose.view) s.event(castId, "view", pose.view, pose.sessionMs)
            if (current.flip != pose.flip) {
                s.event(castId, "flip", if (pose.flip) "1" else "0", pose.sessionMs)
            }
            track.events.sortBy { it.t }
        }
    }

    /** Stan widocznej klatki postaci, po jej ID (łącznie z podglądem akcji). */
    fun stateOf(castId: String) = frameNow().characters.firstOrNull { it.castId == castId }

    fun action(castId: String, action: String) {
        val s = session
        if (s != null && voiceOnlyClip == null) {
            s.event(castId, "action", action, sessionMs())
            setSpeaker(castId)
        } else {
            // Without a session, or while only the voice is re-recorded, an action is only
            // previewed and not stored.
            previews[castId] = action to System.nanoTime()
        }
        changed()
    }

    fun setExpression(castId: String, expr: String) {
        stateEvent(castId, "expr", expr)
    }

    /** Id widocznych postaci bieżącej klatki. */
    fun groupIds(): List<String> =
        frameNow().characters.filter { it.visible }.map { it.castId }

    /** Wykonaj [block] dla każdej postaci grupy, zachowując dotychczasowego mówcę. */
    private fun forGroup(block: (String) -> Unit) {
        val previousSpeaker = speaker
        for (id in groupIds()) block(id)
        // action/stateEvent make each member the speaker in turn. Restoring the previous speaker
        // keeps the group edit from handing the mic to the last member.
        if (session != null) setSpeaker(previousSpeaker)
        changed()
    }

    fun groupAction(a: String) {
        forGroup { action(it, a) }
    }

    fun groupExpression(expr: String) {
        forGroup { setExpression(it, expr) }
    }

    /** Jeśli choć jedna postać grupy stoi - wszystkie idą; inaczej wszystkie stają. */
    fun groupWalk() {
        val anyStanding = groupIds().any { id ->
            val track = currentTrack(id) ?: return@any false
            val value = StageEvaluator.stateValue(track, "walk", localMs)
            // The walk state comes from the latest event at the playhead if there is one,
            // otherwise from the initial state.
            if (value != null) value != "1" else !track.initial.walking
        }
        forGroup { stateEvent(it, "walk", if (anyStanding) "1" else "0") }
    }

    fun toggleFlip(castId: String) {
        val current = stateOf(castId) ?: return
        stateEvent(castId, "flip", if (current.flip) "0" else "1")
    }

    fun canTurn(castId: String): Boolean =
        assets.character(castDef(castId)).views.keys.any { it != "jump" }

    /** Następny widok spośród dostępnych dla tej postaci. */
    fun turn(castId: String) {
        val current = stateOf(castId) ?: return
        val def = assets.character(castDef(castId))
        val available = CharView.TURN_ORDER.filter { it == "front" || it in def.views }
        if (available.size < 2) return
        // An unknown current view (indexOf = -1) is treated as index 0, so the turn goes to the
        // second available view. "front" is always in the cycle.
        val next = available[(available.indexOf(current.view).coerceAtLeast(0) + 1) % available.size]
        stateEvent(castId, "view", next)
    }

    fun toggleWalk(castId: String) {
        val track = currentTrack(castId) ?: return
        val value = StageEvaluator.stateValue(track, "walk", localMs)
        val walking = if (value != null) value == "1" else track.initial.walking
        stateEvent(castId, "walk", if (walking) "0" else "1")
    }

    fun bringToFront(castId: String, front: Boolean) {
        val zOrders = frameNow().characters.map { it.z }
        // The new z is one above the current maximum or one below the current minimum; with no
        // characters it is 1 or -1.
        val z = if (front) (zOrders.maxOrNull() ?: 0) + 1 else (zOrders.minOrNull() ?: 0) - 1
        stateEvent(castId, "z", z.toString())
    }

    fun scaleBy(castId: String, k: Float) {
        val current = stateOf(castId) ?: return
        transformEdit(castId, current.x, current.y, current.rot, current.scale * k)
    }

    fun rotateBy(castId: String, deg: Float) {
        val current = stateOf(castId) ?: return
        // % keeps the rotation in (-360, 360) and preserves its sign.
        transformEdit(castId, current.x, current.y, (current.rot + deg) % 360f, current.scale)
    }

    private fun transformEdit(castId: String, x: Float, y: Float, rot: Float, scale: Float) {
        // In a session the edit goes through grab, so the character becomes the speaker. force
        // bypasses the 25 ms thinning so every button step is recorded.
        if (session != null) {
            grab(castId)
            drag(castId, x, y, rot, scale, force = true)
        } else {
            drag(castId, x, y, rot, scale)
        }
        changed()
    }

    private fun currentTrack(castId: String) =
        session?.workingTrack(castId) ?: scene.track(castId)

    private fun stateEvent(castId: String, kind: String, value: String) {
        session?.let { s ->
            if (voiceOnlyClip != null) return
            s.event(castId, kind, value, sessionMs())
            setSpeaker(castId)
        } ?: run {
            val track = scene.track(castId) ?: return
            // An event is written at the playhead when this kind already has any event; at
            // playhead 0, only events at or before 0 count. Otherwise the initial state is edited
            // instead.
            val exists = track.events.any { it.type == kind && (localMs != 0L || it.t <= localMs) }
            if (exists) {
                // An event of the same kind at exactly this time is replaced, so repeated taps do
                // not pile up duplicates.
                track.events.removeAll { it.type == kind && it.t == localMs }
                track.events.add(TrackEvent(localMs, kind, value))
                track.events.sortBy { it.t }
            } else {
                val initial = track.initial
                track.initial = when (kind) {
                    "view" -> initial.copy(view = value)
                    "flip" -> initial.copy(flip = value == "1")
                    "walk" -> initial.copy(walking = value == "1")
                    "z" -> initial.copy(z = value.toIntOrNull() ?: 0)
                    "expr" -> initial.copy(expression = value)
                    "visible" -> initial.copy(visible = value == "1")
                    else -> initial
                }
            }
            markDirty()
        }
        changed()
    }

    /** --- postacie ------------------------------------------------------ */

    /** Dodaj postać do obsady i bieżącej sceny. W sesji - przez sesję; poza nią
     *  od razu na scenie (gdy znacznik nie stoi na początku - widoczna od niego). */
    fun addCharacter(defId: String): CastMember {
        val def = assets.character(defId)
        val voices = listOf("normal", "high", "low", "robot", "monster", "alien")
        val count = project.cast.count { it.defId == defId }
        // The second and later instances of a definition get " 2", " 3"… appended. Voices rotate
        // by cast size.
        val member = CastMember(
            TrackEditing.newId(), defId, def.name + if (count > 0) " ${count + 1}" else "",
            voices[project.cast.size % voices.size],
        )
        project.cast.add(member)
        // Rozstaw kolejne postaci po scenie, żeby nie stały w jednym punkcie.
        val index = scene.tracks.count { it.initial.visible }
        // Positions step 230 px and wrap modulo 900, then are offset by 200. Index 0..4 gives x
        // 200, 430, 660, 890, 220. Odd indices are flipped.
        val pose = ProjectRepository.defaultState(index % 5, 5).copy(
            x = index * 230f % 900f + 200f, flip = index % 2 == 1,
        )
        val s = session
        if (s != null) {
            s.addCharacter(member.id, pose, sessionMs())
        } else {
            // A character added after the start is hidden initially and shown by an event at the
            // playhead.
            val late = localMs > 0L
            val track = CharacterTrack(member.id, pose.copy(visible = !late))
            if (late) track.events.add(TrackEvent(localMs, "visible", "1"))
            scene.tracks.add(track)
            markDirty()
        }
        selectedCastId = member.id
        changed()
        return member
    }

    /** Usuń postać. W sesji - schowanie. Poza sesją: jeśli postać ma ruch
     *  i znacznik nie stoi na początku - znika od znacznika; inaczej ścieżka
     *  jest usuwana (a obsada też, gdy postać nie występuje w żadnej scenie). */
    fun removeCharacter(castId: String) {
        val s = session
        if (s != null) {
            s.event(castId, "visible", "0", sessionMs())
        } else {
            val track = scene.track(castId) ?: return
            val moved = track.samples.isNotEmpty() || track.events.isNotEmpty()
            if (localMs != 0L && moved) {
                // Later visibility events are cleared first, so a later "show" cannot undo this
                // removal.
                track.events.removeAll { it.type == "visible" && it.t >= localMs }
                track.events.add(TrackEvent(localMs, "visible", "0"))
                track.events.sortBy { it.t }
            } else {
                scene.tracks.remove(track)
                // The cast entry is dropped only when no scene has a track for this character.
                if (project.scenes.none { it.track(castId) != null })
                    project.cast.removeAll { it.id == castId }
            }
            markDirty()
        }
        if (selectedCastId == castId) selectedCastId = null
        changed()
    }

    /** Sprowadź postać obsady na bieżącą scenę, widoczną od znacznika. */
    fun bringCastToScene(castId: String) {
        val track = scene.track(castId)
        if (track == null) {
            val added = CharacterTrack(castId,
                ProjectRepository.defaultState(1, 3).copy(visible = localMs == 0L))
            if (localMs > 0) added.events.add(TrackEvent(localMs, "visible", "1"))
            scene.tracks.add(added)
        } else {
            val s = session
            if (s != null) {
                s.event(castId, "visible", "1", sessionMs())
            } else if (localMs == 0L) {
                track.initial = track.initial.copy(visible = true)
            } else {
                track.events.add(TrackEvent(localMs, "visible", "1"))
                track.events.sortBy { e -> e.t }
            }
        }
        selectedCastId = castId
        markDirty()
        changed()
    }

    /** Zmiana głosu postaci. [applyToRecorded] - przepisz też efekt już
     *  nagranych klipów tej postaci. */
    fun setVoice(castId: String, effect: String, applyToRecorded: Boolean) {
        val member = project.castMember(castId) ?: return
        member.voice = effect
        if (applyToRecorded) {
            for (scene in project.scenes) {
                for (clip in scene.clips) if (clip.castId == castId) clip.effect = effect
            }
        }
        // When the edited character is the live speaker, the mic effect switches immediately.
        session?.takeIf { it.speaker == castId }?.let { recorder.effectId = effect }
        invalidateAudio()
        markDirty()
        changed()
    }

    fun renameCast(castId: String, name: String) {
        project.castMember(castId)?.name = name
        markDirty()
        changed()
    }

    fun setSpeaker(castId: String?) {
        val s = session ?: return
        if (voiceOnlyClip != null) return   // ponowne nagranie klipu: mówca jest stały
        s.setSpeaker(castId, sessionMs())
        // efekt głosu mikrofonu od razu według nowego mówcy
        recorder.effectId = project.castMember(castId)?.voice ?: "normal"
        changed()
    }

    /** --- nagrywanie ----------------------------------------------------

     * Start: uruchom nagrywarkę na bieżącym [localMs] i zacznij sesję.
     * Bez pozwolenia na mikrofon nagrywany jest sam ruch. */
    fun startRecording(reRecordClip: AudioClip? = null): Boolean {
        // Playback is stopped first; recording starts only from IDLE.
        if (mode == Mode.PLAYING) stopPlayback()
        if (mode != Mode.IDLE) return false
        previews.clear()
        // Ponowne nagranie klipu: przejdź do jego początku; nagrywany jest tylko głos.
        if (reRecordClip != null) {
            val host = project.scenes.indexOfFirst { reRecordClip in it.clips }
            if (host < 0) return false
            sceneIndex = host
            localMs = reRecordClip.startMs
            // Re-recording needs the mic. Returning here leaves only the moved playhead behind.
            if (!micAllowed) { message("Brak dostępu do mikrofonu."); return false }
        }
        val session = RecordingSession(project, sceneIndex, localMs)
        voiceOnlyClip = reRecordClip
        // The 4 characters of a fresh id keep two recordings started in the same second apart.
        // Locale.US keeps the digits ASCII.
        val sourceId = "rec_" +
            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) +
            "_" + TrackEditing.newId().take(4)
        val file = File(repo.audioDir(project.id), "$sourceId.wav")
        // micActive stays false without permission or after a failed start, and then only motion
        // is recorded.
        micActive = false
        if (micAllowed) {
            recorder.monitor = when (monitor) {
                Monitor.ON -> true
                Monitor.OFF -> false
                Monitor.AUTO -> recorder.headphonesConnected()
            }
            micActive = recorder.start(file)
            if (!micActive) message("Nie udało się włączyć mikrofonu - nagrywam tylko ruch.")
        }
        recordingSourceId = sourceId
        recordingFile = file
        // The session clock starts after the recorder, and the audio offset in stopRecording is
        // measured from this instant.
        sessionStartNanos = System.nanoTime()
        this.session = session
        if (reRecordClip != null) {
            // A re-recorded clip keeps its own speaker and effect from time 0. Otherwise the
            // selected character, if any, speaks first.
            session.setSpeaker(reRecordClip.castId, 0)
            recorder.effectId = reRecordClip.effect
        } else {
            selectedCastId?.let { session.setSpeaker(it, 0) }
            recorder.effectId = project.castMember(session.speaker)?.voice ?: "normal"
        }
        startOverdubPlayback(reRecordClip)
        // Fresh thinning times guarantee that the first move in the new session is sampled.
        lastMoveMs.clear()
        mode = Mode.RECORDING
        changed()
        return true
    }

    // Czas ostatniej zapisanej pozycji każdej postaci (próbki co najmniej co 25 ms).
    private val lastMoveMs = HashMap<String, Long>()

    /** W trakcie nagrywania gra już nagrany dźwięk bajki; przy ponownym
     *  nagraniu klipu jest on na ten czas wyciszony. */
    private fun startOverdubPlayback(excluding: AudioClip?) {
        player.stop()
        if (project.scenes.none { it.clips.isNotEmpty() }) return
        // The clip is muted only while the overdub mix is built, so its old take is not heard
        // under the new one. The original flag is restored right after.
        val originalMuted = excluding?.muted
        if (excluding != null) excluding.muted = true
        val overdub = StoryAudio.build(project, audio, false)
        if (excluding != null) excluding.muted = originalMuted!!
        // Playback is quieter while the mic is monitored.
        player.volume = if (recorder.monitor) 0.8f else 0.6f
        player.start(overdub, globalMs)
    }

    private var micActive = false

    fun stopRecording() {
        val s = session ?: return
        // The end time is taken before the player and recorder stop, so shutdown time is not
        // counted in the session.
        val stopSessionMs = sessionMs()
        player.stop()
        val mic: LiveVoiceRecorder.Result? =
            if (micActive) recorder.stop() else null
        micActive = false
        val sourceId = recordingSourceId!!
        val file = recordingFile!!

        val recordedAudio = mic?.let {
            RecordingSession.RecordedAudio(
                sourceId,
                file.name,
                SAMPLE_RATE,
                it.lengthSamples,
                (it.firstSampleNanos - sessionStartNanos) / 1_000_000,
                it.envelope,
            )
        }
        val voiceOnly = voiceOnlyClip
        // Voice-only sessions get no silence threshold.
        val silenceThreshold = if (voiceOnly != null) 0f else 0.12f
        val added = try {
            s.finish(stopSessionMs, recordedAudio, silenceThreshold)
        } catch (e: Exception) {
            Log.e(TAG, "finish", e)
            emptyList()
        }

        // nagranie z mikrofonu zapisujemy zawsze
        mic?.let { audio.put(sourceId, it.samples, it.envelope) }
        if (added.isEmpty()) {
            // sesja nie dodała żadnego klipu: usuń osierocone źródło i plik
            project.audioSources.removeAll { it.id == sourceId }
            file.delete()
        }
        // nowe nagranie zastępuje nagrywany ponownie klip
        if (voiceOnly != null && added.isNotEmpty()) {
            // The old clip is removed only when the new take produced a clip. Otherwise the
            // original stays.
            for (scene in project.scenes) scene.clips.remove(voiceOnly)
        }

        sceneIndex = s.currentSceneIndex
        // The playhead stays within the scene's length.
        localMs = s.localMs(stopSessionMs).coerceAtMost(scene.durationMs)
        session = null
        voiceOnlyClip = null
        mode = Mode.IDLE
        invalidateAudio()
        save()
        changed()
        if (added.isNotEmpty()) {
            message("Nagrano ${added.size} ${if (added.size == 1) "kwestię" else "kwestie"} głosowe.")
        }
    }

    /** Cięcie do innej (lub nowej) sceny w trakcie nagrywania. */
    fun cutToScene(targetIndex: Int?, newBackgroundId: String?) {
        val s = session ?: return
        sceneIndex = s.cutToScene(sessionMs(), targetIndex, newBackgroundId)
        localMs = 0L
        // dogrywka od nowego miejsca
        startOverdubPlayback(null)
        changed()
    }

    /** --- odtwarzanie --------------------------------------------------- */

    fun play() {
        if (mode != Mode.IDLE) return
        if (totalMs <= 0) { message("Nic jeszcze nie nagrano. Naciśnij REC!"); return }
        // Starting within 50 ms of the end replays from the beginning.
        val from = if (globalMs >= totalMs - 50) 0L else globalMs
        seekGlobal(from)
        player.volume = 1f
        player.start(storyAudioOrBuild(), from)
        mode = Mode.PLAYING
        changed()
    }

    fun stopPlayback() {
        if (mode != Mode.PLAYING) return
        player.stop()
        mode = Mode.IDLE
        changed()
    }

    fun seekGlobal(ms: Long) {
        val pos = StoryTimeline.locate(project, ms.coerceIn(0, totalMs)) ?: return
        sceneIndex = pos.sceneIndex
        localMs = pos.localMs
        // A seek during playback restarts audio at the new position.
        if (mode == Mode.PLAYING) player.start(storyAudioOrBuild(), globalMs)
        changed()
    }

    fun goToScene(index: Int) {
        if (mode == Mode.RECORDING) return
        if (mode == Mode.PLAYING) stopPlayback()
        sceneIndex = index.coerceIn(0, project.scenes.lastIndex)
        localMs = 0L
        changed()
    }

    private fun storyAudioOrBuild(): StoryAudio =
        storyAudio ?: StoryAudio.build(project, audio).also { storyAudio = it }

    private fun invalidateAudio() {
        storyAudio = null
    }

    fun setMusic(on: Boolean) {
        project.settings = project.settings.copy(music = on)
        markDirty()
        changed()
    }

    fun setFootsteps(on: Boolean) {
        project.settings = project.settings.copy(footsteps = on)
        markDirty()
        changed()
    }

    /** --- sceny --------------------------------------------------------- */

    fun addScene(backgroundId: String, carryCharacters: Boolean = true): Int {
        val s = Scene(TrackEditing.newId(), "Scena ${project.scenes.size + 1}", backgroundId, scene.backgroundFit)
        // Postacie przechodzą do nowej sceny w stanie z końca bieżącej.
        if (carryCharacters) for (track in scene.tracks) {
            // Carried characters start in their end-of-scene state, with walking switched off.
            s.tracks.add(CharacterTrack(track.castId, StageEvaluator.stateAt(track, scene.durationMs).copy(walking = false)))
        }
        // New scenes go right after the current one.
        val insertAt = if (project.scenes.isEmpty()) 0 else sceneIndex + 1
        project.scenes.add(insertAt, s)
        sceneIndex = insertAt
        localMs = 0L
        markDirty()
        invalidateAudio()
        changed()
        return insertAt
    }

    fun deleteScene(index: Int) {
        if (project.scenes.size <= 1) { message("Bajka musi mieć przynajmniej jedną scenę."); return }
        project.scenes.removeAt(index)
        sceneIndex = sceneIndex.coerceAtMost(project.scenes.lastIndex)
        localMs = 0L
        markDirty()
        invalidateAudio()
        changed()
    }

    fun moveScene(from: Int, to: Int) {
        if (to !in project.scenes.indices || from !in project.scenes.indices) return
        val s = project.scenes.removeAt(from)
        project.scenes.add(to, s)
        sceneIndex = to
        localMs = 0L
        markDirty()
        invalidateAudio()
        changed()
    }

    /** Kopia sceny (ruch, mowa, postacie) tuż za oryginałem. */
    fun duplicateScene(index: Int) {
        val src = project.scenes[index]
        // A JSON round trip gives a deep copy with no shared mutable lists. The copy gets a new id
        // and name, and its clips get new ids below.
        val copy = ProjectJson.json.decodeFromString(Scene.serializer(),
            ProjectJson.json.encodeToString(Scene.serializer(), src)).copy(
            TrackEditing.newId(), src.name + " (kopia)")
        copy.clips.replaceAll { it.copy(id = TrackEditing.newId()) }
        project.scenes.add(index + 1, copy)
        sceneIndex = index + 1
        localMs = 0L
        markDirty()
        invalidateAudio()
        changed()
    }

    fun setBackground(index: Int, backgroundId: String, fit: String? = null) {
        val s = project.scenes.getOrNull(index) ?: return
        s.backgroundId = backgroundId
        if (fit != null) s.backgroundFit = fit
        markDirty()
        changed()
    }

    fun renameScene(index: Int, name: String) {
        project.scenes.getOrNull(index)?.name = name
        markDirty()
        changed()
    }

    /** Przytnij bieżącą scenę: usuń ogon od znacznika (ruch + mowa). */
    fun trimSceneAtPlayhead() {
        if (mode != Mode.IDLE) return
        if (localMs <= 0) { message("Przesuń znacznik w miejsce, gdzie scena ma się kończyć."); return }
        TrackEditing.trimScene(scene, localMs)
        markDirty()
        invalidateAudio()
        changed()
    }

    /** Usuń zakres [a..b] z dowolnej sceny bajki (nie tylko bieżącej). */
    fun deleteRange(sceneIdx: Int, a: Long, b: Long) {
        val s = project.scenes.getOrNull(sceneIdx) ?: return
        TrackEditing.deleteRange(s, a, b)
        if (sceneIdx == sceneIndex) localMs = a.coerceAtMost(s.durationMs)
        markDirty()
        invalidateAudio()
        changed()
    }

    /** Wyczyść ruch postaci w zakresie [a..b] wskazanej sceny. */
    fun clearCharacterRange(sceneIdx: Int, castId: String, a: Long, b: Long) {
        val track = project.scenes.getOrNull(sceneIdx)?.track(castId) ?: return
        TrackEditing.clearTrackRange(track, a, b)
        markDirty()
        changed()
    }

    /** --- mowa ---------------------------------------------------------- */

    /** Efekt głosu pojedynczego klipu. */
    fun setClipEffect(clip: AudioClip, effect: String) {
        clip.effect = effect
        invalidateAudio()
        markDirty()
        changed()
    }

    /** Przypisz klip innej postaci (albo żadnej). */
    fun setClipSpeaker(clip: AudioClip, castId: String?) {
        clip.castId = castId
        markDirty()
        changed()
    }

    /** Głośność klipu (0..3, 1 = bez zmiany). */
    fun setClipGain(clip: AudioClip, gain: Float) {
        clip.gain = gain.coerceIn(0f, 3f)
        invalidateAudio()
        markDirty()
        changed()
    }

    fun deleteClip(clip: AudioClip) {
        for (scene in project.scenes) scene.clips.remove(clip)
        // plik audio zostaje na dysku
        invalidateAudio()
        markDirty()
        changed()
    }

    fun previewClip(clip: AudioClip) {
        val host = project.scenes.indexOfFirst { clip in it.clips }
        if (host < 0) return
        seekGlobal(StoryTimeline.sceneStart(project, host) + clip.startMs)
        play()
    }

    /** --- autosave ------------------------------------------------------ */

    private val autosave = Runnable { if (mode != Mode.RECORDING && dirty) save() }

    /** Po każdej zmianie projektu: unieważnij zbudowany dźwięk i zaplanuj zapis
     *  po 1,5 s bez kolejnych zmian (poza nagrywaniem). */
    fun markDirty() {
        invalidateAudio()
        dirty = true
        // Debounce: each change postpones the save to 1.5 s after the latest edit.
        main.removeCallbacks(autosave)
        main.postDelayed(autosave, 1_500)
    }

    fun save() {
        // The flag is cleared before the attempt, so a failed save is not retried until the next
        // change.
        dirty = false
        try {
            repo.save(project, thumbnail())
        } catch (e: Exception) {
            Log.e(TAG, "save", e)
            message("Nie udało się zapisać: ${e.message}")
        }
    }

    fun thumbnail(): Bitmap? = repo.renderThumbnail(project)

    /** --- monitor mikrofonu --------------------------------------------- */

    fun setMonitorMode(m: Monitor) {
        monitor = m
        context.getSharedPreferences("app", Context.MODE_PRIVATE)
            .edit().putString("monitor", m.name).apply()
        if (mode == Mode.RECORDING) {
            recorder.monitor = when (m) {
                Monitor.ON -> true
                Monitor.OFF -> false
                Monitor.AUTO -> recorder.headphonesConnected()
            }
        }
    }

    /** --- eksport ------------------------------------------------------- */

    /** Renderuje MP4 (HD albo Full HD) z kopii projektu w osobnym wątku i zapisuje
     *  w katalogu eksportów. Postęp i wynik trafiają na wątek główny. Zwraca
     *  eksporter albo null w trakcie nagrywania. */
    fun export(
        fullHd: Boolean,
        progress: (Float) -> Unit,
        done: (File?, String?) -> Unit,
    ): Mp4Exporter? {
        if (mode == Mode.RECORDING) return null
        stopPlayback()
        save()
        // Export renders a JSON-round-tripped snapshot with its own renderer. Edits made during
        // export do not reach the export thread.
        val snapshot = ProjectJson.decode(ProjectJson.encode(project))
        val w = if (fullHd) 1920 else 1280
        val h = if (fullHd) 1080 else 720
        val exporter = Mp4Exporter(snapshot, audio, StageRenderer(assets), w, h, project.settings.fps)
        // Runs of anything other than letters, digits, "_" and "-" become one "_", and the result
        // is capped at 40 chars. Example: "Bajka o lisie!" becomes "Bajka_o_lisie_".
        val safeName = project.name.replace(Regex("[^\\p{L}\\p{N}_-]+"), "_").take(40)
        val out = File(repo.exportsDir(),
            "${safeName}_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.mp4")
        Thread({
            var err: String? = null
            try {
                exporter.export(out) { p -> main.post { progress(p) } }
            } catch (e: Throwable) {
                Log.e(TAG, "export", e)
                err = e.message ?: e.toString()
                // A partial file is deleted on failure. done then receives a null file and the
                // error text.
                out.delete()
            }
            main.post { done(if (err == null) out else null, err) }
        }, "mp4-export").start()
        return exporter
    }

    /** --- cykl życia ---------------------------------------------------- */

    fun onPause() {
        // Pausing ends any recording (which saves it), stops playback, and saves pending edits.
        if (mode == Mode.RECORDING) stopRecording()
        stopPlayback()
        if (dirty) save()
    }

    fun release() {
        onPause()
        player.stop()
    }

    private fun changed() = listener?.onStateChanged()
    private fun message(text: String) = listener?.onMessage(text)

    companion object {
        const val DEPTH_STRENGTH = 0.3f
        const val TAG = "TheaterController"
    }
}
