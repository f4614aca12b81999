package com.bravilia.aa.nativeapp

data class PushDestination(
    val organization: String,
    /** Per-user partition. Null matches every user of the organization. */
    val recipient: String?,
) {
    /**
     * The organization must match exactly, and a null recipient accepts any userId.
     */
    fun matches(organization: String, userId: String): Boolean =
        this.organization == organization && (recipient == null || recipient == userId)
}
