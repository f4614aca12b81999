/*
 * Holds one instruction lesson's title, glyph, start and end values, an optional completion
 * subtitle and its blocks.
 */
package com.bravilia.aa.nativeapp

data class InstructionLesson(
    val title: String,
    val glyph: Char,
    val start: Int,
    val end: Int,
    val completionSubtitle: String? = null,
    val blocks: List<InstructionBlock>,
)
