package com.cyvito.core.timeline

import com.cyvito.core.model.Project
import com.cyvito.core.model.Scene

/**
 * Global story clock: scenes concatenated back to back. Everything
 * global-ms ↔ (this scene, local ms) goes through here. Pure Kotlin, no Android.
 */
object StoryTimeline {

    /** Start of scene [sceneIndex] on the global clock. O(scenes) — fine. */
    fun sceneStart(project: Project, sceneIndex: Int): Long {
        var acc = 0L
        var i = 0
        // An index past the end gives the total duration; a negative index gives 0.
        val end = sceneIndex.coerceAtMost(project.scenes.size)
        while (i < end) {
            acc += project.scenes[i].durationMs
            i++
        }
        return acc
    }

    /**
     * Which scene a global ms falls in. Non-last scenes own [start, end); the
     * last scene owns everything to its end. A clock past the end clamps into
     * the last scene with its local ms maxed at the scene duration.
     */
    fun locate(project: Project, globalMs: Long): StoryPos? {
        if (project.scenes.isEmpty()) return null
        var start = 0L
        project.scenes.forEachIndexed { i, scene ->
            val end = start + scene.durationMs
            // The last scene catches every time past its start, including times past its end.
            if (globalMs < end || i == project.scenes.lastIndex) {
                // The upper bound is floored at 0 so coerceIn cannot get max < min. Example:
                // scenes 1000,2000 ms; global 5000 → scene 1, local 2000; global -5 → scene 0,
                // local 0.
                val local = (globalMs - start).coerceIn(0L, scene.durationMs.coerceAtLeast(0L))
                return StoryPos(i, scene, local, start)
            }
            start = end
        }
        return null
    }

    /**
     * The whole visible frame at a global ms. [mouth] supplies each char's audio,
     * per scene. Null = silent.
     */
    fun frameAt(
        project: Project,
        globalMs: Long,
        mouth: ((Scene) -> MouthSource)? = null,
    ): StageFrame? {
        val pos = locate(project, globalMs) ?: return null
        // The mouth source is built for the located scene only. No track override is applied.
        return StageEvaluator.evaluate(pos.scene, pos.localMs, mouthSource = mouth?.invoke(pos.scene))
    }
}
