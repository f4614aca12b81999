/*
 * Immutable value of an id, a name and two nullable store fields.
 */
package com.bravilia.aa.nativeapp

data class NoteRecipient(val id: String, val name: String, val store: String?, val storeName: String?)
