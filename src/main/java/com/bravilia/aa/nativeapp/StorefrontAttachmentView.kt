package com.bravilia.aa.nativeapp

/**
 * Everything an attachment screen may draw, published together as one value.
 * `serverPhotos` stays null until it is known.
 */
data class StorefrontAttachmentView(
    val entry: StorefrontEntry,
    val serverPhotos: List<String>? = null,
    val queued: Int = 0,
    val loading: Boolean = true,
    val saving: Boolean = false,
    val message: Int? = null,
) {
    /** Photos already on the server plus the queued ones. */
    val used: Int get() = (serverPhotos ?: emptyList()).size + queued
}
