/*
 * Pairs a store string with its task articles, keyed by string.
 */
package com.bravilia.aa.nativeapp

data class StoreTaskCatalog(
    val store: String,
    val positions: Map<String, StoreTaskArticle>
)
