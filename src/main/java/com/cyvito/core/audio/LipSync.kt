package com.cyvito.core.audio

import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Maps audio loudness to mouth openness for a simple open-mouth lip sync.
 * No phoneme/viseme recognition: louder moments open the mouth wider, quiet
 * moments and gaps keep it shut.
 */
object LipSync {

    /** Loudness (0..1) below this is silence — mouth stays closed. */
    const val OPEN_THRESHOLD = 0.18f

    /**
     * Loudness → openness. Below [OPEN_THRESHOLD] is silence (0). Above it, opens
     * with margin (×1.4, floor 0.15) so clean, moderate dubs still show clear
     * motion.
     */
    fun mouthFromLevel(level: Float): Float {
        if (level < OPEN_THRESHOLD) return 0f
        // Rescales threshold..1 to 0..1.
        val span = (level - OPEN_THRESHOLD) / (1f - OPEN_THRESHOLD)
        // Level 0.5 gives span 0.39 and openness 0.55. The floor makes any level at the threshold
        // visibly open.
        return (span * 1.4f).coerceIn(0.15f, 1f)
    }

    /** Quantize openness into a discrete mouth image index for the renderer. */
    fun mouthIndex(mouth: Float, levels: Int = 4): Int {
        if (mouth <= 0.02f) return 0
        // With four levels, 0.15 maps to 1, 0.5 to 2, and 1.0 to 3 after the cap. Only openness at
        // or below 0.02 maps to 0.
        return ((mouth * (levels - 1)).toInt() + 1).coerceAtMost(levels - 1)
    }
}
