package com.cyvito.core.model

/** The kinds of event on one character's timeline. */
object EventType {
    const val EXPRESSION = "expr"
    const val FLIP = "flip"
    const val Z = "z"
    const val VISIBLE = "visible"
    const val VIEW = "view"
    /**
     * The only event type left out of STATE_TYPES below.
     */
    const val ACTION = "action"
    const val WALK = "walk"

    /** Events that set the character's state. */
    val STATE_TYPES = listOf(EXPRESSION, FLIP, Z, VISIBLE, WALK, VIEW)
}
