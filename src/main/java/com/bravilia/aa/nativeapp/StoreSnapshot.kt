package com.bravilia.aa.nativeapp

import androidx.room.Entity

/**
 * One store of a user's directory; the key keeps each endpoint, organization and user apart.
 */
@Entity(tableName = "store_snapshot", primaryKeys = ["endpoint", "organization", "actorId", "code"])
data class StoreSnapshot(
    val endpoint: String,
    val organization: String,
    val actorId: String,
    val code: String,
    val title: String,
)
