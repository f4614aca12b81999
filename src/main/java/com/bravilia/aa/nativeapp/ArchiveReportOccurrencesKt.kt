/*
 * Helpers for archive report occurrences: building lookup keys, raising the scope error and
 * deriving an occurrence selection from the current screen.
 */
@file:JvmName("ArchiveReportOccurrencesKt")

package com.bravilia.aa.nativeapp

import java.io.IOException

/**
 * The store is trimmed and lowercased but the article is only trimmed, so (" Abc ", "X1 ") becomes
 * ("abc", "X1").
 */
internal fun occurrenceKey(store: String, article: String): Pair<String, String> =
	Pair(store.trim().lowercase(), article.trim())

internal fun invalidOccurrences(): Nothing =
	throw IOException("Report dates do not match the requested scope")

/**
 * The selection needs a history screen with a chosen date, positions shown, and neither loading
 * nor failed. The last flag is false for no-sales and true for illiquids.
 */
fun SessionScreen.archiveOccurrenceSelection(): ArchiveOccurrenceSelection? =
	(this as? SessionScreen.NoSalesHistory)?.let { history ->
		history.date?.takeIf { history.showPositions && !history.loading && !history.failed }?.let { date ->
			ArchiveOccurrenceSelection(history.analytics.home.session, date.iso, history.store, false)
		}
	} ?: (this as? SessionScreen.IlliquidsHistory)?.let { history ->
		history.date?.takeIf { history.showPositions && !history.loading && !history.failed }?.let { date ->
			ArchiveOccurrenceSelection(history.analytics.home.session, date.iso, history.store, true)
		}
	}
