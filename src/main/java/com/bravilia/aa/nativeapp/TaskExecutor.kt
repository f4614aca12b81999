/*
 * Identifies an executor by id and name, with an optional store.
 */
package com.bravilia.aa.nativeapp

data class TaskExecutor(
    val id: String,
    val name: String,
    val storeName: String?,
)
