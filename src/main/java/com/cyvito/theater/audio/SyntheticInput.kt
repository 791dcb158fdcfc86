package com.cyvito.theater.audio

import com.cyvito.core.demo.SyntheticVoice

/**
 * Źródło TESTOWE: odtwarza zsyntetyzowaną wypowiedź ([SyntheticVoice]) w czasie rzeczywistym,
 * więc wskaźnik nagrywania, samoodsłuch i zapis działają dokładnie jak na mikrofonie.
 */
class SyntheticInput(private val script: ShortArray) : PcmInput {
    /**
     * Samples already handed out; it keeps growing past the end of the script.
     */
    private var pos = 0
    private var startNanos = 0L

    companion object {
        /** Skrypt dema: cisza, narator, cisza, postać, cisza. */
        fun demoScript(): ShortArray {
            val rate = SAMPLE_RATE
            val parts = listOf(
                SyntheticVoice.silence(rate, 500),
                SyntheticVoice.utterance(rate, 5, 220.0, seed = 1),   // narator
                SyntheticVoice.silence(rate, 700),
                SyntheticVoice.utterance(rate, 6, 140.0, seed = 2),   // postać
                SyntheticVoice.silence(rate, 30_000),                 // długa cisza na koniec
            )
            // Concatenates in order: 500 ms, narrator, 700 ms, character, 30 s of silence.
            return parts.fold(shortArrayOf()) { acc, a -> acc + a }
        }
    }

    override fun start(): Boolean { pos = 0; startNanos = System.nanoTime(); return true }

    /** Wiernie odtwarza tempo czasu rzeczywistego: jeśli potrzebne więcej próbek, niż już
     *  „nagrano", czeka — jak sprzętowy mikrofon. */
    @Throws(InterruptedException::class)
    override fun read(buf: ShortArray, n: Int): Int {
        // Samples a real microphone would have delivered by now, e.g. 0.5 s gives 22050.
        val have = ((System.nanoTime() - startNanos) * SAMPLE_RATE / 1_000_000_000L).toInt()
        if (have < pos + n) {
            // Sleep at least 1 ms; e.g. 441 missing samples means 10 ms.
            val waitMs = ((pos + n - have) * 1000L / SAMPLE_RATE).coerceAtLeast(1)
            Thread.sleep(waitMs)
        }
        // Past the end of the script it returns silence, so the source never runs out.
        for (i in 0 until n) buf[i] = if (pos + i < script.size) script[pos + i] else 0
        pos += n
        // Always exactly n, never 0 or negative; the recording ends only through stop().
        return n
    }

    /**
     * The first sample is timed at the start() call.
     */
    override fun frame0Nanos(): Long = startNanos
    override fun stop() {}
}
