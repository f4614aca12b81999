/*
 * Names the owner of the no-sales data to read; a null storeCode accepts any store.
 */
package com.bravilia.aa.nativeapp

internal data class FlutterNoSalesOwner(
    val apiOrigin: String,
    val organization: String,
    val actorId: String,
    val username: String,
    val storeCode: String?,
)
