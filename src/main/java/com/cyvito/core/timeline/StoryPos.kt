package com.cyvito.core.timeline

import com.cyvito.core.model.Scene

/** Where a project-global ms falls in the scenes end to end. */
data class StoryPos(val sceneIndex: Int, val scene: Scene, val localMs: Long, val sceneStartMs: Long)
