/*
 * Lists three instruction stores, each pairing an internal code with a display title.
 */
package com.bravilia.aa.nativeapp

enum class InstructionStore(
    val code: String,
    val title: String
) {
    Central("_TUTORIAL_1_", "ТЦ Центральный"),
    North("_TUTORIAL_2_", "Мини-маркет Северный"),
    South("_TUTORIAL_3_", "Супермаркет Южный")
}
