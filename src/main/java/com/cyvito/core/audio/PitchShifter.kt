/*
 * Shifts pitch without changing tempo. Each sample is written into a circular delay line. Two read
 * taps half a window apart sweep their delay and are crossfaded by sin² weights. The sweep rate
 * comes from factor and can be wobbled by a sine LFO. reset clears the line and both phases.
 */
package com.cyvito.core.audio

import kotlin.math.sin

/**
 * Zmiana wysokości bez zmiany tempa — vocoder o dwóch głowicach (two-tap delay
 * z oknem sin² i przesuwaną fazą). Prosto, mało artefaktów, wystarczy
 * na „dziecięcy/grubi/demoniczny" głos. Wibrato opcjonalnie modulowane LFO.
 *
 * factor > 1 → głos wyżej (krótsze opóźnienie), < 1 → niżej (dłuższe).
 */
class PitchShifter(
    sampleRate: Int,
    private val factor: Float,
    windowMs: Float = 40f,
    private val vibratoHz: Float = 0f,
    private val vibratoDepth: Float = 0f, // 0..1 — głębokość jako ułamek factor
) : VoiceProcessor {

    private val win: Float = sampleRate * windowMs / 1000f
    /**
     * Smallest power of two above twice the window plus slack, so the mask can wrap indices; e.g.
     * 44100 Hz and 40 ms give win 1764, need 3536, size 4096.
     */
    private val size = run {
        val need = (win * 2 + 8).toInt()
        Integer.highestOneBit(need).let { (it shl 1) }
    }
    private val mask = size - 1
    private val line = FloatArray(size)
    private var w = 0
    private var phase = 0.0
    private var lfo = 0.0
    private val sr = sampleRate

    override fun process(buf: FloatArray, off: Int, len: Int) {
        val lfoInc = 2.0 * Math.PI * vibratoHz / sr
        for (i in off until off + len) {
            line[w] = buf[i]
            val f = factor.toDouble()
            val v = if (vibratoHz > 0f) f * (1.0 + vibratoDepth * sin(lfo)) else f
            if (vibratoHz > 0f) {
                lfo += lfoInc
                if (lfo > 2 * Math.PI) lfo -= 2 * Math.PI
            }
            // Phase moves by (1 − v)/win per sample, so factor 1.55 shrinks the delay each sample,
            // which raises the pitch, and floor keeps phase in [0, 1).
            phase += (1.0 - v) / win
            phase -= Math.floor(phase)
            var p2 = phase + 0.5
            p2 -= Math.floor(p2)
            val d1 = win * phase
            val d2 = win * p2
            val c1 = sin(Math.PI * phase)
            val c2 = sin(Math.PI * p2)
            // sin²(πp) + sin²(π(p + 0.5)) = 1, so the tap nearing its delay jump is silent while
            // the other plays at full weight.
            val s = read(d1) * c1 * c1 + read(d2) * c2 * c2
            buf[i] = s.toFloat()
            w = (w + 1) and mask
        }
    }

    /**
     * Linearly interpolates the two samples around w − delay; floor plus the mask also wraps
     * negative positions to the end of the line.
     */
    private fun read(delay: Double): Double {
        val r = (w - delay)
        val rf = kotlin.math.floor(r)
        val frac = r - rf
        val base = rf.toInt() and mask
        val a = line[base]
        val b = line[(base + 1) and mask]
        return a * (1 - frac) + b * frac
    }

    override fun reset() {
        java.util.Arrays.fill(line, 0f); w = 0; phase = 0.0; lfo = 0.0
    }
}
