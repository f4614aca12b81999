/*
 * Product record whose subgroup, cluster fields and price may each be null.
 */
package com.bravilia.aa.nativeapp

data class ClusterProduct(
    val id: String,
    val name: String,
    val subgroup: String?,
    val cluster: String?,
    val clusterName: String?,
    val price: Double?,
)
