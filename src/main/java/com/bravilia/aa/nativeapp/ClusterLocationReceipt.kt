/*
 * Pairs a cluster id with an address that may be null.
 */
package com.bravilia.aa.nativeapp

data class ClusterLocationReceipt(
    val clusterId: Long,
    val address: ClusterAddress?,
)
