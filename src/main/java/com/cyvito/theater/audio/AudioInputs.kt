package com.cyvito.theater.audio

/** Źródło audio nagrywania. Produkcja = MicInput; test = SyntheticInput. */
object AudioInputs {
    /**
     * Called once per start(); replacing it affects only the next recording, not a running one.
     */
    @Volatile var factory: () -> PcmInput = { MicInput() }
}
