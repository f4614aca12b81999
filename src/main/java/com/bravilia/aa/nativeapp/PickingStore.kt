/*
 * Identifies a picking store by scope and code, with a display title.
 */
package com.bravilia.aa.nativeapp

data class PickingStore(val scope: String, val code: String, val title: String)
