/*
 * Serializable cast entry whose id and extra stay fixed after construction.
 */
package com.cyvito.core.model

import kotlinx.serialization.Serializable

/**
 * When voice or extra is missing, "normal" or an empty map is used.
 */
@Serializable
data class CastMember(
    val id: String,
    var defId: String,
    var name: String,
    var voice: String = "normal",
    val extra: Map<String, String> = emptyMap(),
)
