package com.cyvito.theater.audio

/**
 * Abstrakcja źródła PCM 44.1 kHz mono ShortArray — żeby cała ścieżka nagrywania
 * (samoodsłuch→WavWriter→obwiednia) dała się przetestować na emulatorze bez mikrofonu:
 * produkcja używa [MicInput] (prawdziwy mikrofon), testy instrumentacyjne
 * [SyntheticInput] (zsyntetyzowana wypowiedź).
 */
interface PcmInput {
    /**
     * False means the source could not be opened; the recorder then calls no other method.
     */
    fun start(): Boolean
    /** Czyta do [n] próbek, zwraca ile; ujemne = błąd; blokuje do czasu próbek. */
    @Throws(InterruptedException::class)
    fun read(buf: ShortArray, n: Int): Int
    /** Monotoniczny czas (nanosekundy) NAJSTARSZEJ próbki wg zegara źródła. */
    fun frame0Nanos(): Long?
    fun stop()
}
