package com.bravilia.aa.nativeapp

/**
 * Only store must be passed; preview defaults to null.
 */
data class IlliquidsGallery(
    val store: String?,
    val preview: Pair<String, String>? = null
)
