/*
 * Pairs a scope with a flag saying whether collecting is allowed there.
 */
package com.bravilia.aa.nativeapp

data class PickingAccess(val scope: String, val canCollect: Boolean)
