package com.cyvito.core.audio

/** Flat linear gain: every sample is multiplied by [g]. */
class Gain(private val g: Float) : VoiceProcessor {
    override fun process(buf: FloatArray, off: Int, len: Int) {
        // The output is not clamped. A g above 1 can push samples past ±1.
        for (i in off until off + len) buf[i] *= g
    }

    override fun reset() {}
}
