/*
 * Defines the fixed set of catalog store columns, each pairing a storage key with a full and a
 * short display title, and converts key collections back to entries.
 */
package com.bravilia.aa.nativeapp

enum class CatalogStoreField(
    val key: String,
    val title: String,
    val shortTitle: String,
) {
    // Core catalog metrics
    Stock("stock", "Остаток", "Ост-к"),
    Price("sale_price", "Цена продажи", "Цена"),
    Markup("markup", "Наценка", "Нац-ка"),
    Minimum("min_stock", "Минимальный остаток", "М.кол"),
    StockDays("stock_days", "Дни запаса", "Д.зап"),
    Ssr("ssr", "ССР", "ССР"),
    Margin("margin", "Маржа", "Маржа"),
    Status("status", "Статус", "Статус"),
    ClusterStatus("cluster_status", "Статус кластера", "Ст.Кл"),

    // Receipt block
    ReceiptDate("last_receipt_date", "Дата последней поставки", "П.дата"),
    ReceiptQuantity("last_receipt_quantity", "Количество последней поставки", "П.кол"),
    ReceiptPrice("last_receipt_price", "Цена последней поставки", "П.цен"),

    Supplier("supplier", "Поставщик", "Пост-к"),
    RequestDate("request_date", "Дата заявки", "З.дата"),
    RequestQuantity("request_quantity", "Количество заявки", "З.кол"),
    RequestSupplier("request_supplier", "Поставщик заявки", "З.пост"),

    Absence("report1", "Отсутствие по причине", "Отс.пр");

    companion object {
        /**
         * Keeps every entry key in a LinkedHashSet, so iteration follows declaration order; the
         * keys are distinct, so there is one per entry.
         */
        val permissionKeys: Set<String> = entries.mapTo(linkedSetOf()) { it.key }

        /**
         * Output follows declaration order, not input order; unknown keys are dropped, repeated
         * keys still yield each entry once, and empty input gives an empty list.
         */
        fun fromKeys(keys: Collection<String>): List<CatalogStoreField> =
            entries.filter { it.key in keys }
    }
}
