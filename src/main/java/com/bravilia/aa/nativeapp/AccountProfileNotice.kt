/*
 * Holds a session with its nullable role and store; only this module can construct it.
 */
package com.bravilia.aa.nativeapp

class AccountProfileNotice internal constructor(
    val session: Session,
    val role: String?,
    val store: String?,
)
