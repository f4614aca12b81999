/*
 * Renders the metric rows of a no-sales product card as up to three stacked rows: stock with sale
 * price, SSR with status, and receipt quantity with date. Each row, and each element in it,
 * appears only when its value is non-null. Stock shows whatever showMetrics is. When showMetrics
 * is false, the function returns after the first row. The receipt row appears only when the date's
 * first ten characters pass the DATE check.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.Regex

// Draws the metrics rows of the no-sales product card: stock, sale price, network SSR,
// status and receipt details. Everything after the stock row is shown only with showMetrics.
@Composable
private fun NoSalesCardMetrics(product: NoSalesProduct, showMetrics: Boolean, primary: Color, secondary: Color, networkSsr: Double?) {
    // Theme-dependent accent, used for the sale price and the product's own SSR.
    val success = if (artDarkTheme()) Color(0xFF0A84FF) else Color(0xFF007AFF)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        product.stock?.let {
            ReportGlyph('\uf61a', primary, 14)
            Text(stringResource(R.string.no_sales_card_stock_short, stockQuantity(it.toDouble())), color = primary, fontFamily = storefrontFont, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
        }
        // takeIf turns the price into null when showMetrics is false, so only the stock part of
        // this row is drawn.
        product.salePrice.takeIf { showMetrics }?.let { price ->
            Text(stringResource(R.string.no_sales_price, reportDecimal(price)), color = success, fontFamily = storefrontFont, fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp)
        }
    }
    // Returning early from the composable skips the SSR, status and receipt rows.
    if (!showMetrics) return
    if (networkSsr != null || product.ssr != null || product.status != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // If only networkSsr is known, the product SSR is shown as 0.0, followed by the
            // network value after a slash.
            if (product.ssr != null || networkSsr != null) {
                ReportGlyph('\uf8b8', primary, 14)
                Text(reportDecimal(product.ssr ?: 0.0), color = success, fontFamily = storefrontFont, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                networkSsr?.let { Text("/ ${reportDecimal(it)}", color = secondary, fontFamily = storefrontFont, fontSize = 13.sp) }
            }
            product.status?.let { CatalogProductStatusChip(it, artDarkTheme()) }
        }
    }
    // Receipt date arrives as yyyy-MM-dd... and is shown as dd.MM.yyyy
    product.receiptDate?.take(10)?.takeIf { DATE.matches(it) }?.let { d ->
        val date = "${d.substring(8, 10)}.${d.substring(5, 7)}.${d.substring(0, 4)}"
        // This row needs a valid date, but the receipt quantity within it is optional.
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            product.receiptQuantity?.let {
                ReportGlyph('\uf61a', primary, 14)
                Text(stringResource(R.string.no_sales_receipt_quantity, stockQuantity(it.toDouble())), color = primary, fontFamily = storefrontFont, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            ReportGlyph('\uf62e', primary, 14)
            Text(date, color = primary, fontFamily = storefrontFont, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
/**
 * matches() requires the whole string to fit, so strings shorter than ten characters are rejected,
 * which keeps the substring ranges above in bounds.
 */
private val DATE = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")
