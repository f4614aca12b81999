/*
 * Defines a closed set of immutable block variants, each a data class holding only its own fields,
 * so a when expression over InstructionBlock can cover every case without an else branch.
 */
package com.bravilia.aa.nativeapp

sealed interface InstructionBlock {
    /**
     * The dp value is stored as given, with no sign or range check here.
     */
    data class Space(val dp: Int) : InstructionBlock
    data class Section(val title: String) : InstructionBlock
    data class Text(val text: String) : InstructionBlock
    data class Highlight(val text: String) : InstructionBlock
    data class Bullet(val text: String) : InstructionBlock
    data class Navigation(val number: String, val title: String, val subtitle: String) : InstructionBlock
    data class Explanation(val glyph: Char, val color: Int, val title: String, val detail: String) : InstructionBlock
    data class Feature(val glyph: Char, val text: String) : InstructionBlock
    data class Tip(val glyph: Char, val text: String) : InstructionBlock
    data class Gesture(val label: String, val color: Int, val detail: String) : InstructionBlock
    data class Option(val glyph: Char, val color: Int, val title: String, val detail: String) : InstructionBlock
    data class Store(val store: InstructionStore, val subtitle: String, val start: Int, val end: Int) : InstructionBlock
    data class OpenStore(val label: String, val store: InstructionStore, val start: Int, val end: Int) : InstructionBlock
    /**
     * This is a data object because it carries no fields, so a single instance exists and its
     * toString prints just the name.
     */
    data object Divider : InstructionBlock
}
