/*
 * Serializable project model with stage-size and format-version constants, plus id lookups over
 * its mutable cast, scene and audio-source lists and a summed duration.
 */
package com.cyvito.core.model

import kotlinx.serialization.Serializable

/** Stała szerokość i wysokość sceny. */
const val STAGE_W = 1280f
const val STAGE_H = 720f

/**
 * Bieżąca wersja formatu projektu.
 */
const val CURRENT_FORMAT_VERSION = 1

/**
 * Projekt bajki: obsada, sceny, źródła dźwięku i ustawienia.
 */
@Serializable
data class Project(
    val formatVersion: Int = CURRENT_FORMAT_VERSION,
    val id: String,
    var name: String = "Bajka",
    val createdAt: Long = 0L,
    var updatedAt: Long = 0L,
    val cast: MutableList<CastMember> = mutableListOf(),
    val scenes: MutableList<Scene> = mutableListOf(),
    val audioSources: MutableList<AudioSourceRef> = mutableListOf(),
    var settings: ProjectSettings = ProjectSettings(),
    val extra: Map<String, String> = emptyMap(),
) {
    /**
     * Each lookup returns the first match in list order when ids repeat, and null when nothing
     * matches.
     */
    fun castMember(id: String?) = cast.firstOrNull { it.id == id }
    fun scene(id: String) = scenes.firstOrNull { it.id == id }
    fun source(id: String) = audioSources.firstOrNull { it.id == id }
    /**
     * An empty scene list gives 0; scenes of 3000 and 4500 ms give 7500.
     */
    fun totalDurationMs(): Long = scenes.sumOf { it.durationMs }
}
