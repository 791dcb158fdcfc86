package com.cyvito.core.model

import kotlinx.serialization.Serializable

/**
 * A character definition, scaled by `height` (world-px) and colored by `color` (tint).
 *
 * `kind` selects how the character is drawn:
 *  - [KIND_STICKMAN] (default): a stick figure.
 *  - [KIND_IMAGE]: a static full-body image `image`.
 *  - [KIND_RIG]: assembled from several image `parts`.
 */
@Serializable
data class CharacterDef(
    val id: String,
    val name: String,
    /** stickman | image | rig */
    val kind: String = KIND_STICKMAN,
    /** Tint color as #AARRGGBB. */
    val color: String = "#FF3366CC",
    /** [image] kind: body image. */
    val image: String? = null,
    /** Where the mouth sits on the drawn body. null = no mouth spot known. */
    val mouth: MouthSpot? = null,
    /** Full-body height in world pixels. */
    val height: Float = 260f,
    // --- rig (cutout puppet) ---
    val parts: List<RigPart> = emptyList(),
    /** Reference body scale: the total height in pixels the rig [parts] were authored in. */
    val rigPixelHeight: Float = 500f,
    /** Hip joint's height in the same pixel space as [rigPixelHeight]. */
    val rigHipHeight: Float = 220f,
    // --- lip-sync / blink layer ---
    /** Mouth cutout images used for lip-sync frames. */
    val mouthImages: List<String> = emptyList(),
    /** Per-emotion face images, keyed by emotion name. How they are drawn depends on
     *  [expressionMode] (see EXPR_OVERLAY / EXPR_REPLACE). */
    val expressionImages: Map<String, String> = emptyMap(),
    /** Eye positions within the face. */
    val eyes: List<MouthSpot> = emptyList(),
    /** "#AARRGGBB" — skin tone of the character. */
    val skinColor: String? = null,
    /** Blink overlay image. null = no overlay. */
    val blinkImage: String? = null,
    /** Talk frames for the rig body. Empty = no talk frames. */
    val talkImages: List<String> = emptyList(),
    /** How an expression image combines with the eyes/mouth:
     *  "overlay" (default) or "replace". */
    val expressionMode: String = EXPR_OVERLAY,
    // --- rig (view puppet) ---
    /** Views keyed by view name. */
    val views: Map<String, CharacterView> = emptyMap(),
    val legs: List<LegPart> = emptyList(),
    /** Leg animation style: lift (default) or swing. */
    val legStyle: String = LEGS_LIFT,
    // --- rig (arms and held items) ---
    val arms: List<ArmRig> = emptyList(),
    /** Hand images keyed by name. */
    val hands: Map<String, HandImage> = emptyMap(),
    /** Ordered walk-cycle frame ids. Empty = no walk frames. */
    val walkFrames: List<String> = emptyList(),
    val builtIn: Boolean = false,
) {
    /**
     * These tags are the literal strings written to and read from serialized data, so changing a
     * value stops older saved definitions from matching. The fields that hold them are plain
     * Strings, so this class accepts any other value without error.
     */
    companion object {
        /**
         * Default kind, so a definition decoded without a kind field becomes a stick figure.
         */
        const val KIND_STICKMAN = "stickman"
        const val KIND_IMAGE = "image"
        /**
         * A rig is drawn from parts, and rigPixelHeight and rigHipHeight are in the same pixel
         * space as those parts.
         */
        const val KIND_RIG = "rig"

        /** Default [expressionMode]: the expression image is drawn as an overlay. */
        const val EXPR_OVERLAY = "overlay"
        /** The expression image replaces the face. */
        const val EXPR_REPLACE = "replace"

        /**
         * Only legStyle uses these. LEGS_LIFT is its default when the field is absent.
         */
        const val LEGS_SWING = "swing"
        const val LEGS_LIFT = "lift"
    }
}
