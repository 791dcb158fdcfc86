/*
 * Streams 16-bit mono PCM samples into a WAV file. The constructor writes a 44-byte header with
 * zero sizes, write turns each sample into two little-endian bytes through a reused chunk buffer
 * and counts the bytes, and close flushes and closes the stream, then reopens the file to
 * overwrite the header with the final sizes. Until close runs, the header on disk reports zero
 * data.
 */
package com.cyvito.core.audio

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Zapis 16-bit mono PCM do WAV (z poprawnymi nagłówkami na końcu). */
class WavWriter(private val file: File, private val sampleRate: Int) : AutoCloseable {
    private val out = BufferedOutputStream(FileOutputStream(file), 64 * 1024)
    private var dataBytes = 0L
    /**
     * Holds 8192 bytes, so each chunk carries at most 4096 samples.
     */
    private val tmp = ByteArray(8192)

    init {
        // Placeholder header, so that sample data starts at byte 44; close rewrites it in place.
        out.write(header(0))
    }

    fun write(samples: ShortArray, off: Int, len: Int) {
        var i = off
        val end = off + len
        while (i < end) {
            // Splits the input into chunks, e.g. len 10000 becomes 4096, 4096 and 1808 samples.
            val n = minOf(end - i, tmp.size / 2)
            for (k in 0 until n) {
                val s = samples[i + k].toInt()
                // The low byte goes first, as WAV is little-endian; a sample of -2 (0xFFFE) is
                // written as FE, FF.
                tmp[k * 2] = (s and 0xFF).toByte()
                tmp[k * 2 + 1] = ((s shr 8) and 0xFF).toByte()
            }
            out.write(tmp, 0, n * 2)
            i += n
        }
        dataBytes += len.toLong() * 2
    }

    fun flush() = out.flush()

    override fun close() {
        out.flush()
        out.close()
        // This runs after out.close, so all buffered data is already in the file; only the first
        // 44 bytes are overwritten.
        RandomAccessFile(file, "rw").use { raf ->
            raf.seek(0)
            raf.write(header(dataBytes))
        }
    }

    private fun header(dataLen: Long): ByteArray {
        val buf = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray())
        // The RIFF size counts the 36 header bytes after this field plus the data, e.g. 1000
        // samples give 2000 + 36 = 2036.
        buf.putInt((36 + dataLen).toInt())
        buf.put("WAVE".toByteArray())
        buf.put("fmt ".toByteArray())
        buf.putInt(16)
        buf.putShort(1) // PCM
        buf.putShort(1) // mono
        buf.putInt(sampleRate)
        // Byte rate is sampleRate times 2 bytes per mono 16-bit frame, e.g. 44100 gives 88200.
        buf.putInt(sampleRate * 2)
        buf.putShort(2) // block align
        buf.putShort(16) // bits
        buf.put("data".toByteArray())
        buf.putInt(dataLen.toInt())
        return buf.array()
    }

    val samplesWritten: Long get() = dataBytes / 2
}
