/*
 * Holds the state for editing one cluster address: the chosen metric plus saving and failed flags.
 */
package com.bravilia.aa.nativeapp

internal data class ClusterAddressEditor(
    val address: ClusterAddress,
    val metric: ClusterAddressMetric,
    val saving: Boolean = false,
    val failed: Boolean = false,
)
