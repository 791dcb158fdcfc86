/*
 * Serializable scene model holding a background with its fit mode, a duration, mutable lists of
 * character tracks and audio clips, a perspective factor and extra string pairs, with track lookup
 * by cast id.
 */
package com.cyvito.core.model

import kotlinx.serialization.Serializable

/**
 * Scena:
 * - tło,
 * - ścieżki postaci,
 * - klipy audio,
 * - perspektywa.
 */
@Serializable
data class Scene(
  val id: String,
  var name: String = "Scena",
  var backgroundId: String,
  /** "cover" lub "contain". */
  var backgroundFit: String = "cover",
  var durationMs: Long = 0,
  val tracks: MutableList<CharacterTrack> = mutableListOf(),
  val clips: MutableList<AudioClip> = mutableListOf(),
  var perspective: Float = 1f,
  val extra: Map<String, String> = emptyMap(),
) {
  /**
   * Returns the first track whose castId matches, or null if none does; later tracks with the same
   * castId are never returned.
   */
  fun track(castId: String): CharacterTrack? = tracks.firstOrNull { it.castId == castId }
  /**
   * The two values backgroundFit is documented to take.
   */
  companion object {
    const val FIT_COVER = "cover"
    const val FIT_CONTAIN = "contain"
  }
}
