/*
 * Bundles store snapshots, positions and a sales map; pendingCount, canEdit and sales default to
 * zero, false and empty.
 */
package com.bravilia.aa.nativeapp

data class IlliquidsOverview(
    val acrossStores: Boolean,
    val stores: List<StoreSnapshot>,
    val positions: List<IlliquidsPosition>,
    val pendingCount: Int = 0,
    val canEdit: Boolean = false,
    val sales: Map<String, NoSalesDailySales> = emptyMap()
)
