package com.bravilia.aa.nativeapp

/** One entry of the preorder editor's store or dish picker: the id it selects and the shown title. */
internal data class CulinaryPreorderChoice(val id: String, val title: String)
