package com.cyvito.core.audio

/** Tanh saturation with [drive]; bigger = more grit. Output roughly level-matched. */
class Drive(private val drive: Float) : VoiceProcessor {
    override fun process(buf: FloatArray, off: Int, len: Int) {
        // Dividing by tanh(drive) maps a full-scale input of ±1 to ±0.8.
        val norm = kotlin.math.tanh(drive.toDouble()).toFloat()
        for (i in off until off + len) buf[i] = (kotlin.math.tanh((buf[i] * drive).toDouble()).toFloat() / norm) * 0.8f
    }

    override fun reset() {}
}
