/*
 * Holds one dish's id, name and subgroup as immutable strings.
 */
package com.bravilia.aa.nativeapp

data class CulinaryAssortmentDish(
    val id: String,
    val name: String,
    val subgroup: String,
)
