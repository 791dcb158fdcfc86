package com.cyvito.core.audio

/** Efekt głosu przetwarzający bufor w miejscu. */
interface VoiceProcessor { fun process(buf: FloatArray, off: Int, len: Int); fun reset() }
