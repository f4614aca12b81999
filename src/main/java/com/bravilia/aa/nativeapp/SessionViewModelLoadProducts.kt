/*
 * Loads a page of catalog products for the search screen, after an optional 300 ms debounce, and
 * merges it into the current screen state. A fresh first load may use a matching prepared page.
 * Otherwise the page is read inside a database transaction, and denied catalog access yields an
 * empty result. An SQLite error keeps the shown products and sets a storage error message.
 */
package com.bravilia.aa.nativeapp

import android.database.sqlite.SQLiteException
import androidx.room.withTransaction
import kotlinx.coroutines.delay

internal suspend fun SessionViewModel.runLoadProducts(
    debounce: Boolean,
    append: Boolean,
    search: SessionScreen.Search,
) {
    if (debounce) delay(300)
    // Appending continues after the products already shown, so 40 loaded products give offset 40.
    val offset = if (append) search.products.size else 0
    val loaded = try {
        if (search.catalogAccess.denied) {
            search.catalogAccess to CatalogResults(emptyList(), 0)
        } else {
            // A prepared page is used only when nothing is appended or shown yet.
            val prepared = if (append || search.products.isNotEmpty()) {
                null
            } else {
                matchingPreparedCatalogPage(search)
            }
            prepared?.let { it.access to it.results } ?: database.withTransaction {
                loadCatalogPage(search, offset)
            }
        }
    } catch (_: SQLiteException) {
        null
    }
    val results = loaded?.second
    // Stops without any change if the screen is no longer a search screen.
    val current = mutableScreen.value as? SessionScreen.Search ?: return
    // Запрос устарел только если изменились режим, текст или ключ доступа — не данные полки.
    if (
        current.home != search.home ||
        current.catalogQuery != search.catalogQuery ||
        current.catalogAccess != search.catalogAccess
    ) return
    // Example for hasMore: offset 40 plus 20 new products against a total of 100 gives true. A
    // null total falls back to the previous count.
    mutableScreen.value = current.copy(
        products = when {
            results == null -> current.products
            append -> current.products + results.products
            else -> results.products
        },
        productCount = results?.total ?: current.productCount,
        catalogCards = when {
            results == null -> current.catalogCards
            append -> current.catalogCards + results.cards
            else -> results.cards
        },
        catalogAccess = loaded?.first ?: current.catalogAccess,
        loading = false,
        hasMore = results != null && offset + results.products.size <
            (results.total ?: current.productCount),
        message = if (results == null) R.string.storage_error else current.message,
    )
}
