/*
 * Supplies a key lambda that returns null for every input.
 */
package com.bravilia.aa.nativeapp

internal val CatalogSubgroupItemsDefaultKey: (Any?) -> Nothing? = { null }
