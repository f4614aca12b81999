/*
 * Bundles an optional session with visibility and connectivity flags into one immutable value.
 */
package com.bravilia.aa.nativeapp

data class KitchenHomeScope(
    val session: Session?,
    val visible: Boolean,
    val online: Boolean,
)
