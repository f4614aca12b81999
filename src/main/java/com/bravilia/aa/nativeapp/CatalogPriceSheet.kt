/*
 * Shows how one product's price compares across stores, using a CatalogPriceComparison. It comes
 * in two forms: CatalogPriceSheet lists every quote, and CatalogPricePanel is a compact summary
 * whose tap calls open. Both treat comparison.store as the reference store. Each uses
 * priceDifference to label every other store with a signed, coloured percentage taken from
 * comparison.percent. Amounts are formatted with catalogPriceMoney inside the amount string
 * resource.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal

/**
 * Prices of one product in every allowed store, cheapest first: each store's price, its stock and
 * how far it lies from the selected store's price.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CatalogPriceSheet(comparison: CatalogPriceComparison, unit: String?, palette: TaskPalette, close: () -> Unit) {
    ModalBottomSheet(onDismissRequest = close, containerColor = palette.card) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            Text(stringResource(R.string.catalog_filter_price), color = palette.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = storefrontFont)
            LazyColumn(Modifier.padding(top = 12.dp)) {
                // Rows follow the order of comparison.quotes and are keyed by store code. Codes
                // must therefore be unique, since LazyColumn rejects duplicate keys.
                items(comparison.quotes, key = { it.code }) { quote ->
                    val own = quote.code == comparison.store
                    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // The reference store's title is bold and the others are medium, so
                            // the user's own row stands out.
                            Text(
                                quote.title,
                                color = palette.ink,
                                fontSize = 15.sp,
                                fontWeight = if (own) FontWeight.Bold else FontWeight.Medium,
                                fontFamily = storefrontFont,
                            )
                            // Stock is printed without trailing zeros, followed by the unit when
                            // one is known. For example, 12.0 with unit "pcs" gives "12 pcs", 2.50
                            // with no unit gives "2.5", and a null stock shows a dash.
                            Text(
                                quote.stock?.let { stock -> listOfNotNull(BigDecimal.valueOf(stock).stripTrailingZeros().toPlainString(), unit).joinToString(" ") } ?: "—",
                                color = palette.muted,
                                fontSize = 13.sp,
                                fontFamily = storefrontFont,
                            )
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text(stringResource(R.string.catalog_price_amount, catalogPriceMoney(quote.cents)), color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont)
                            // No label is drawn for the reference store or when no percent can be
                            // computed.
                            priceDifference(comparison, quote)?.let { (text, color) -> Text(text, color = color, fontSize = 12.sp, fontFamily = storefrontFont) }
                        }
                    }
                    HorizontalDivider(color = palette.border)
                }
            }
        }
    }
}

/** The selected store's price with the cheapest in-stock alternative below it; tapping opens [open]. */
@Composable
internal fun CatalogPricePanel(comparison: CatalogPriceComparison, palette: TaskPalette, open: () -> Unit) {
    // The first alternative is presented as the cheapest, so alternatives must arrive sorted by
    // price.
    val selected = comparison.selected
    val cheapest = comparison.alternatives.firstOrNull()
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .clickable(role = Role.Button, onClick = open),
    ) {
        // Each line is skipped when its quote is missing. With neither quote, only an empty
        // clickable column remains.
        selected?.let {
            Text(
                stringResource(R.string.catalog_price_summary, it.title, stringResource(R.string.catalog_price_amount, catalogPriceMoney(it.cents))),
                color = palette.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = storefrontFont,
            )
        }
        cheapest?.let { quote ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    stringResource(R.string.catalog_price_summary, quote.title, stringResource(R.string.catalog_price_amount, catalogPriceMoney(quote.cents))),
                    color = palette.muted,
                    fontSize = 13.sp,
                    fontFamily = storefrontFont,
                )
                // Uses the same difference label as the sheet, placed after the alternative's
                // price.
                priceDifference(comparison, quote)?.let { (text, color) -> Text(text, color = color, fontSize = 13.sp, fontFamily = storefrontFont) }
            }
        }
    }
}

/** "+12,5%" in red for a dearer store, "−3,0%" in green for a cheaper one; null for the selected store. */
private fun priceDifference(comparison: CatalogPriceComparison, quote: CatalogPriceQuote): Pair<String, Color>? {
    // The reference store never gets a label, whatever percent would return for it.
    if (quote.code == comparison.store) return null
    // A null percent means no label at all.
    val percent = comparison.percent(quote) ?: return null
    return when {
        // A positive difference gets a plus and red, a negative one a typographic minus and green,
        // and exactly zero shows grey "0%".
        percent > 0 -> "+${catalogPricePercent(percent)}%" to Color(0xFFEF4444)
        percent < 0 -> "−${catalogPricePercent(percent)}%" to Color(0xFF22C55E)
        else -> "0%" to Color(0xFF8E8E93)
    }
}
