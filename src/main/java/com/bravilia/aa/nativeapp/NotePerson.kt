/*
 * Holds a person's id, name, read flag, status text and optional store.
 */
package com.bravilia.aa.nativeapp

data class NotePerson(
    val id: String,
    val name: String,
    val read: Boolean,
    val status: String,
    val store: String?,
)
