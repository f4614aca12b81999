package com.bravilia.aa.nativeapp

/** One entry of a preorder choice sheet (a store or a dish): the id stored on pick and its title. */
internal data class CulinaryPreorderChoice(val id: String, val title: String)
