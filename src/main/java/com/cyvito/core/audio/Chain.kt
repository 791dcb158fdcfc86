package com.cyvito.core.audio

/** Runs [stages] in order. stage1 → stage2 → stage3. */
class Chain(private vararg val stages: VoiceProcessor) : VoiceProcessor {
    override fun process(buf: FloatArray, off: Int, len: Int) {
        // Each stage reads the previous stage's output, so reordering nonlinear stages such as
        // Drive or Limiter changes the result.
        for (stage in stages) stage.process(buf, off, len)
    }

    override fun reset() {
        for (stage in stages) stage.reset()
    }
}
