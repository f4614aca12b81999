/*
 * Groups dishes and preorders under a ready flag and an optional time.
 */
package com.bravilia.aa.nativeapp

data class KitchenSlot(
    val ready: Boolean,
    val dishes: List<KitchenDish>,
    val preorders: List<KitchenOrder>,
    val time: String? = null,
)
