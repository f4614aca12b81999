/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package com.bravilia.aa.nativeapp

private fun itemContentTypeLookup(
    contentType: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? = { index -> contentType(items[index]) }
