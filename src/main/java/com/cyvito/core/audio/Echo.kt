/*
 * Echo added on top of the untouched dry signal; the delay line keeps its state between process
 * calls until reset.
 */
package com.cyvito.core.audio

/** Crisp delayed echo: a repeat at [delayMs], [feedback] decay, [wet] mix. */
class Echo(sampleRate: Int, delayMs: Float, private val feedback: Float, private val wet: Float) : VoiceProcessor {
    private val line = FloatArray((sampleRate * delayMs / 1000f).toInt().coerceAtLeast(1))
    private var idx = 0
    override fun process(buf: FloatArray, off: Int, len: Int) {
        for (i in off until off + len) {
            val delayed = line[idx]
            // Storing the input plus the decayed repeat makes each echo feed the next, so repeats
            // fade by feedback each pass.
            line[idx] = buf[i] + delayed * feedback
            idx = (idx + 1) % line.size
            buf[i] += delayed * wet
        }
    }

    override fun reset() {
        line.fill(0f); idx = 0
    }
}
