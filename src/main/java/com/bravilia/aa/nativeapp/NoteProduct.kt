/*
 * Holds a product's id and name, plus a store value that may be null.
 */
package com.bravilia.aa.nativeapp

data class NoteProduct(
    val id: String,
    val name: String,
    val store: String?,
)
