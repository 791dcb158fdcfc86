/*
 * Generates repeatable demo speech as 16-bit PCM. Each syllable in utterance is a Hann-windowed
 * sum of 12 harmonics of a jittered pitch, weighted toward a random formant and followed by
 * silence. silence and tone return plain buffers. A given seed yields the same samples each time,
 * since all random draws come from one seeded Random in a fixed order.
 */
package com.cyvito.core.demo

import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * Syntetyczny głos do demo: sylaby z obwiednią Hanninga i harmonicznymi
 * wzmocnionymi wokół losowego formantu, z przerwami między sylabami
 * ([amp]: 0..1).
 */
object SyntheticVoice {

    fun utterance(
        sampleRate: Int,
        syllables: Int,
        f0: Double,
        seed: Int = 1,
        amp: Double = 0.5,
    ): ShortArray {
        val rnd = Random(seed)
        val out = ArrayList<Short>()
        for (i in 0 until syllables) {
            val sylLen = (sampleRate * (0.16 + rnd.nextDouble() * 0.12)).toInt() // 160–280 ms
            // The gap is 40 to 100 ms of zeros after the syllable.
            val gap = (sampleRate * (0.04 + rnd.nextDouble() * 0.06)).toInt()
            // Pitch jitter of 0.9 to 1.15 times f0, e.g. f0 = 150 gives 135 to 172.5 Hz.
            val f0j = f0 * (0.9 + rnd.nextDouble() * 0.25)
            // Formant centre between 600 and 1500 Hz.
            val f1 = 600 + rnd.nextDouble() * 900
            for (n in 0 until sylLen) {
                val t = n / sampleRate.toDouble()
                // sin squared is 0 at both ends and 1 at the middle, so each syllable fades in and
                // out with no click.
                val env = sin(PI * n / sylLen).let { it * it } // Hanning
                var s = 0.0
                // formant jako suma harmonicznych wokół f1
                for (h in 1..12) {
                    val fr = f0j * h
                    // A Gaussian weight around f1 plus a 0.6/h rolloff; a harmonic 400 Hz from f1
                    // gets exp(-0.5) ≈ 0.61 on top of 0.6/h.
                    s += (kotlin.math.exp(-((fr - f1) * (fr - f1)) / 320000.0) +
                        0.6 / h) * sin(2 * PI * fr * t)
                }
                // The 0.18 factor scales the sum of 12 terms down, and coerceIn clips anything
                // beyond ±32767.
                val v = (s * 0.18 * env * amp * 32767).toInt().coerceIn(-32767, 32767)
                out.add(v.toShort())
            }
            repeat(gap) { out.add(0) }
        }
        return out.toShortArray()
    }

    /** Cisza. */
    fun silence(sampleRate: Int, ms: Int) = ShortArray(sampleRate * ms / 1000)

    /** Pure sine tone. */
    fun tone(sampleRate: Int, ms: Int, freq: Double, amp: Double = 0.5): ShortArray {
        // Integer division truncates, e.g. 44100 Hz and 250 ms give 11025 samples.
        val n = sampleRate * ms / 1000
        val out = ShortArray(n)
        for (i in 0 until n) {
            out[i] = (sin(2 * PI * freq * i / sampleRate) * amp * 32767).toInt().toShort()
        }
        return out
    }
}
