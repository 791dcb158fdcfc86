/*
 * Ring modulation multiplies each sample by a running sine at freq and blends the result with the
 * dry signal by mix, where 1 leaves only the product.
 */
package com.cyvito.core.audio

import kotlin.math.sin

/** Modulacja pierścieniowa — metaliczny, robotyczny ton. */
class RingMod(sampleRate: Int, private val freq: Float, private val mix: Float) : VoiceProcessor {
    private var ph = 0.0
    private val sr = sampleRate
    override fun process(buf: FloatArray, off: Int, len: Int) {
        val inc = 2.0 * Math.PI * freq / sr
        for (i in off until off + len) {
            val m = sin(ph)
            ph += inc
            if (ph > 2 * Math.PI) ph -= 2 * Math.PI
            buf[i] = ((1 - mix) * buf[i] + mix * buf[i] * m).toFloat()
        }
    }

    override fun reset() { ph = 0.0 }
}
