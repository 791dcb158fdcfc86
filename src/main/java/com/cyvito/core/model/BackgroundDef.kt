package com.cyvito.core.model

import kotlinx.serialization.Serializable

/**
 * Definition of one animation backdrop, either procedural or image-based.
 */
@Serializable
data class BackgroundDef(
    val id: String,
    val name: String,
    /** "procedural" or "image" — see the companion constants. */
    val kind: String = KIND_PROCEDURAL,
    /** For [KIND_IMAGE]: the image file name; null otherwise. */
    val image: String? = null,
    val horizon: Float? = null,
    val depth: Float? = null,
    val builtIn: Boolean = false,
) {
    companion object {
        /**
         * These strings are written as the serialized value of kind, so changing one stops saved
         * definitions from matching.
         */
        const val KIND_PROCEDURAL = "procedural"
        const val KIND_IMAGE = "image"

        const val DEFAULT_HORIZON = 0.25f
    }
}
