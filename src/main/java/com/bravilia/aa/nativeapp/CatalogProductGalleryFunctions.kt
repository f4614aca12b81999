/*
 * Turns sync rows into catalog photos and normalizes photo lists. Each row becomes a photo with a
 * Moscow-time date label, then passes through orderedCatalogPhotos, which drops repeated ids and
 * sorts newest first.
 */
@file:JvmName("CatalogProductGalleryKt")

package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone

// Joins the photo URI, store and report id with the unit separator character.
fun catalogPhotoId(source: ArchivePhotoSource, store: String, reportId: String): String =
    listOf(source.uri.toASCIIString(), store, reportId).joinToString("\u001f")

fun currentCatalogProductPhotos(
    rows: List<NoSalesWireRow>,
    stores: Map<String, String>,
    endpoint: String,
): List<CatalogProductPhoto> {
    val parser = NoSalesTimestampParser()
    val formatter = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("Europe/Moscow")
    }
    // A row without a photo URL or a parsable check time is dropped, and a store missing from the
    // map is titled by its code.
    return rows.mapNotNull { row ->
        val source = row.photoUrl?.let { ArchivePhotoSource.catalog(it, endpoint) } ?: return@mapNotNull null
        val timestamp = parser.instant(row.checkedAt) ?: return@mapNotNull null
        CatalogProductPhoto(
            store = row.storeCode,
            title = stores[row.storeCode] ?: row.storeCode,
            dateLabel = formatter.format(Date(timestamp / 1000)),
            timestamp = timestamp,
            source = source,
        )
    }.orderedCatalogPhotos()
}

fun List<CatalogProductPhoto>.orderedCatalogPhotos(): List<CatalogProductPhoto> {
    val seen = HashSet<String>()
    // Filtering before sorting keeps the first photo of each id in input order, and ties on
    // timestamp are broken by id.
    return filter { seen.add(it.id) }.sortedWith(
        compareByDescending<CatalogProductPhoto> { it.timestamp }.thenBy { it.id },
    )
}
