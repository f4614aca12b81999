/*
 * Pairs a session with an operation string, compared and copied by value as a data class.
 */
package com.bravilia.aa.nativeapp

internal data class ActiveNoSalesUpload(
    val session: Session,
    val operation: String,
)
