/*
 * Holds one address within a cluster, with an optional size, face count and two photo strings.
 */
package com.bravilia.aa.nativeapp

data class ClusterAddress(
    val id: Long,
    val clusterId: Long,
    val address: String,
    val size: Double?,
    val faces: Int?,
    val photo1: String?,
    val photo2: String?,
)
