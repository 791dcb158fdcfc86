/*
 * Holds two fixed lists of definitions, one for backgrounds and one for characters, exposed as
 * read-only vals of a singleton object, with every entry flagged builtIn = true.
 */
package com.cyvito.theater.assets

import com.cyvito.core.model.BackgroundDef
import com.cyvito.core.model.CharacterDef

/** Wbudowane assety, które powstają z danych (bez plików na dysku). */
object BuiltIns {

    /**
     * Seven backgrounds, each given only an id with the bg_ prefix and a display name.
     */
    val backgrounds: List<BackgroundDef> = listOf(
        BackgroundDef("bg_forest", "Las", builtIn = true),
        BackgroundDef("bg_house", "Dom", builtIn = true),
        BackgroundDef("bg_beach", "Plaża", builtIn = true),
        BackgroundDef("bg_night", "Noc", builtIn = true),
        BackgroundDef("bg_meadow", "Łąka", builtIn = true),
        BackgroundDef("bg_city", "Miasto", builtIn = true),
        BackgroundDef("bg_space", "Kosmos", builtIn = true)
    )

    /**
     * Seven stickman characters that differ by ARGB hex colour; only stick_small passes a height
     * (170f), and the rest keep the CharacterDef default.
     */
    val characters: List<CharacterDef> = listOf(
        CharacterDef("stick_red", "Czerwony", "stickman", "#FFE53935", builtIn = true),
        CharacterDef("stick_blue", "Niebieski", "stickman", "#FF1E88E5", builtIn = true),
        CharacterDef("stick_green", "Zielony", "stickman", "#FF43A047", builtIn = true),
        CharacterDef("stick_orange", "Pomarańczowy", "stickman", "#FFFB8C00", builtIn = true),
        CharacterDef("stick_purple", "Fioletowy", "stickman", "#FF8E24AA", builtIn = true),
        CharacterDef("stick_black", "Czarny", "stickman", "#FF263238", builtIn = true),
        CharacterDef("stick_small", "Maluch", "stickman", "#FFEC407A", height = 170f, builtIn = true)
    )
}
