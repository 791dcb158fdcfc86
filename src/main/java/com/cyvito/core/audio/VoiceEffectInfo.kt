/*
 * Pairs an effect id with its display label and emoji.
 */
package com.cyvito.core.audio

data class VoiceEffectInfo(val id: String, val label: String, val emoji: String)
