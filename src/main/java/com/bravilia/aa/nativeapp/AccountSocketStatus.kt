/*
 * Pairs a session with its connected flag; equality is by identity, not by field values.
 */
package com.bravilia.aa.nativeapp

class AccountSocketStatus internal constructor(
    val session: Session,
    val connected: Boolean,
)
