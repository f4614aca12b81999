/*
 * Immutable store record pairing a code with a title, compared by value.
 */
package com.bravilia.aa.nativeapp

data class CulinaryDishStore(
    val code: String,
    val title: String
)
