package com.cyvito.theater

import android.app.Application
import com.cyvito.core.audio.Ambience
import com.cyvito.theater.assets.AssetLibrary
import com.cyvito.theater.storage.ProjectRepository
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Globalna instancja aplikacji — prosty kontener zależności (bez frameworków DI). */
class App : Application() {
    lateinit var projects: ProjectRepository
        private set
    lateinit var assets: AssetLibrary
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        assets = AssetLibrary(this)
        projects = ProjectRepository(this, assets)
        // Własne dźwięki (audio/muzyka.wav i audio/krok-1..3.wav z assets/) wczytujemy w tle.
        Thread { loadSounds() }.start()
    }

    /** Czyta 16-bitowe WAV z assets/audio/ i przekazuje próbki do Ambience.
     *  Gdy nie ma żadnego pliku, nic nie przekazuje. */
    private fun loadSounds() {
        val music = loadWav(this, "muzyka.wav")
        val steps = (1..3).mapNotNull { loadWav(this, "krok-$it.wav") }
        // The music's rate wins over the steps' rate. If neither file loads, Ambience is never
        // called.
        val sampleRate = music?.first ?: steps.firstOrNull()?.first ?: return
        Ambience.setCustomSounds(sampleRate, music?.second, steps.map { it.second }.takeIf { it.isNotEmpty() })
    }

    companion object {
        lateinit var instance: App
            private set

        /** Parser RIFF/WAV → (sample_rate, PCM float). null gdy brak pliku/błąd. */
        private fun loadWav(app: App, name: String): Pair<Int, FloatArray>? = runCatching {
            val bytes = app.resources.assets.open("audio/$name").use { it.readBytes() }
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // The sample rate is read at a fixed offset, which assumes the "fmt " chunk sits right
            // after the 12-byte RIFF header. The chunk scan below never reads it again.
            val sampleRate = buf.getInt(24) // częstotliwość próbkowania w standardowym nagłówku "fmt "
            // Start at 12 to skip "RIFF", the size field and "WAVE".
            var pos = 12
            while (pos + 8 <= bytes.size) {
                val chunk = String(bytes, pos, 4, Charsets.US_ASCII)
                val size = buf.getInt(pos + 4)
                if (chunk == "data") {
                    // Clamp to the bytes actually present, so a truncated file gives fewer
                    // samples. For example, a declared size of 1000 with 600 bytes left gives 300
                    // samples.
                    val count = minOf(size, bytes.size - pos - 8) / 2 // 16-bit → 2 B/próbkę
                    // Dividing by 32768 maps -32768..32767 to -1.0..~0.99997.
                    val f = FloatArray(count) { buf.getShort(pos + 8 + it * 2) / 32768f }
                    return@runCatching sampleRate to f
                }
                // An odd size adds one pad byte, so a 7-byte chunk advances pos by 16.
                pos += 8 + size + (size and 1) // chunki są słowo-wyrównane
            }
            null
        }.getOrNull()
    }
}
