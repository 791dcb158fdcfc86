/*
 * Each effect key is a plain string constant, and ALL gathers them into one list.
 */
package com.cyvito.core.model

/**
 * Identifiers for voice processing effects.
 */
object VoiceEffectId {
    const val NORMAL = "normal"
    const val HIGH = "high"
    const val LOW = "low"
    const val ROBOT = "robot"
    const val MONSTER = "monster"
    const val ALIEN = "alien"
    const val ECHO = "echo"

    /**
     * Holds the seven constants in declaration order.
     */
    val ALL = listOf(NORMAL, HIGH, LOW, ROBOT, MONSTER, ALIEN, ECHO)
}
