package com.bravilia.aa.nativeapp

/** Glyphs of the report icon font (reportIcons) used by the no-sales row's swipe actions. */
internal object FaGlyph {
    const val PEN = '\uF37E'
    const val TRASH = '\uF4C4'
}
