/*
 * Card actions: cancel an id at a version, or discard an id's operation.
 */
package com.bravilia.aa.nativeapp

sealed interface CulinaryPreorderCardAction {
    data class Cancel(val id: String, val version: Int) : CulinaryPreorderCardAction
    data class Discard(val id: String, val operation: String) : CulinaryPreorderCardAction
}
