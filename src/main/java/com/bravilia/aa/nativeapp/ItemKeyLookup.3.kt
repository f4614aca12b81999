/*
 * Turns a per-item key function into a key lookup by list index.
 */
package com.bravilia.aa.nativeapp

private fun itemKeyLookup(
    itemKey: (Any?) -> Any,
    items: List<Any?>,
): (Int) -> Any = { index -> itemKey(items[index]) }
