/*
 * Pairs a session with its rights as a data class, so equals and copy go by value.
 */
package com.bravilia.aa.nativeapp

internal data class ActiveIlliquidsRights(
    val session: Session,
    val rights: IlliquidsRights,
)
