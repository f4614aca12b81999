/*
 * Renders a row of up to three metric tiles (stock, receipt quantity and receipt date) from a
 * StockActualizationState, showing only the fields contained in the given list. Each tile stacks a
 * label above a coloured glyph and its value. Tile tints and text colours follow palette.dark, and
 * font sizes are multiplied by nameScale. The receipt date is shortened when its first ten
 * characters parse as an ISO date.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable
internal fun ReportStoreMetrics(
    state: StockActualizationState,
    list: List<CatalogStoreField>,
    palette: TaskPalette,
    nameScale: Float,
) {
    // A parsed date becomes day.month.twoDigitYear without leading zeros. If parsing fails, the
    // raw string is shown unchanged. A null receiptDate stays null and later renders as a dash.
    val receiptDateText = state.receiptDate?.let {
        val d = runCatching { LocalDate.parse(it.take(10)) }.getOrNull()
        d?.let { "${it.dayOfMonth}.${it.monthValue}.${it.year % 100}" } ?: it
    }
    // The order here must match metricColors and metricGlyphs, because all three lists are read
    // with the same index i.
    val metrics = listOf(
        Triple(CatalogStoreField.Stock, R.string.task_stock_label, state.stock?.toString()),
        Triple(CatalogStoreField.ReceiptQuantity, R.string.illiquids_receipt_quantity, state.receiptQuantity?.toString()),
        Triple(CatalogStoreField.ReceiptDate, R.string.illiquids_receipt_date, receiptDateText),
    )
    val metricColors = listOf(
        Color(0xFF3B82F6),
        Color(0xFFF97316),
        Color(0xFF8B5CF6),
    )
    // Icon font glyphs for stock, receipt quantity and receipt date
    val metricGlyphs = listOf('\uf61b', '\uf4ed', '\uf5b0')
    // This returns before the Row when no field is selected, so no empty padded row is laid out.
    if (metrics.none { it.first in list }) return
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A skipped field leaves no gap. The remaining tiles split the width equally through
        // weight(1f).
        metrics.forEachIndexed { i, (field, labelRes, value) ->
            if (field !in list) return@forEachIndexed
            Column(
                Modifier
                    .weight(1f)
                    .background(
                        metricColors[i].copy(alpha = if (palette.dark) 0.12f else 0.07f),
                        RoundedCornerShape(8.dp),
                    )
                    .padding(horizontal = 4.dp, vertical = 5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    stringResource(labelRes),
                    color = if (palette.dark) Color.White.copy(alpha = 0.7f) else Color(0xFF6B7280),
                    fontSize = (10 * nameScale).sp,
                    lineHeight = (12 * nameScale).sp,
                    fontFamily = storefrontFont,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(2.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    ReportGlyph(metricGlyphs[i], metricColors[i], 12)
                    // weight(1f, fill = false) lets a long value shrink and ellipsize instead of
                    // pushing the glyph out of the tile.
                    Text(
                        value ?: "—",
                        modifier = Modifier.weight(1f, fill = false),
                        color = if (palette.dark) Color.White else Color(0xFF1C1C1E),
                        fontSize = (13 * nameScale).sp,
                        lineHeight = (14.7f * nameScale).sp,
                        fontFamily = storefrontFont,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
