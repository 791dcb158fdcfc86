package com.cyvito.theater.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import com.cyvito.core.audio.Envelope
import com.cyvito.core.audio.VoiceEffects
import com.cyvito.core.audio.VoiceProcessor
import com.cyvito.core.audio.WavWriter
import java.io.File
import kotlin.math.sqrt

/**
 * Nagrywanie głosu narratora Z SAMOODSŁUCHEM i wybranym efektem głosu.
 * Wątek-producent czyta PCM ze źródła (mikrofon/syntetyk), zapisuje do WAV (CZYSTY głos),
 * wylicza poziom (metr) oraz — gdy monitor ON — robi DSP efektu na chunkach i gra na
 * słuchawki przez niskopoziomowy AudioTrack (MODE_STREAM, PERFORMANCE_MODE_LOW_LATENCY).
 * Ścieżka monitora powstaje dopiero po włączeniu. Efekt/monitor są ZMIENNE w biegu.
 */
class LiveVoiceRecorder(private val context: Context) {
    /**
     * lengthSamples equals samples.size; firstSampleNanos comes from the source clock when
     * available, otherwise from the System.nanoTime estimate.
     */
    class Result(
        val lengthSamples: Long,
        val firstSampleNanos: Long,
        /** Zebrane próbki nagrania (mono). */
        val samples: ShortArray,
        /** Obwiednia głośności nagrania. */
        val envelope: Envelope,
    )

    /** Poziom z bieżącego chunka — wg Envelope.levelFromRms. */
    @Volatile var level: Float = 0f
        private set

    /** Monitor ON = efekt wraca na słuchawki w czasie nagrywania. */
    @Volatile var monitor: Boolean = false

    /** id efektu z VoiceEffects. */
    @Volatile var effectId: String = "normal"

    /**
     * Volatile because stop() clears it on the caller's thread while the loop reads it on
     * voice-rec.
     */
    @Volatile private var running = false
    private var thread: Thread? = null
    private var result: Result? = null
    private var error: Exception? = null

    /** Czy podłączone są słuchawki (przewodowe/USB/bluetooth) — inaczej monitor podbiłby mowę w mikrofon (sprzężenie). */
    fun headphonesConnected(): Boolean {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Only these four output types count; any other output, e.g. the built-in speaker, gives
        // false.
        return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            (it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
             it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
             it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
             it.type == AudioDeviceInfo.TYPE_USB_HEADSET)
        }
    }

    /**
     * Returns false without starting a thread if the input cannot start. Expects no recording in
     * progress: thread and result are replaced, not joined.
     */
    fun start(wavOut: File): Boolean {
        val input = AudioInputs.factory()
        if (!input.start()) return false
        running = true
        result = null
        error = null
        thread = Thread({ loop(input, wavOut) }, "voice-rec").apply { start() }
        return true
    }

    @Suppress("IMPLICIT_CAST_TO_ANY")
    private fun loop(input: PcmInput, wavOut: File) {
        var monitorTrack: AudioTrack? = null
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            val chunk = ShortArray(441)   // 10 ms @ 44.1 kHz
            val fFloat = FloatArray(chunk.size)
            val all = ShortBuilder()
            var first = 0L
            var frame0: Long? = null
            var monitorPrepared = ""    // kiedy effectId sie zmieni: przebuduj DSP
            var fx: VoiceProcessor? = null
            WavWriter(wavOut, SAMPLE_RATE).use { w ->
                while (running) {
                    val n = input.read(chunk, chunk.size)
                    // Zero means no data yet, so try again; a negative count ends the recording
                    // but keeps what was captured.
                    if (n == 0) continue
                    if (n < 0) break

                    // Fallback start time: the arrival of the first chunk minus its duration, e.g.
                    // 441 samples is 10 ms earlier.
                    if (all.size == 0) first = System.nanoTime() - n * 1_000_000_000L / SAMPLE_RATE
                    // Taken once, from the first chunk for which the source returns a timestamp.
                    frame0 = frame0 ?: input.frame0Nanos()

                    w.write(chunk, 0, n)                          // do pliku CZYSTY głos
                    all.add(chunk, n)
                    // Samples normalised to [-1, 1); n is positive here, so the mean never divides
                    // by zero.
                    var e = 0.0; for (i in 0 until n) { val s = chunk[i] / 32768.0; e += s * s }
                    level = Envelope.levelFromRms(sqrt(e / n))   // poziom z RMS chunka

                    // Turning the monitor off releases the track; turning it on again builds a new
                    // one.
                    if (!monitor) {
                        monitorTrack?.let { it.pause(); it.flush(); it.release() }
                        monitorTrack = null
                        continue   // bez monitora tylko zapis do pliku
                    }
                    if (monitorTrack == null) monitorTrack = createMonitorTrack()
                    // Rebuilt only when effectId differs from the last prepared id, so the
                    // effect's internal state resets on every switch.
                    if (effectId != monitorPrepared) { monitorPrepared = effectId
                        fx = VoiceEffects.create(monitorPrepared, SAMPLE_RATE) }
                    // DSP efektu na chunku — tylko do odsłuchu (plik dostał już czysty głos).
                    for (i in 0 until n) fFloat[i] = chunk[i] / 32768f
                    fx?.process(fFloat, 0, n)
                    for (i in 0 until n) chunk[i] = (fFloat[i] * 32767f).toInt().toShort()
                    // Non-blocking: if the track buffer is full the rest of the chunk is dropped,
                    // so capture and the WAV file never stall on playback.
                    monitorTrack?.write(chunk, 0, n, AudioTrack.WRITE_NON_BLOCKING)
                }
            }
            val samples = all.toArray()
            // Prefer the source clock; fall back to the nanoTime estimate.
            val start = frame0 ?: first
            result = Result(samples.size.toLong(), start, samples,
                Envelope.compute(samples, SAMPLE_RATE))
        } catch (e: Exception) {
            Log.e("LiveVoiceRecorder", "blad nagrywania", e)
            error = e
        } finally {
            input.stop()
            monitorTrack?.let { runCatching { it.stop() }; it.release() }
            level = 0f
        }
    }

    /** Niskopoziomowa ścieżka monitora (mono). START OD RAZU przy utworzeniu. */
    private fun createMonitorTrack(): AudioTrack {
        val minBytes = AudioTrack.getMinBufferSize(SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            // bufor 2x minimum — zapas ponad minimalny rozmiar.
            .setBufferSizeInBytes(minBytes * 2)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .build()
        track.play()
        return track
    }

    /**
     * Waits at most 3 s; returns null if the loop failed, has not finished yet, or start() never
     * succeeded.
     */
    fun stop(): Result? {
        running = false
        thread?.join(3000)
        thread = null
        return result
    }

    /** Prosty rosnący bufor próbek Short (przy przepełnieniu podwaja pojemność). */
    private class ShortBuilder {
        /**
         * Starts with room for 10 s at 44.1 kHz (441 000 samples).
         */
        private var buf = ShortArray(SAMPLE_RATE * 10)
        var size = 0
            private set
        fun add(b: ShortArray, n: Int) {
            // Grows to at least double, so repeated appends cost amortised O(1).
            if (size + n > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, size + n))
            System.arraycopy(b, 0, buf, size, n)
            size += n
        }
        fun toArray(): ShortArray = buf.copyOf(size)
    }
}
