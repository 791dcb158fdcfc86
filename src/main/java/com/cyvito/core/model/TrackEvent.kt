/*
 * Serializable timed event record; value defaults to empty when omitted.
 */
package com.cyvito.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TrackEvent(
    val t: Long,
    val type: String,
    val value: String = ""
)
