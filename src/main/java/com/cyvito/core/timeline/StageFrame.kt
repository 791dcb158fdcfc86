package com.cyvito.core.timeline

/** The entire visible frame, fully resolved for t. */
data class StageFrame(
    val sceneId: String,
    val backgroundId: String,
    val backgroundFit: String,
    val timeMs: Long,
    val characters: List<CharFrame>, // back-to-front draw order
)
