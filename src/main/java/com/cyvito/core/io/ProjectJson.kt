/*
 * Converts projects and single character or background definitions to and from pretty-printed JSON
 * using one shared configuration. A project is first parsed as a tree, and its formatVersion is
 * read and checked. The tree is then migrated and only after that decoded into Project. Character
 * and background text is decoded directly, without any version check.
 */
package com.cyvito.core.io

import com.cyvito.core.model.BackgroundDef
import com.cyvito.core.model.CharacterDef
import com.cyvito.core.model.Project
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ProjectJson {
    val json: Json = Json {
        // Lenient settings: extra keys are skipped, null properties are left out when writing, and
        // coerced input falls back to property defaults instead of failing.
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
        coerceInputValues = true
        prettyPrint = true
        prettyPrintIndent = " "
    }

    fun encode(p: Project): String = json.encodeToString(Project.serializer(), p)

    fun decode(text: String): Project {
        val tree = json.parseToJsonElement(text).jsonObject
        // A missing or non-integer formatVersion counts as 1.
        val version = tree["formatVersion"]?.jsonPrimitive?.intOrNull ?: 1
        // For example, 101 passes and 102 throws IllegalArgumentException before any decoding
        // happens.
        require(version <= 101) {
            "Projekt z bardzo nowej wersji aplikacji ($version)"
        }
        val migrated = migrate(tree, version)
        return json.decodeFromJsonElement(Project.serializer(), migrated)
    }

    // Raises format versions below 1 to 1; newer trees pass through unchanged.
    private fun migrate(tree: JsonObject, from: Int): JsonObject {
        // For example, formatVersion 0 or -3 is rewritten to 1 in the copied tree.
        if (from < 1) {
            return JsonObject(tree + ("formatVersion" to JsonPrimitive(1)))
        }
        return tree
    }

    fun encodeCharacter(d: CharacterDef): String = json.encodeToString(CharacterDef.serializer(), d)
    fun decodeCharacter(text: String): CharacterDef = json.decodeFromString(CharacterDef.serializer(), text)

    fun encodeBackground(d: BackgroundDef): String = json.encodeToString(BackgroundDef.serializer(), d)
    fun decodeBackground(text: String): BackgroundDef = json.decodeFromString(BackgroundDef.serializer(), text)
}
