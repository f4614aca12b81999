/*
 * Turns archived no-sales report data into NoSalesArchivePosition records and then measures,
 * filters and lays them out against sales history. Positions come either from JSON objects
 * (compactNoSalesPosition) or from header-keyed table rows (readNoSalesArchivePositions). Both
 * paths build a NoSalesWireRow through fromSnapshot with its sales fields cleared. Sales maps are
 * keyed by store, then article, then day. Day windows use `in a..b` on strings, so day keys must
 * sort lexicographically in date order.
 */
package com.bravilia.aa.nativeapp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow
import java.io.IOException
import java.math.BigDecimal
import org.json.JSONException
import org.json.JSONObject

/**
 * With zero or one date only the latest is shown; otherwise every date is sorted, cut to the first
 * five characters of its display form, comma-joined, and the latest date follows after "·".
 */
internal fun archiveChecksLabel(dates: Set<String>, latest: String): String =
    if (dates.size <= 1) {
        "Отчёт ${archiveDisplayDate(latest)}"
    } else {
        "Отчёты: ${dates.sorted().joinToString { archiveDisplayDate(it).take(5) }} · " +
            "последний ${archiveDisplayDate(latest)}"
    }

/**
 * opt returns JSONObject.NULL for explicit nulls, so mapping it to null makes the ?: fallbacks
 * treat an explicit null the same as a missing key.
 */
private fun JSONObject.positionValue(key: String): Any? =
    opt(key).takeIf { it != JSONObject.NULL }

/**
 * getString throws JSONException when product_id is absent, and a _report_file that fails
 * isArchiveWorkbookName raises IOException; the resulting report has size 0 and no import time or
 * download path.
 */
@Throws(IOException::class, JSONException::class)
internal fun compactNoSalesPosition(position: JSONObject, day: String, store: String): NoSalesArchivePosition {
    val productId = position.getString("product_id")
    val reportName = position.optString("_report_file").takeIf { isArchiveWorkbookName(it) }
        ?: throw IOException("Invalid archive workbook name")
    val report = ArchivedReport(
        name = reportName,
        store = store,
        date = archiveDisplayDate(day),
        size = 0,
        importedAt = null,
        downloadPath = null,
    )
    val manager = position.positionValue("manager_name")?.toString()?.trim()?.takeIf(String::isNotEmpty)
    // checkedAt is returned as sourceCheckTime even without a manager, but the row only receives
    // it when a manager name is present.
    val checkedAt = position.positionValue("checked_at")?.toString()?.trim()?.takeIf(String::isNotEmpty)
    // The raw value is tried first, and values that do not parse are skipped: raw "abc" with
    // request_quantity 3 gives 3.
    val requestQuantity = listOf<Any?>(
        position.positionValue("request_quantity_raw"),
        position.positionValue("request_quantity"),
    ).firstNotNullOfOrNull(::archiveWarehouseQuantity)
    // The row id joins the workbook name and product id, the JSON key "exclude" feeds
    // exclude_until, and totals and daily sales are cleared by copy.
    val row = NoSalesWireRow.fromSnapshot(
        mapOf(
            "id" to "${report.name}:$productId",
            "product_id" to productId,
            "store_code" to store,
            "product_name" to position.positionValue("product_name"),
            "showcase" to position.positionValue("showcase"),
            "price_tag" to position.positionValue("price_tag"),
            "availability" to position.positionValue("availability"),
            "request_quantity" to (position.positionValue("request_quantity_raw") ?: position.positionValue("request_quantity")),
            "request_status" to position.positionValue("request_status"),
            "price_tag_type" to position.positionValue("price_tag_type"),
            "price_tag_qty" to position.positionValue("price_tag_qty"),
            "exclude_until" to position.positionValue("exclude"),
            "checked_at" to checkedAt.takeIf { manager != null },
            "user_full_name" to manager,
            "photo_url" to position.positionValue("photo_url"),
            "is_synced" to 1,
        ),
    ).copy(totalSales = null, dailySales = null)
    return NoSalesArchivePosition(report, row, checkedAt, requestQuantity)
}

/**
 * Commas count as decimal points ("2,5" becomes 2.5); NaN and infinities are dropped.
 */
private fun archiveWarehouseQuantity(raw: Any?): BigDecimal? =
    raw?.toString()?.trim()?.replace(',', '.')?.toDoubleOrNull()
        ?.takeIf { it.isFinite() }
        ?.let(BigDecimal::valueOf)

internal fun NoSalesArchivePosition.quantityInArchive(
    salesByStore: Map<String, NoSalesDailySales>,
    selectedDay: String,
    through: String?,
): Double = archiveHistoryQuantity(salesByStore, report.store, row.productId, selectedDay, through)

internal fun archiveHistoryQuantity(
    salesByStore: Map<String, NoSalesDailySales>,
    store: String,
    article: String,
    selectedDay: String,
    through: String?,
): Double {
    val days = salesByStore[store]?.quantities?.get(article).orEmpty()
    if (days.isEmpty()) return 0.0
    // The newest day is taken over every store's history for the article, not only the requested
    // store.
    val newestDay = salesByStore.values.mapNotNull { it.quantities?.get(article)?.keys?.maxOrNull() }.maxOrNull()
        ?: return 0.0
    // The window covers 30 days ending at that newest day; if shiftedCulinaryDay yields null, the
    // start falls back to selectedDay.
    val historyStart = shiftedCulinaryDay(newestDay, -29) ?: selectedDay
    // Without through, only selectedDay itself is summed; a lower bound past the upper bound gives
    // an empty range and 0.0.
    return days
        .filterKeys { day -> day in maxOf(selectedDay, historyStart)..(through ?: selectedDay) }
        .values.sum()
}

internal fun archiveStoreSalesImpact(
    positions: List<NoSalesWireRow>,
    sales: NoSalesDailySales?,
    from: String,
    through: String,
): ArchiveStoreSalesImpact {
    // Without sales data every counter stays at its default.
    sales ?: return ArchiveStoreSalesImpact()
    var withSales = 0
    var reviewed = 0
    var signals = 0
    var forgotten = 0
    // associateBy keeps only the last row for a repeated productId.
    positions.associateBy(NoSalesWireRow::productId).forEach { (article, position) ->
        if (sales.quantities?.get(article).orEmpty().filterKeys { it in from..through }.values.sum() <= 0.0) return@forEach
        withSales += 1
        // Unchecked positions count toward withSales only.
        if (position.checkedAt.isNullOrBlank()) return@forEach
        // Showcase 1 with price tag 1 is reviewed; other showcase 0..3 and price tag 0..1 pairs
        // are signals. The forgotten test is separate, so a position can count as both a signal
        // and forgotten.
        if (position.showcase == 1 && position.priceTag == 1) reviewed += 1
        else if (position.showcase in 0..3 && position.priceTag in 0..1) signals += 1
        if ((position.showcase == 0 || position.showcase == 3) && position.priceTag == 0 && position.availability == 0) {
            forgotten += 1
        }
    }
    return ArchiveStoreSalesImpact(withSales, reviewed, signals, forgotten)
}

/**
 * By operator precedence this is false only when showcase is 0 or 3 and both price tag and
 * availability are 0, the same case the forgotten counter uses.
 */
internal val NoSalesArchivePosition.photoEligible: Boolean
    get() = row.showcase != 0 && row.showcase != 3 || row.priceTag != 0 || row.availability != 0

/**
 * A null store keeps every store. With both flags set, the latest entry of each period timeline is
 * used; otherwise each store supplies its own photo rows.
 */
internal fun SessionScreen.NoSalesHistory.archivePhotoRows(store: String?): List<NoSalesArchivePosition> =
    if (showPositions && showPeriod) {
        (period?.positions ?: emptyList())
            .map(NoSalesArchiveTimeline::latest)
            .filter { it.photoEligible && (store == null || it.report.store == store) }
    } else {
        stores
            .filter { store == null || it.code == store }
            .flatMap(NoSalesArchiveStore::photoRows)
    }

internal fun readNoSalesArchivePositions(
    report: ArchivedReport,
    details: ArchivedReportDetails,
): List<NoSalesArchivePosition> = details.rows.mapIndexedNotNull { index, values ->
    val mapped = details.headers.zip(values).toMap()
    // Rows without an article are dropped, yet index still counts them, so ids follow the source
    // row position.
    val article = mapped["Артикул"]?.trim()?.takeIf(String::isNotEmpty) ?: return@mapIndexedNotNull null
    val manager = mapped["ФИО менеджера"]?.trim()?.takeIf(String::isNotEmpty)
    val checkedAt = mapped["Время"]?.trim()?.takeIf(String::isNotEmpty)
    // A blank name falls back to the article; a missing name stays null.
    val name = mapped["Наименование"] ?: mapped["Наименование товара"]
    val requestQuantity = listOf(
        mapped["request_quantity_raw"],
        mapped["request_quantity"],
        mapped["Заявка на склад"],
    ).firstNotNullOfOrNull(::archiveWarehouseQuantity)
    NoSalesArchivePosition(
        report = report,
        row = NoSalesWireRow.fromSnapshot(
            mapOf(
                "id" to "${report.name}:$index",
                "product_id" to article,
                "store_code" to report.store,
                "product_name" to name?.let { it.takeIf(String::isNotBlank) ?: article },
                "product_barcode" to mapped["Штрихкод"]?.trim(),
                "showcase_raw" to (mapped["showcase_raw"]?.takeIf(String::isNotBlank) ?: mapped["Витрина"]),
                "price_tag_raw" to (mapped["price_tag_raw"]?.takeIf(String::isNotBlank) ?: mapped["Ценник"]),
                "availability" to (mapped["availability_raw"]?.takeIf(String::isNotBlank) ?: mapped["Наличие"]),
                "request_quantity" to (mapped["request_quantity_raw"] ?: mapped["request_quantity"] ?: mapped["Заявка на склад"]),
                "checked_at" to checkedAt.takeIf { manager != null },
                "user_full_name" to manager,
                "photo_url" to mapped["Фото"]?.trim(),
                "price_tag_type" to mapped["price_tag_type"],
                "price_tag_qty" to mapped["price_tag_qty"],
                "request_status" to mapped["request_status"],
                "exclude_until" to mapped["Исключить"],
                "is_synced" to 1,
            ),
        ).copy(totalSales = null, dailySales = null),
        sourceCheckTime = checkedAt,
        warehouseQuantity = requestQuantity,
    )
}

internal fun noSalesArchiveMatches(filter: IlliquidsFilter, row: NoSalesWireRow): Boolean = when (filter) {
    IlliquidsFilter.All -> true
    IlliquidsFilter.Unchecked -> row.checkedAt.isNullOrBlank()
    // Rows matching the Request filter are excluded. requestStatus must be blank or "Выставлен".
    // Showcase 0 with no positive availability is also excluded.
    IlliquidsFilter.WithoutPhoto ->
        NoSalesFilter.WithoutPhoto.matches(row) &&
            !NoSalesFilter.Request.matches(row) &&
            (row.requestStatus.isNullOrBlank() || row.requestStatus == "Выставлен") &&
            !(row.showcase == 0 && (row.availability ?: 0) <= 0)
    IlliquidsFilter.WithPhoto -> NoSalesFilter.WithPhoto.matches(row)
    IlliquidsFilter.Absent -> NoSalesFilter.Absent.matches(row)
    IlliquidsFilter.Mixed -> row.showcase == 2
    IlliquidsFilter.Printing -> row.requestsPriceTag
}

internal fun archiveSalesRows(
    salesByStore: Map<String, NoSalesDailySales>,
    article: String,
    origin: String,
    product: ArchiveHistoryProduct?,
): ArchiveSalesRows? {
    // The origin store's day list is preferred, then that of whichever store comes first; null
    // only when no store has days.
    val daily = salesByStore[origin]?.days
        ?: salesByStore.values.firstOrNull()?.days
        ?: return null
    val series = salesByStore.mapValues { (_, sales) -> sales.quantities?.get(article).orEmpty() }
    // Alternatives are the other stores whose state has an ssr, without duplicates and in sorted
    // order.
    val alternatives = product?.metrics?.states
        .orEmpty()
        .filter { it.ssr != null && it.store != origin }
        .map(StockActualizationState::store)
        .distinct()
        .sorted()
    return ArchiveSalesRows(daily, series, alternatives)
}
