package com.bravilia.aa.nativeapp

/** Screen edge of the quick panel; [saved] is its stored form. */
enum class QuickPanelEdge(val saved: String) {
    /**
     * Free is stored as "none", so stored values do not match the constant names.
     */
    Free("none"),
    Left("left"),
    Right("right"),
}
