package com.cyvito.core.audio

/**
 * A loudness envelope: one RMS value per [STEP_MS] window of a clip, normalized
 * 0f..1f. Precomputed so it can be sampled cheaply to drive mouth sync.
 */
class Envelope(val values: FloatArray) {

    /** Level at [ms] within the source clip (not the scene); 0 outside the clip. */
    fun at(ms: Long): Float {
        if (values.isEmpty()) return 0f
        // Each entry covers 10 ms, so ms 25 reads index 2.
        val index = Math.floorDiv(ms, STEP_MS).toInt()
        return if (index < 0 || index >= values.size) 0f else values[index]
    }

    companion object {
        const val STEP_MS = 10L

        /** Build from mono 16-bit PCM at [sampleRate]. */
        fun compute(samples: ShortArray, sampleRate: Int): Envelope {
            // At 44100 Hz this is 441 samples per window.
            val windowSamples = (sampleRate * STEP_MS / 1000).toInt()
            // Rounds up so a final partial window is kept. 1000 samples give 3 windows.
            val n = (samples.size + windowSamples - 1) / windowSamples
            val raw = FloatArray(n)
            for (w in 0 until n) {
                val from = w * windowSamples
                val to = minOf(samples.size, from + windowSamples)
                var sumSq = 0.0
                for (i in from until to) {
                    // Scales 16-bit samples so full scale maps to about ±1.
                    val s = samples[i] / 32768.0
                    sumSq += s * s
                }
                val rms = kotlin.math.sqrt(sumSq / (to - from).coerceAtLeast(1))
                raw[w] = levelFromRms(rms)
            }
            return Envelope(raw)
        }

        /**
         * Map raw RMS to 0..1 via dB over a fixed 36 dB window (−48..−12 dBFS).
         * Fixed (not peak-normalized) so a quiet clip stays quiet instead of being
         * inflated to full — which would open the mouth on background noise.
         */
        fun levelFromRms(rms: Double): Float {
            // Guards log10 against zero.
            if (rms <= 1e-9) return 0f
            val db = 20 * kotlin.math.log10(rms)
            // −48 dBFS maps to 0 and −12 to 1. An rms of 0.1 (−20 dB) gives about 0.78.
            return (((db + 48) / 36).toFloat()).coerceIn(0f, 1f)
        }
    }
}
