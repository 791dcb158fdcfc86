@file:JvmName("ProjectKt")

package com.cyvito.core.model

/** Stała szerokość i wysokość sceny. */
const val STAGE_W = 1280f
/**
 * Paired with 1280 width, this gives a 16:9 stage.
 */
const val STAGE_H = 720f

/**
 * Bieżąca wersja formatu projektu.
 */
const val CURRENT_FORMAT_VERSION = 1
