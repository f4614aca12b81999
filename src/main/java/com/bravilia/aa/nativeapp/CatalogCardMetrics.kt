/*
 * Lays out per-store metric lines for a catalog card from the card data's stock states and ranks.
 * The store list and the visible fields are worked out first. Each store's line is then formatted
 * through metricValue and plainNumber, with a dash when nothing is known. A network-wide rank and
 * the optional badge follow.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * A search card's store metrics: for the assigned store and the selected one (only the selected
 * one when [exclusiveReportSelection]) a line of the visible fields and the store's sales rank,
 * then the network rank. [priceSearch] puts the price first. [badge] closes the block.
 */
@Composable
internal fun CatalogCardMetrics(
    product: CatalogProduct,
    data: CatalogSearchCardData,
    assigned: String?,
    selected: String?,
    palette: TaskPalette,
    exclusiveReportSelection: Boolean = false,
    priceSearch: Boolean = false,
    badge: (@Composable () -> Unit)? = null,
) {
    // Blank and duplicate stores are dropped, so assigned "A" and selected "A" give one line.
    // Exclusive selection with a blank selected store falls back to the assigned store alone.
    val stores = (if (exclusiveReportSelection && !selected.isNullOrBlank()) listOf(selected) else listOfNotNull(assigned, selected))
        .filter { it.isNotBlank() }
        .distinct()
    // Fields keep the enum's order without Absence. sortedBy on a Boolean puts Price (false) first
    // and, being stable, keeps the others in their order.
    val fields = CatalogStoreField.entries.filter { it in data.fields && it != CatalogStoreField.Absence }
        .let { visible -> if (priceSearch) visible.sortedBy { it != CatalogStoreField.Price } else visible }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        stores.forEach { store ->
            val state = data.states.firstOrNull { it.store == store && it.productId == product.id } ?: data.states.firstOrNull { it.store == store }
            val values = fields.mapNotNull { field -> state?.let { metricValue(it, field) }?.let { "${field.shortTitle} $it" } }
            // A rank reads as place over total, e.g. place 3 of 40 gives №3/40.
            val rank = data.ranks[store]?.let { "№${it.place}/${it.total}" }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(store, color = palette.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = storefrontFont)
                Text(
                    (values + listOfNotNull(rank)).ifEmpty { listOf("—") }.joinToString(" · "),
                    color = palette.ink.copy(alpha = .78f),
                    fontSize = 13.sp,
                    fontFamily = storefrontFont,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The rank stored under the null key is the network-wide one.
        data.ranks[null]?.let { rank ->
            Text("Сеть №${rank.place}/${rank.total}", color = palette.muted, fontSize = 12.sp, fontFamily = storefrontFont)
        }
        badge?.invoke()
    }
}

/**
 * Blank strings count as missing, so that field is left out of the line.
 */
private fun metricValue(state: StockActualizationState, field: CatalogStoreField): String? = when (field) {
    CatalogStoreField.Stock -> state.stock?.let(::plainNumber)
    CatalogStoreField.Price -> state.price?.let { "${plainNumber(it)} ₽" }
    // Markup is held as a fraction: 0.255 becomes 25.5%.
    CatalogStoreField.Markup -> state.markup?.let { "${plainNumber(it * 100)}%" }
    CatalogStoreField.Minimum -> state.minimum?.let(::plainNumber)
    CatalogStoreField.StockDays -> state.stockDays?.let(::plainNumber)
    CatalogStoreField.Ssr -> state.ssr?.let(::plainNumber)
    CatalogStoreField.Margin -> state.margin
    CatalogStoreField.Status -> state.status
    CatalogStoreField.ClusterStatus -> state.clusterStatus
    CatalogStoreField.ReceiptDate -> state.receiptDate
    CatalogStoreField.ReceiptQuantity -> state.receiptQuantity?.let(::plainNumber)
    CatalogStoreField.ReceiptPrice -> state.receiptPrice?.let { "${plainNumber(it)} ₽" }
    CatalogStoreField.Supplier -> state.supplier
    CatalogStoreField.RequestDate -> state.requestDate
    CatalogStoreField.RequestQuantity -> state.requestQuantity?.let(::plainNumber)
    CatalogStoreField.RequestSupplier -> state.requestSupplier
    CatalogStoreField.Absence -> state.absence
}?.takeIf { it.isNotBlank() }

/**
 * Returns null for NaN or infinity. Otherwise it rounds half up to two decimals and drops trailing
 * zeros, e.g. 12.345 gives 12.35 and 4.0 gives 4. toPlainString keeps 100 from printing as 1E+2.
 */
private fun plainNumber(value: Double): String? =
    value.takeIf { it.isFinite() }?.let { BigDecimal.valueOf(it).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() }
