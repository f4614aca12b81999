/*
 * Store code with its count, both shown on a filter chip.
 */
package com.bravilia.aa.nativeapp

data class ArchiveStore(val code: String, val count: Int)
