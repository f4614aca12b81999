package com.bravilia.aa.nativeapp

// Preset weight options for the preorder editor sheet.
private val preorderWeightPresets = listOf(
    "0,500" to "0,5",
    "1,000" to "1",
    "2,000" to "2",
)
