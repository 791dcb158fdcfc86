/*
 * Writes 16-bit PCM through WavWriter and reads WAV files by walking RIFF chunks. The fmt chunk
 * gives channels, rate and bit depth, and the data chunk marks the samples. Channels are averaged
 * into mono. The walk stops at data, so a fmt chunk placed after it is never read. In that case
 * the defaults apply: one channel, 44100 Hz, 16 bits.
 */
package com.cyvito.core.audio

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Czytanie/zapis WAV (PCM 16-bit). */
object Wav {
    /** Zapis ShortArray jako plik WAV. */
    fun write(file: File, sampleRate: Int, samples: ShortArray) {
        WavWriter(file, sampleRate).use { it.write(samples, 0, samples.size) }
    }

    class Data(val sampleRate: Int, val samples: ShortArray)

    /** Odczyt WAV → mono 16-bit (szuka chunka "data", akceptuje dowolną liczbę kanałów). */
    fun read(file: File): Data {
        val bytes = file.readBytes()
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        require(bytes.size >= 12 && String(bytes, 0, 4) == "RIFF" &&
            String(bytes, 8, 4) == "WAVE") { "Nie jest plikiem WAV: $file" }
        var channels = 1
        var sampleRate = 44100
        var bits = 16
        var dataStart = -1
        var dataLen = 0
        var p = 12
        while (p + 8 <= bytes.size) {
            val id = String(bytes, p, 4)
            val size = b.getInt(p + 4)
            if (id == "fmt ") {
                require(size >= 16 && p + 24 <= bytes.size) { "Uszkodzony naglowek WAV: $file" }
                channels = b.getShort(p + 10).toInt()
                sampleRate = b.getInt(p + 12)
                bits = b.getShort(p + 22).toInt()
            } else if (id == "data") {
                dataStart = p + 8
                // A zero or overlong declared size is replaced by the bytes actually left after
                // the chunk header.
                dataLen = if (size > 0 && size <= bytes.size - p - 8) size else bytes.size - p - 8
                break
            }
            // Chunks are word-aligned, so an odd size skips one pad byte; a negative or overlong
            // size ends the walk.
            if (size < 0 || size > bytes.size - p - 8) break
            p += 8 + size + (size and 1)
        }
        require(dataStart >= 0) { "Brak danych audio: $file" }
        require(bits == 16) { "Obslugiwany tylko PCM 16 bit" }
        require(channels > 0) { "Nieprawidlowa liczba kanalow: $channels" }
        /**
         * E.g. 4000 stereo bytes give 1000 frames. Each output sample is the integer mean of that
         * frame's channels.
         */
        val n = dataLen / (2 * channels)
        val out = ShortArray(n)
        for (i in 0 until n) {
            var s = 0
            for (ch in 0 until channels) s += b.getShort(dataStart + (i * channels + ch) * 2)
            out[i] = (s / channels).toShort()
        }
        return Data(sampleRate, out)
    }
}
