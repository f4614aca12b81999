/*
 * A refresh result: whether the list was unavailable, plus an optional queue sync outcome.
 */
package com.bravilia.aa.nativeapp

data class PickingRefresh(val listUnavailable: Boolean, val queue: PickingSync? = null)
