package com.cyvito.core.audio

import com.cyvito.core.model.Scene
import com.cyvito.core.timeline.StageEvaluator
import java.util.Random
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin

/**
 * Procedural scoring for short films:
 *   - [musicLoop] : an eight-bar looping bell tune — a bass note per bar, an
 *     arpeggio over each chord and a top-line melody.
 *   - [taps]      : two footstep samples (foot 0 / foot 1).
 *   - [steps]     : where character "footfalls" occur, derived from a
 *     locomotion sine sampled along each track.
 * Output is mono floats at the requested sample rate. The synthesized sounds are
 * built once per rate and cached; custom sounds set for the same rate win.
 */
object Ambience {

    // ---- Custom (user-imported) sounds, installed before synthesis --------

    @Volatile var customMusic: FloatArray? = null
    @Volatile var customSteps: List<FloatArray>? = null
    @Volatile var customRate = 44100

    /**
     * Installs user-chosen cues at [rate]. Music is scaled to an RMS of 0.25,
     * each step sample to a peak of 0.9, so every pick plays at a consistent
     * volume. Null entries fall back to the procedural synth.
     */
    fun setCustomSounds(rate: Int, music: FloatArray?, steps: List<FloatArray>?) {
        customRate = rate
        customMusic = music?.let { pcm ->
            var sumSq = 0.0
            for (v in pcm) sumSq += (v * v).toDouble()
            // The coerceAtLeast(1) keeps an empty array from dividing by zero. An all-zero clip
            // has rms 0 and is kept unscaled.
            val rms = kotlin.math.sqrt(sumSq / pcm.size.coerceAtLeast(1)).toFloat()
            if (rms > 0f) FloatArray(pcm.size) { pcm[it] * 0.25f / rms } else pcm
        }
        customSteps = steps?.map { pcm ->
            var peak = 0f
            for (v in pcm) peak = maxOf(peak, kotlin.math.abs(v))
            if (peak > 0f) FloatArray(pcm.size) { pcm[it] * 0.9f / peak } else pcm
        }
    }

    private var musicCache: Pair<Int, FloatArray>? = null
    private var tapCache: Pair<Int, Array<FloatArray>>? = null

    private const val BEAT = 60.0 / 66.0   // 66 bpm
    private const val BARS = 8

    @Synchronized
    fun musicLoop(sampleRate: Int): FloatArray {
        // Custom music replaces the synth only when it was installed at the same rate. Otherwise
        // it falls through to the cache or to a fresh synthesis.
        customMusic?.let { if (customRate == sampleRate) return it }
        musicCache?.let { if (it.first == sampleRate) return it.second }
        // The loop is 32 beats, about 29.09 s. At 44100 Hz that is 1,282,909 samples.
        val total = (BEAT * 4 * BARS * sampleRate).toInt()
        val data = FloatArray(total)

        // I–vi–IV–V progression (bass note + three upper tones, MIDI).
        val chords = listOf(
            intArrayOf(48, 60, 64, 67),   // C
            intArrayOf(45, 57, 60, 64),   // Am
            intArrayOf(41, 57, 60, 65),   // F
            intArrayOf(43, 55, 59, 62),   // G
            intArrayOf(48, 60, 64, 67),
            intArrayOf(45, 57, 60, 64),
            intArrayOf(41, 57, 60, 65),
            intArrayOf(43, 55, 59, 67)    // G (up on octave for a turnaround)
        )
        // A simple top-line melody: (bar, eighth within the bar, midi).
        val melody = listOf(
            0 to 0 to 76, 0 to 4 to 79, 1 to 0 to 76, 1 to 4 to 72,
            2 to 0 to 77, 2 to 4 to 76, 3 to 0 to 74, 3 to 6 to 71,
            4 to 0 to 76, 4 to 4 to 79, 5 to 0 to 81, 5 to 4 to 79,
            6 to 0 to 77, 6 to 4 to 76, 7 to 0 to 74, 7 to 4 to 72
        )
        // This is half a beat, so the eight arpeggio steps (k = 0..7) exactly fill one four-beat
        // bar.
        val eighth = BEAT / 2

        for (bar in 0 until BARS) {
            val c = chords[bar]
            val barStart = bar * 4 * BEAT
            // Sustained bass note on the first tone of the chord.
            bell(data, sampleRate, barStart, c[0], gain = 0.30, decayS = 2.4)
            // Plucked arpeggio: eighth notes cycling the upper tones, an octave up.
            val pattern = intArrayOf(1, 2, 3, 2, 1, 2, 3, 2)
            for (k in 0 until 8) {
                bell(data, sampleRate, barStart + k * eighth, c[pattern[k]] + 12, gain = 0.16, decayS = 1.2)
            }
        }
        for ((place, midi) in melody) {
            // eighthInBar counts half-beats, so 0..7 stays within the bar. For example, 3 to 6 lands on
            // the last beat of bar 3.
            val (bar, eighthInBar) = place
            bell(data, sampleRate, bar * 4 * BEAT + eighthInBar * eighth, midi, gain = 0.24, decayS = 1.6)
        }
        // Normalise so export levels are consistent.
        val peak = data.fold(0f) { m, v -> maxOf(m, kotlin.math.abs(v)) }
        // Peak-normalises to ±1. Silence is skipped to avoid dividing by zero.
        if (peak > 0) for (i in data.indices) data[i] /= peak
        // Only one rate is cached. Asking for another rate rebuilds the loop and replaces it.
        musicCache = sampleRate to data
        return data
    }

    /** A single bell/koto-ish note written additively into [buf]. */
    private fun bell(buf: FloatArray, sr: Int, t0: Double, midi: Int, gain: Double, decayS: Double) {
        val freq = 440.0 * 2.0.pow((midi - 69) / 12.0)
        val start = (t0 * sr).toInt()
        // A note rings for three decay times. Bass notes with decayS 2.4 last 7.2 s.
        val len = (decayS * 3.0 * sr).toInt()
        for (i in 0 until len) {
            val t = i.toDouble() / sr
            // A 4 ms linear attack ramp keeps each note onset from clicking.
            val attack = minOf(1.0, t / 0.004)
            val env = attack * exp(-t / decayS * 2.2)
            // fundamental + a soft octave + inharmonic partial for bell shimmer
            val s = sin(2 * PI * freq * t) +
                    0.25 * sin(2 * PI * freq * 2.0 * t) * exp(-t * 3.0) +
                    0.08 * sin(2 * PI * freq * 3.01 * t) * exp(-t * 6.0)
            // The index wraps around the buffer, so tails running past the end fold into the start
            // and the loop repeats without a gap.
            buf[(start + i) % buf.size] += (s * env * gain).toFloat()
        }
    }

    /** Two short footstep taps: [0] lower, [1] a little higher. */
    @Synchronized
    fun taps(sampleRate: Int): Array<FloatArray> {
        // A custom list may hold any number of samples and is copied into a new array on each
        // call. An empty list falls back to the synth.
        customSteps?.let { if (customRate == sampleRate && it.isNotEmpty()) return it.toTypedArray() }
        tapCache?.let { if (it.first == sampleRate) return it.second }
        // The fixed seed makes the taps identical on every build.
        val rng = Random(7L)
        val result = Array(2) { which ->
            val len = (0.09 * sampleRate).toInt()
            val buf = FloatArray(len)
            val freq = if (which == 0) 110.0 else 128.0
            var lp = 0.0
            for (i in 0 until len) {
                val t = i.toDouble() / sampleRate
                val noise = rng.nextDouble() * 2 - 1
                // One-pole smoothing of white noise softens the scrape.
                lp += (noise - lp) * 0.35
                val thump = sin(2 * PI * freq * t) * exp(-t / 0.035) * 0.7
                val scrape = lp * exp(-t / 0.012) * 0.55
                buf[i] = (thump + scrape).toFloat()
            }
            buf
        }
        tapCache = sampleRate to result
        return result
    }

    /**
     * n is the step's index before the final sort by time.
     */
    data class Step(val timeMs: Long, val foot: Int, val gain: Float, val n: Int = 0)

    /**
     * Footfalls for the whole export: a step every half-cycle of the character's
     * locomotion sine while it is walking and visible. Alternates foot 0/1.
     */
    fun steps(scene: Scene): List<Step> {
        val out = mutableListOf<Step>()
        for (track in scene.tracks) {
            var foot = 0
            var wasWalking = false
            var lastGait = 0.0
            // Sampled every 10 ms including durationMs, so step times are always multiples of 10.
            for (t in 0..scene.durationMs step 10) {
                val f = StageEvaluator.evaluateTrack(track, t, null)
                val walking = f.walking && f.visible
                // 2 or 3 gait cycles per second give 4 or 6 steps per second, because each cycle
                // has two zero crossings.
                val cycles = if (f.speed > 400f) 3.0 else 2.0
                val gait = sin(t / 1000.0 * 2 * PI * cycles)
                // Step on every zero crossing of the gait, in either direction.
                if (walking && wasWalking && (lastGait < 0) != (gait < 0)) {
                    // Gain follows character scale and is clamped to 0.08..0.45. Scale 1 gives
                    // 0.3.
                    out += Step(t, foot, (0.3f * f.scale).coerceIn(0.08f, 0.45f), n = out.size)
                    foot = 1 - foot
                }
                lastGait = gait
                wasWalking = walking
            }
        }
        /**
         * Tracks are appended one after another. The stable sort merges them by time and keeps
         * track order for equal times.
         */
        out.sortBy { it.timeMs }
        return out
    }
}
