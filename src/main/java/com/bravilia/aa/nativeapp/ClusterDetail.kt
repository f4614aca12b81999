/*
 * Bundles a product with its addresses and subgroup products; clusterId defaults to null.
 */
package com.bravilia.aa.nativeapp

data class ClusterDetail(
    val product: ClusterProduct,
    val addresses: List<ClusterAddress>,
    val subgroupProducts: List<ClusterProduct>,
    val subgroupUnavailable: Boolean,
    val clusterId: Long? = null,
)
