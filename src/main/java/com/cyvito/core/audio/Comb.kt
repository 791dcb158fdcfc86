/*
 * Feedback comb applied in place: a circular delay line carries state across calls until reset,
 * and the output blends the dry input with the input plus fed-back delay, weighted by wet.
 */
package com.cyvito.core.audio

/** Hall / resonance: a feedback comb reflection at [delayMs]. */
class Comb(sampleRate: Int, delayMs: Float, private val feedback: Float, private val wet: Float) : VoiceProcessor {
    /**
     * At 44100 Hz and 20 ms this gives 882 slots, and never fewer than one.
     */
    private val line = FloatArray((sampleRate * delayMs / 1000f).toInt().coerceAtLeast(1))
    private var idx = 0
    override fun process(buf: FloatArray, off: Int, len: Int) {
        for (i in off until off + len) {
            val delayed = line[idx]
            line[idx] = buf[i] + delayed * feedback
            idx = (idx + 1) % line.size
            buf[i] = buf[i] * (1f - wet) + (buf[i] + delayed * feedback) * wet
        }
    }

    override fun reset() {
        line.fill(0f); idx = 0
    }
}
