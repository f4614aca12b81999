/*
 * Supplies a content-type function that returns null for any item.
 */
package com.bravilia.aa.nativeapp

@Suppress("FunctionName")
internal fun ReportItemsDefaultContentType(): (Any?) -> Nothing? = { _ -> null }
