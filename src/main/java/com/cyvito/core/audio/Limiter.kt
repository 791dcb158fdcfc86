/*
 * Samples within knee pass unchanged; louder ones are squeezed by tanh toward magnitude 1, never
 * past it, and keep their sign.
 */
package com.cyvito.core.audio

/** Soft-knee output safety limiter */
class Limiter(private val knee: Float = 0.8f) : VoiceProcessor {
    override fun process(buf: FloatArray, off: Int, len: Int) {
        for (i in off until off + len) {
            val s = buf[i]
            val a = kotlin.math.abs(s)
            if (a > knee) {
                // With knee 0.8 and a 1.2: (0.4/0.2) gives 2, tanh(2) ≈ 0.964, so the output is ≈
                // 0.993.
                val soft = knee + (1f - knee) * kotlin.math.tanh(((a - knee) / (1f - knee)).toDouble()).toFloat()
                buf[i] = if (s < 0) -soft else soft
            }
        }
    }

    override fun reset() {}
}
