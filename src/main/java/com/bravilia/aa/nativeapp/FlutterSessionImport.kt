/*
 * Wraps a single integer slot value that defaults to zero.
 */
package com.bravilia.aa.nativeapp

data class FlutterSessionImport(val slot: Int = 0)
