package com.cyvito.core.model

import kotlinx.serialization.Serializable

/** One directional view of a character: its image plus animation rigging for that angle. */
@Serializable
data class CharacterView(
    val image: String,
    /** Fraction of the view's box that the drawn subject fills. */
    val heightRatio: Float = 1f,
    val mouth: MouthSpot? = null,
    // One socket per eye.
    val eyes: List<MouthSpot> = emptyList(),
    val legs: List<LegPart> = emptyList(),
    val legStyle: String = "lift",
    // The direction the drawing of this view faces.
    val facing: Int = 0,
    // Shoulder sockets.
    val arms: List<ArmRig> = emptyList(),
    val hands: Map<String, HandImage> = emptyMap(),
    // Frames cycled over while the character walks in this view.
    val walkFrames: List<String> = emptyList(),
)
