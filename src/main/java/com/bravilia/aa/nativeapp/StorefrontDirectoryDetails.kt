/*
 * Builds a listing's name and optional description from form input, rejecting blank numbers or
 * titles.
 */
package com.bravilia.aa.nativeapp

data class StorefrontDirectoryDetails(
    val name: String,
    val description: String?,
) {
    companion object {
        fun fromInput(number: String, title: String, description: String): StorefrontDirectoryDetails? {
            // Example: number ' 3_1 ' and title 'Dairy' give '3.1 - Dairy'; a blank description
            // becomes null.
            val left = number.trim().replace('_', '.')
            val right = title.trim().replace('_', '.')
            if (left.isEmpty() || right.isEmpty()) return null
            return StorefrontDirectoryDetails(
                name = "$left - $right",
                description = description.trim().takeIf { it.isNotEmpty() },
            )
        }
    }
}
