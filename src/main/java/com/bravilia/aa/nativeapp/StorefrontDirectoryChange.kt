/*
 * Two kinds of directory change, a save carrying details or a delete, both keyed by id.
 */
package com.bravilia.aa.nativeapp

sealed interface StorefrontDirectoryChange {
    val id: String

    data class Save(
        override val id: String,
        val details: StorefrontDirectoryDetails,
        val creating: Boolean,
    ) : StorefrontDirectoryChange

    data class Delete(override val id: String) : StorefrontDirectoryChange
}
