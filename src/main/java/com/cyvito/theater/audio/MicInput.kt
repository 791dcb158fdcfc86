/*
 * Wraps an Android AudioRecord on the microphone as a PcmInput of mono 16-bit samples at
 * SAMPLE_RATE. start must succeed before read returns samples. Until then, and after stop, read
 * yields -1 and frame0Nanos yields null. frame0Nanos works out the monotonic time of frame zero
 * from the recorder's latest timestamp.
 */
package com.cyvito.theater.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.MediaRecorder
import android.util.Log

/** Prawdziwy mikrofon (źródło MIC, mono 16-bit). */
class MicInput : PcmInput {
    private var rec: AudioRecord? = null
    private val ts = AudioTimestamp()

    @SuppressLint("MissingPermission")
    override fun start(): Boolean {
        val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // A non-positive minimum means the platform rejects this rate or format.
        if (minBuf <= 0) return false
        val r = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf * 2, 8192))
        } catch (e: Exception) { Log.e("MicInput", "AudioRecord", e); return false }
        // Release frees the native recorder even when initialization failed.
        if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); return false }
        r.startRecording()
        rec = r
        return true
    }

    override fun read(buf: ShortArray, n: Int): Int = rec?.read(buf, 0, n) ?: -1

    override fun frame0Nanos(): Long? {
        val r = rec ?: return null
        return if (r.getTimestamp(ts, AudioTimestamp.TIMEBASE_MONOTONIC) == AudioRecord.SUCCESS)
            // Example: frame 44100 stamped at T puts frame zero at T minus one second.
            ts.nanoTime - ts.framePosition * 1_000_000_000L / SAMPLE_RATE else null
    }

    override fun stop() {
        // runCatching lets release run even if stop throws.
        rec?.let { runCatching { it.stop() }; it.release() }
        rec = null
    }
}
