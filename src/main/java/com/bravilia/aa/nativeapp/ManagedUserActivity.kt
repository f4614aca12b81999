/*
 * Roster size and online ids for one session; null means not known.
 */
package com.bravilia.aa.nativeapp

data class ManagedUserActivity(
    val session: Session,
    val total: Int? = null,
    val online: Set<String>? = null,
)
