/*
 * One-pole smoother: each output moves a fraction a from the previous output toward the input, and
 * y persists across calls until reset.
 */
package com.cyvito.core.audio

/** One-pole low-pass at [cutoffHz]. */
class LowPass(sampleRate: Int, cutoffHz: Float) : VoiceProcessor {
    /**
     * A higher cutoff or lower rate pushes a toward 1, so there is less smoothing.
     */
    private val a = run {
        val dt = 1.0 / sampleRate
        val rc = 1.0 / (2 * Math.PI * cutoffHz)
        (dt / (rc + dt)).toFloat()
    }
    private var y = 0f
    override fun process(buf: FloatArray, off: Int, len: Int) {
        for (i in off until off + len) {
            y += a * (buf[i] - y)
            buf[i] = y
        }
    }

    override fun reset() {
        y = 0f
    }
}
