package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color
import java.util.Locale

private val editorGreen = Color(0xFF22C55E)
private val editorSaveGradient = listOf(editorGreen, Color(0xFF16A34A))
private val managedUserRoles = listOf(
    "director",
    "systemAnalyst",
    "manager",
    "admin",
    "seller",
    "warehouse",
    "accountant",
    "categoryManager",
    "chef",
    "sousChef",
)

/**
 * linkedMapOf keeps insertion order, so fields iterate in this order.
 */
private val managedUserFields = linkedMapOf(
    "stock" to "Остаток",
    "sale_price" to "Цена продажи",
    "markup" to "Наценка",
    "min_stock" to "Минимальный остаток",
    "stock_days" to "Дни запаса",
    "ssr" to "ССР",
    "status" to "Статус",
    "last_receipt_date" to "Дата последней поставки",
    "last_receipt_quantity" to "Количество последней поставки",
    "last_receipt_price" to "Цена последней поставки",
    "supplier" to "Поставщик",
    "request_date" to "Дата заявки",
    "request_quantity" to "Количество заявки",
    "request_supplier" to "Поставщик заявки",
    "report1" to "Отсутствие по причине",
    "daily_sales" to "Дневные продажи",
    "report_buttons" to "Кнопки отчетов",
    "canSelectStoreInSearch" to "Выбор магазина",
)

/**
 * Every field defaults to true except canSelectStoreInSearch, which defaults to false; keys keep
 * the declaration order below.
 */
val managedUserFieldDefaults = managedUserFields.keys.associateWith { key ->
    key != "canSelectStoreInSearch"
}

/**
 * Locale.ROOT keeps the lowercasing independent of the device language, so "Shop" always becomes
 * "shop_".
 */
fun managedUserPrefix(organization: String): String = "${organization.lowercase(Locale.ROOT)}_"

internal val TaskPalette.editorInputFill: Color
    get() = if (dark) Color(0xFF2C2C2E) else Color(0xFFF2F2F7)
