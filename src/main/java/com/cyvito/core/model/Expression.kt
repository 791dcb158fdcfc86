/*
 * Fixed string codes for a character's facial expressions.
 */
package com.cyvito.core.model

object Expression {
    const val HAPPY = "HAPPY"
    const val NEUTRAL = "NEUTRAL"
    const val SAD = "SAD"
    const val ANGRY = "ANGRY"
    const val SURPRISED = "SURPRISED"
    const val LAUGH = "LAUGH"
    /**
     * Holds each of the six codes once, in declaration order.
     */
    val ALL = listOf(HAPPY, NEUTRAL, SAD, ANGRY, SURPRISED, LAUGH)
}
