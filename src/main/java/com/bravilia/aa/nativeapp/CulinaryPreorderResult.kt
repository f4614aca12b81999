/*
 * Result of a board fetch: the board plus offline, denied and server-error flags.
 */
package com.bravilia.aa.nativeapp

internal data class CulinaryPreorderResult(
    val board: CulinaryPreorderBoard?,
    val offline: Boolean = false,
    val denied: Boolean = false,
    val serverError: Boolean = false
) {
    /**
     * Null whenever any failure flag is set, so a board returned with a failure never counts as
     * fresh.
     */
    val freshBoard: CulinaryPreorderBoard?
        get() = board.takeIf { !offline && !denied && !serverError }
}
