/*
 * Queue length, defaulting to zero, plus an optional error code.
 */
package com.bravilia.aa.nativeapp

internal data class CulinaryQueue(
    val count:Int=0,
    val error:Int?=null,
)
