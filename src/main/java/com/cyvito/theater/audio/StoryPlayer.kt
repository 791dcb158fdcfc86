package com.cyvito.theater.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.util.Log
import com.cyvito.core.audio.StoryAudio

/**
 * Odtwarza ścieżkę [StoryAudio] od podanego czasu globalnego sceny. Wątek-producent liczy
 * mix i wpycha go do AudioTrack (MODE_STREAM, mono). Pozycja: start(audio, czas) → positionMs().
 */
class StoryPlayer {
    private var track: AudioTrack? = null
    private var thread: Thread? = null
    // Natywny timestamp strumienia — do korekty pozycji z zegara dźwięku.
    private val ts = AudioTimestamp()
    private var startNanos = 0L
    private var fromMs = 0L
    // MONOTONICZNOŚĆ: positionMs() nigdy nie cofa się (nawet gdy timestamp "wahnie" o parę ms).
    private var lastPos = 0L

    /**
     * Volatile because the player thread and positionMs() read it while stop() clears it.
     */
    @Volatile private var running = false
    /** Wzmocnienie próbek — zmienne w trakcie odtwarzania. */
    @Volatile var volume: Float = 1f

    fun start(audio: StoryAudio?, fromGlobalMs: Long) {
        stop()   // czysto zacznij od nowa (pause+flush, potem stop)
        fromMs = fromGlobalMs
        startNanos = System.nanoTime()
        // Position is never reported before the seek point.
        lastPos = fromGlobalMs
        // Even without a track, positionMs() keeps advancing from the clock estimate.
        if (audio == null) return           // cicha scena — brak ścieżki (wątek nie startuje)

        val bufSamples = 1024                               // ~23 ms @ 44.1 kHz
        val minBytes = AudioTrack.getMinBufferSize(SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val tr = try { AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(maxOf(minBytes * 2, 8192))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build() } catch (e: Exception) { Log.e("StoryPlayer", "AudioTrack", e); return }
        track = tr
        running = true

        thread = Thread({
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)
            val f = FloatArray(bufSamples); val s = ShortArray(bufSamples)
            // Seek point in samples, e.g. 2000 ms becomes 88200.
            var pos = fromGlobalMs * SAMPLE_RATE / 1000
            tr.play()                                       // startuje dopiero TERAZ
            while (running) {
                audio.mix(pos, f, bufSamples)
                val g = volume
                for (i in 0 until bufSamples) s[i] = (f[i] * g * 32767f).toInt().toShort()
                // Blocking write, which paces the loop at playback speed; the volume change
                // applies from the next 1024-sample block.
                val wrote = tr.write(s, 0, bufSamples)
                if (wrote < 0) break                        // błąd AudioTrack (np. zwolniony na stop)
                pos += wrote                                // przesuń o tyle, ile REALNIE poszło
            }
        }, "story-player").apply { start() }
    }

    /**
     * Pozycja odtwarzania w ms: szacunek z zegara monotonicznego, zastępowany odczytem
     * z timestampu AudioTrack, gdy ten jest blisko szacunku (< 400 ms). Nigdy się nie cofa.
     */
    fun positionMs(): Long {
        // Wall-clock estimate, measured from the start() call.
        val estMs = fromMs + (System.nanoTime() - startNanos) / 1_000_000
        val tr = track
        // getTimestamp can fail shortly after play(); the estimate is used then.
        if (tr != null && running && tr.getTimestamp(ts)) {
            // framePosition counts from play(), so fromMs is added, plus the time elapsed since
            // the timestamp was taken.
            val natMs = fromMs + ts.framePosition * 1000 / SAMPLE_RATE +
                (System.nanoTime() - ts.nanoTime) / 1_000_000
            // antyskok: natywny odczyt zostaje TYLKO gdy blisko szacunku (< 400 ms)
            val pos = if (Math.abs(natMs - estMs) < 400) natMs else estMs
            return if (pos > lastPos) { lastPos = pos; pos } else lastPos
        }
        return if (estMs > lastPos) { lastPos = estMs; estMs } else lastPos
    }

    fun stop() {
        running = false
        // najpierw natychmiastowa cisza (pause+flush zrzuca zaległy strumień), potem dobij wątek.
        track?.let { runCatching { it.pause(); it.flush() } }
        thread?.join(1000)
        thread = null
        // Released only after the thread has stopped writing or the 1 s join has run out.
        track?.let { runCatching { it.stop() }; it.release() }
        track = null
    }

}
