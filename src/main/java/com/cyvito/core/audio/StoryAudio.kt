/*
 * Builds a project's mixed soundtrack and renders any span of it on demand. build lays scenes end
 * to end and turns footstep taps and unmuted clips into Placed buffers at sample offsets.
 * renderClip produces each clip's processed PCM at the project rate through a shared, size-limited
 * cache. mix sums the buffers overlapping a window, adds looped music with fades, and clips the
 * result.
 */
package com.cyvito.core.audio

import com.cyvito.core.model.Project

/**
 * Zmiksowana ścieżka audio projektu. Klipy są renderowane z góry do
 * rozmieszczonych próbek, a [mix] liczy dowolny fragment na żądanie.
 *
 * Renderowanie klipu odbywa się raz i jest cache'owane po parametrach klipu.
 */
class StoryAudio(
    val sampleRate: Int,
    private val placed: List<Placed>,
    val totalSamples: Long,
    private val music: FloatArray? = null,
    private val musicGain: Float = 0f,
) {
    class Placed(val startSample: Long, val pcm: FloatArray)

    companion object {
        /**
         * Access-ordered map, so iteration starts at the least recently used entry, which putCache
         * evicts first; it is shared by all instances and used only under synchronized(cache).
         */
        private val cache = LinkedHashMap<String, FloatArray>(64, 0.75f, true)
        /** Limit pamieci cache'u renderingu (~12M probek float ≈ 48 MB). */
        private const val CACHE_MAX_SAMPLES = 12_000_000L
        private var cachedSamples = 0L

        fun clearCache() { synchronized(cache) { cache.clear(); cachedSamples = 0 } }

        private fun putCache(key: String, buf: FloatArray) = synchronized(cache) {
            cache.put(key, buf)?.let { cachedSamples -= it.size }
            cachedSamples += buf.size
            val it = cache.entries.iterator()
            while (cachedSamples > CACHE_MAX_SAMPLES && it.hasNext()) {
                val e = it.next()
                // The buffer just stored is never evicted, so one buffer above the limit stays
                // cached alone. Replacing a key first subtracts the old buffer's size.
                if (e.key == key) continue
                cachedSamples -= e.value.size
                it.remove()
            }
        }

        /**
         * @param extras czy doliczyć automatyczne SFX/muzykę.
         */
        fun build(project: Project, provider: AudioSourceProvider,
                  extras: Boolean = true): StoryAudio {
            val sr = project.settings.sampleRate
            val placed = mutableListOf<Placed>()
            var scenesStart = 0L
            for (scene in project.scenes) {
                // Automatyczne kroki w scenie.
                if (extras && project.settings.footsteps) {
                    val taps = Ambience.taps(sr)
                    Ambience.steps(scene).forEach { step ->
                        val tap = if (taps.size > 2) taps[step.n % taps.size]
                                  else taps[step.foot % taps.size]
                        // Milliseconds to project samples; e.g. a scene start of 2000 ms plus 500
                        // ms at 44100 Hz gives 110250.
                        val startSample = (scenesStart + step.timeMs) * sr / 1000
                        placed.add(Placed(startSample,
                            FloatArray(tap.size) { tap[it] * step.gain }))
                    }
                }
                for (clip in scene.clips) {
                    if (clip.muted) continue
                    val sceneEnd = scene.durationMs
                    // Clips starting at or after the scene end are dropped, and longer ones are
                    // cut at the scene end.
                    if (clip.startMs >= sceneEnd) continue
                    val playableMs = minOf(clip.durationMs, sceneEnd - clip.startMs)
                    val rendered = renderClip(project, clip, provider) ?: continue
                    val frames = minOf(rendered.size.toLong(),
                        playableMs * sr / 1000).toInt()
                    // The rendered array is copied only when it must be trimmed; otherwise the
                    // cached buffer itself is placed.
                    val data = if (frames == rendered.size) rendered else rendered.copyOf(frames)
                    placed.add(Placed((scenesStart + clip.startMs) * sr / 1000, data))
                }
                scenesStart += scene.durationMs
            }
            val music = if (extras && project.settings.music)
                Ambience.musicLoop(sr) else null
            return StoryAudio(sr, placed, project.totalDurationMs() * sr / 1000,
                music, project.settings.musicVolume)
        }

        /**
         * Renderuje klip do PCM float z efektem i fade in/out na końcach —
         * cache'owane po parametrach klipu.
         */
        fun renderClip(project: Project, c: com.cyvito.core.model.AudioClip,
                       provider: AudioSourceProvider): FloatArray? {
            val key = "${c.sourceId}|${c.sourceOffsetMs}|${c.durationMs}|${c.effect}|${c.gain}"
            synchronized(cache) { cache[key] }?.let { return it }
            val pcm = provider.samples(c.sourceId) ?: return null
            val srcSr = project.source(c.sourceId)?.sampleRate ?: project.settings.sampleRate
            // Offsets are converted at the source rate and clamped, so an offset past the end
            // gives an empty clip.
            val from = ((c.sourceOffsetMs * srcSr / 1000).toInt()).coerceIn(0, pcm.size)
            val to = (((c.sourceOffsetMs + c.durationMs) * srcSr / 1000).toInt())
                .coerceIn(from, pcm.size)
            val n = to - from
            val data = FloatArray(n) { pcm[from + it] / 32768f * c.gain }
            // A new processor is built per render, so effect state never carries between clips.
            VoiceEffects.create(c.effect, srcSr).process(data, 0, n)
            // At 44100 Hz the ramp is 220 samples; a clip shorter than 440 samples fades over half
            // its length at each end.
            val fade = minOf(n / 2, srcSr / 200) // ~5 ms anti-klik
            for (i in 0 until fade) {
                val g = i.toFloat() / fade
                data[i] *= g
                data[n - 1 - i] *= g
            }
            // A source at another rate is resampled linearly to the project rate that mix places it in.
            val sr = project.settings.sampleRate
            // E.g. 1000 samples at 22050 Hz become 2000 at 44100 Hz, read at half steps; a
            // position past the last source sample blends toward zero.
            val out = if (srcSr == sr) data else FloatArray((n.toLong() * sr / srcSr).toInt()) {
                val pos = it.toDouble() * srcSr / sr; val i = pos.toInt(); val f = (pos - i).toFloat()
                data[i] * (1 - f) + (if (i + 1 < n) data[i + 1] else 0f) * f
            }
            putCache(key, out)
            return out
        }
    }

    /** Miksuje [len] ramek zaczynajac od projektowej probki [start] do [out]. */
    fun mix(start: Long, out: FloatArray, len: Int) {
        // Each placed buffer is added only where it overlaps the half-open window [start, start +
        // len).
        out.fill(0f, 0, len)
        val end = start + len
        for (p in placed) {
            val pEnd = p.startSample + p.pcm.size
            if (pEnd <= start || p.startSample >= end) continue
            val from = maxOf(p.startSample, start)
            val to = minOf(pEnd, end)
            var oi = (from - start).toInt()
            var si = (from - p.startSample).toInt()
            val n = (to - from).toInt()
            for (k in 0 until n) { out[oi++] += p.pcm[si++] }
        }
        // Muzyka w tle — w pętli po całym projekcie, z fade in/out.
        val m = music
        if (m != null && musicGain > 0f) {
            val ml = m.size
            for (i in 0 until len) {
                val g = start + i
                if (g >= totalSamples) break
                // Music repeats with period music.size, and nothing is added at or past
                // totalSamples.
                out[i] += m[(g % ml).toInt()] * musicGain * fadeAt(g)
            }
        }
        for (i in 0 until len) {
            // Summed buffers can exceed full scale, so they are hard-clipped to [-1, 1].
            if (out[i] > 1f) out[i] = 1f else if (out[i] < -1f) out[i] = -1f
        }
    }

    /**
     * Linear one-second ramps at both ends: half a second in gives 0.5, and past the end the value
     * clamps to 0.
     */
    private fun fadeAt(g: Long): Float {
        val sec = sampleRate
        val toEnd = (totalSamples - g)
        val f = minOf(1f, minOf(g / sec.toFloat(), toEnd / sec.toFloat()))
        return f.coerceAtLeast(0f)
    }

    /** Wersja 16-bit PCM. */
    fun mixToShorts(start: Long, len: Int): ShortArray {
        val f = FloatArray(len)
        mix(start, f, len)
        // Inputs are already clipped, so scaling by 32767 stays within Short range.
        return ShortArray(len) { (f[it] * 32767f).toInt().toShort() }
    }
}
