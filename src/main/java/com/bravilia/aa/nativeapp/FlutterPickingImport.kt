/*
 * Carries a scope string and an operation string together as one value.
 */
package com.bravilia.aa.nativeapp

data class FlutterPickingImport(val scope: String, val operation: String)
