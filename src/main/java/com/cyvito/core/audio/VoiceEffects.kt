/*
 * Lists the voice effects and builds each one's processing chain by id. Every chain ends in a
 * Limiter. An unknown id gets a chain holding only the Limiter.
 */
package com.cyvito.core.audio

object VoiceEffects {
    val INFO = listOf(
        VoiceEffectInfo("normal", "Normalny", "🙂"),
        VoiceEffectInfo("high", "Piskliwy", "🐭"),
        VoiceEffectInfo("low", "Gruby", "🐻"),
        VoiceEffectInfo("robot", "Robot", "🤖"),
        VoiceEffectInfo("monster", "Potwór", "👹"),
        VoiceEffectInfo("alien", "Kosmita", "👽"),
        VoiceEffectInfo("echo", "Echo", "🏔"),
    )

    /**
     * An unknown id resolves to the first entry, "normal".
     */
    fun info(id: String) = INFO.firstOrNull { it.id == id } ?: INFO[0]

    /**
     * A new chain is built on every call, so processor state such as delay lines is never shared
     * between callers.
     */
    fun create(id: String, sampleRate: Int): VoiceProcessor = when (id) {
        "high" -> Chain(PitchShifter(sampleRate, 1.55f), Limiter())
        "low" -> Chain(PitchShifter(sampleRate, 0.72f), Gain(1.2f), Limiter())
        "monster" -> Chain(PitchShifter(sampleRate, 0.62f), Drive(2.2f),
            LowPass(sampleRate, 2200f), Gain(1.1f), Limiter())
        "robot" -> Chain(RingMod(sampleRate, 60f, 1f),
            Comb(sampleRate, 7f, 0.55f, 0.6f), Gain(1.3f), Limiter())
        "alien" -> Chain(
            PitchShifter(sampleRate, 1.3f, vibratoHz = 5.5f, vibratoDepth = 0.10f),
            RingMod(sampleRate, 320f, 0.35f), Limiter())
        "echo" -> Chain(Echo(sampleRate, 280f, 0.45f, 0.5f), Limiter())
        else -> Chain(Limiter())
    }
}
