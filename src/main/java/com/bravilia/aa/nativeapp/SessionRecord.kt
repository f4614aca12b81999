/*
 * Holds one signed-in account's server endpoint, identity, organization, role, and sealed
 * per-service session bytes, with slot and the trailing optional fields defaulting so callers can
 * omit them.
 */
package com.bravilia.aa.nativeapp

data class SessionRecord(
    val slot: Int = 0,
    val endpoint: String,
    val actorId: String,
    val username: String,
    val fullName: String,
    val organization: String,
    val organizationName: String,
    val storeCode: String?,
    val role: String,
    val sealedCulinarySession: ByteArray?,
    val branding: String? = null,
    val sealedChatSession: ByteArray? = null,
    val adminFlag: Boolean? = null,
    val sealedPlatformSession: ByteArray? = null,
    val avatar: String? = null,
)
