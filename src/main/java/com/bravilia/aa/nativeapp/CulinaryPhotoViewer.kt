/*
 * Immutable state for a photo viewer: by default it is loading with no file, and it gets a fresh
 * random UUID unless one is given.
 */
package com.bravilia.aa.nativeapp

data class CulinaryPhotoViewer(
    val title: String,
    val time: String,
    val file: java.io.File? = null,
    val loading: Boolean = true,
    val interimEntry: String? = null,
    val day: String? = null,
    val store: String? = null,
    val id: java.util.UUID = java.util.UUID.randomUUID(),
    val edit: CulinaryMarkedPhoto? = null,
    val noteProduct: NoteProduct? = null,
)
