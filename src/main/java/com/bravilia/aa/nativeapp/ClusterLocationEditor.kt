/*
 * Holds an editable address with saving and failed flags, both false by default.
 */
package com.bravilia.aa.nativeapp

data class ClusterLocationEditor(
    val address: ClusterAddress?,
    val saving: Boolean = false,
    val failed: Boolean = false,
)
