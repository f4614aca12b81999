/*
 * Immutable state of task creation: a random id per instance, the form, store and executor lists,
 * flags that start in loading, and an optional Int message.
 */
package com.bravilia.aa.nativeapp

import java.util.UUID

data class StoreTaskCreateFlow(
    val id: UUID = UUID.randomUUID(),
    val form: StoreTaskCreation = StoreTaskCreation(),
    val stores: List<StoreSnapshot> = emptyList(),
    val executors: List<TaskExecutor> = emptyList(),
    val loading: Boolean = true,
    val preparingPhoto: Boolean = false,
    val sending: Boolean = false,
    val message: Int? = null
)
