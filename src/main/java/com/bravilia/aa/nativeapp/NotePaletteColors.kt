package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

// Colours of the notes' thread and forward dialog, beside TaskPalette's own (iOS system greys).

/** Tertiary labels and glyphs: translucent grey. */
internal val TaskPalette.notesTertiary: Color
    get() = Color(if (dark) 0x4DEBEBF5 else 0x4D3C3C43)

/** Outlines of unticked marks in the thread and the forward list. */
internal val TaskPalette.threadBorder: Color
    get() = if (dark) Color(0xff3a3a3c) else Color(0xffc7c7cc)

/** Small raised surfaces on cards (the forward dialog's "all" chip). */
internal val TaskPalette.threadSurface: Color
    get() = if (dark) Color(0xff2c2c2e) else Color(0xfff2f2f7)
