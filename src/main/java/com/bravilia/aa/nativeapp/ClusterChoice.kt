package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes

/**
 * File-private, so only this file can build or read choices.
 */
private data class ClusterChoice(
    val value: Char,
    @param:StringRes val label: Int,
    val color: Long,
)
