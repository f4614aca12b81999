/*
 * A roster row parsed from the server, with helpers that derive display values from it.
 */
package com.bravilia.aa.nativeapp

data class ManagedUser(
    val id: String,
    val username: String,
    val name: String,
    val role: String,
    val storeCode: String?,
    val storeName: String?,
    val active: Boolean,
    val online: Boolean,
    val lastSeen: Long?,
    val appVersion: String?,
) {
    /**
     * Uses the store name if present, then the store code; null only when both are missing.
     */
    val store: String?
        get() = storeName ?: storeCode

    /* Root users are never shown as online. */
    val visibleOnline: Boolean
        get() = online && role != "root"
}
