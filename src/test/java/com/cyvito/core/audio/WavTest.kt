package com.cyvito.core.audio

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class WavTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun writtenSamplesReadBackWithCorrectHeader() {
        // More than the writer's 4096-sample pass, with both extremes and negative values.
        val pcm = ShortArray(10_000) { (it * 37 - 20_000).toShort() }
        pcm[0] = Short.MIN_VALUE; pcm[1] = Short.MAX_VALUE; pcm[9_999] = -1
        val f = tmp.newFile("a.wav")
        Wav.write(f, 22_050, pcm)

        val back = Wav.read(f)
        assertEquals(22_050, back.sampleRate)
        assertArrayEquals(pcm, back.samples)
        val h = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(44 + 20_000, f.length().toInt())
        assertEquals(36 + 20_000, h.getInt(4))   // RIFF size
        assertEquals(44_100, h.getInt(28))        // byte rate
        assertEquals(20_000, h.getInt(40))        // data size

        // The recorder writes chunks with an offset; the header counts every write.
        val g = tmp.newFile("b.wav")
        val w = WavWriter(g, 44_100)
        w.write(shortArrayOf(9, 9, 1, 2, 3), 2, 3)
        w.write(shortArrayOf(4), 0, 1)
        assertEquals(4L, w.samplesWritten)
        w.close()
        assertArrayEquals(shortArrayOf(1, 2, 3, 4), Wav.read(g).samples)
    }

    private fun chunk(id: String, body: ByteArray, size: Int = body.size): ByteArray {
        val b = ByteBuffer.allocate(8 + body.size + (body.size and 1)).order(ByteOrder.LITTLE_ENDIAN)
        b.put(id.toByteArray()).putInt(size).put(body)
        return b.array()
    }

    private fun fmt(channels: Int, rate: Int, bits: Int, extra: Int = 0): ByteArray =
        ByteBuffer.allocate(16 + extra).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * bits / 8)
            .putShort((channels * bits / 8).toShort()).putShort(bits.toShort()).array()

    private fun pcm(vararg s: Int): ByteArray =
        ByteBuffer.allocate(s.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { s.forEach { putShort(it.toShort()) } }.array()

    private fun wav(vararg chunks: ByteArray): File {
        val body = ByteArrayOutputStream().apply { write("WAVE".toByteArray()); chunks.forEach { write(it) } }.toByteArray()
        val head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(body.size).array()
        return tmp.newFile().apply { writeBytes(head + body) }
    }

    @Test
    fun readsForeignFilesAsMono() {
        // 18-byte fmt, an odd-sized chunk before data (padded to even), stereo averaged without
        // overflow, and a trailing half frame dropped.
        val stereo = wav(chunk("fmt ", fmt(2, 48_000, 16, extra = 2)), chunk("LIST", ByteArray(3)),
            chunk("data", pcm(100, 300, -32768, -32768, 1, -4, 7)))
        val d = Wav.read(stereo)
        assertEquals(48_000, d.sampleRate)
        assertArrayEquals(shortArrayOf(200, -32768, -1), d.samples)

        // A data size of 0 (a stream never finalised) or one past the end reads the rest of the file.
        assertArrayEquals(shortArrayOf(5, 6), Wav.read(wav(chunk("fmt ", fmt(1, 8_000, 16)), chunk("data", pcm(5, 6), 0))).samples)
        assertArrayEquals(shortArrayOf(5, 6), Wav.read(wav(chunk("fmt ", fmt(1, 8_000, 16)), chunk("data", pcm(5, 6), 999))).samples)
        // No fmt before data: 44.1 kHz mono 16-bit.
        val bare = Wav.read(wav(chunk("data", pcm(1, 2))))
        assertEquals(44_100, bare.sampleRate)
        assertArrayEquals(shortArrayOf(1, 2), bare.samples)
    }

    @Test
    fun rejectsWhatItCannotRead() {
        val bad = listOf(
            tmp.newFile().apply { writeText("not a wav file at all") },
            wav(chunk("fmt ", fmt(1, 8_000, 8)), chunk("data", ByteArray(4))),    // 8-bit
            wav(chunk("fmt ", fmt(0, 8_000, 16)), chunk("data", ByteArray(4))),   // no channels
            wav(chunk("fmt ", fmt(1, 8_000, 16))),                                 // no data chunk
        )
        for (f in bad) assertThrows(IllegalArgumentException::class.java) { Wav.read(f) }
    }
}
