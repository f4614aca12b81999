/*
 * Builds a rounded, shadowed product card in Compose. The title row comes first and, when a toggle
 * callback is given, the whole row becomes a button that expands or collapses the details. After
 * that row the card stops unless metadata is shown or a toggle exists. Otherwise it adds a
 * barcode/SKU row, then category, subgroups, manager and price when metadata is on, and finally
 * store metrics whenever a stock state is supplied. The name, first barcode and SKU each pass
 * their value to pickLookup through catalogLookupPress.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Identity card of a catalog product: its name, barcodes, SKU and, when
// metadata is shown, category, subgroups, manager, price and store metrics.
@Composable
internal fun CatalogIdentityCard(
    product: CatalogProduct,
    palette: TaskPalette,
    lookupLabel: String,
    nameScale: Float,
    showMetadata: Boolean,
    reportToggle: (() -> Unit)? = null,
    regularTitle: Boolean = false,
    reportStock: StockActualizationState? = null,
    reportFields: List<CatalogStoreField> = emptyList(),
    pickLookup: (String) -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // Splits the comma-separated barcode field, trimming each entry and dropping blanks, so "111,
    // ,222" gives ["111", "222"] and an empty field gives an empty list.
    val barcodes = product.barcode.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    // The article text becomes the whole card's content description in the semantics block below.
    val article = stringResource(R.string.product_article, product.id)
    // Also passed to every identity field, so the title and the fields share one text colour per
    // theme.
    val titleColor = if (palette.dark) Color.White else Color(0xFF1C1C1E)
    // The shadow is applied before clip so it is drawn outside the rounded shape. Background and
    // padding come after clip, so the fill follows the corners and the content sits inside it.
    Column(
        Modifier
            .fillMaxWidth()
            .dropShadow(
                shape,
                Shadow(
                    radius = 12.dp,
                    color = Color.Black.copy(alpha = if (palette.dark) 0.3f else 0.06f),
                    offset = DpOffset(0.dp, 4.dp),
                ),
            )
            .clip(shape)
            .background(palette.card)
            .padding(14.dp)
            .semantics { contentDescription = article },
    ) {
        // Computed from the current state, so the same text serves as the row's click label and as
        // the glyph's description.
        val toggleLabel =
            stringResource(
                if (showMetadata) R.string.illiquids_hide_product_details
                else R.string.illiquids_show_product_details,
            )
        // With no toggle callback the row stays a plain, non-clickable layout.
        val toggleModifier =
            if (reportToggle == null) {
                Modifier
            } else {
                Modifier.clickable(
                    onClickLabel = toggleLabel,
                    role = Role.Button,
                    onClick = reportToggle,
                )
            }
        Row(
            Modifier.fillMaxWidth().then(toggleModifier),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Size scales linearly: a nameScale of 1.2 gives 18sp text with a 21sp line height.
            // The title is bold only when a toggle exists and regularTitle is false. It allows 2
            // lines when collapsed with a toggle and 3 lines otherwise.
            Text(
                text = product.name,
                modifier = Modifier.weight(1f).catalogLookupPress(lookupLabel, product.name, pickLookup),
                color = titleColor,
                fontSize = (15 * nameScale).sp,
                fontWeight = if (reportToggle != null && !regularTitle) FontWeight.Bold else FontWeight.Medium,
                fontFamily = storefrontFont,
                letterSpacing = (-0.3).sp,
                lineHeight = (nameScale * 17.5).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (!showMetadata && reportToggle != null) 2 else 3,
            )
            if (reportToggle != null) {
                Box(
                    Modifier
                        .size(18.dp)
                        .background(palette.muted, CircleShape)
                        .semantics { contentDescription = toggleLabel },
                    contentAlignment = Alignment.Center,
                ) {
                    // The glyph changes with showMetadata, so the icon reflects whether details
                    // are expanded.
                    ReportGlyph(if (showMetadata) '\uf5e5' else '\uf5d5', palette.card, 11)
                }
            }
        }
        // Without a toggle and without metadata only the title row is shown.
        if (!showMetadata && reportToggle == null) return@Column
        // Reached when metadata is shown or a toggle exists, so a collapsed card with a toggle
        // still shows barcodes, SKU and metrics.
        Spacer(Modifier.height(4.dp))
        // The row is skipped entirely when there are no barcodes and no SKU, which avoids an empty
        // spaced row.
        if (barcodes.isNotEmpty() || product.sku != null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (barcodes.isNotEmpty()) {
                    val firstBarcode = barcodes.first()
                    // With barcodes 111, 222 and 333 the visible text is "111 (+2)", while the
                    // description lists all three. A press looks up only the first barcode.
                    val barcodeText =
                        if (barcodes.size > 1) "$firstBarcode (+${barcodes.size - 1})" else firstBarcode
                    val barcodeDescription =
                        stringResource(R.string.product_barcode, barcodes.joinToString(", "))
                    CatalogIdentityField(
                        '\uf586',
                        Color(0xFF3B82F6),
                        barcodeText,
                        titleColor,
                        palette.dark,
                        Modifier
                            .weight(1f)
                            .semantics { contentDescription = barcodeDescription }
                            .catalogLookupPress(lookupLabel, firstBarcode, pickLookup),
                        1,
                    )
                }
                // Both fields take weight 1f, so when a barcode and a SKU are present they split
                // the row evenly.
                product.sku?.let { sku ->
                    CatalogIdentityField(
                        '\uf48c',
                        Color(0xFF8B5CF6),
                        sku,
                        titleColor,
                        palette.dark,
                        Modifier.weight(1f).catalogLookupPress(lookupLabel, sku, pickLookup),
                        1,
                    )
                }
            }
        }
        // These fields appear only when expanded, unlike the barcode row and the metrics.
        if (showMetadata) {
            product.category?.let { category ->
                CatalogIdentityField('\uf3c9', Color(0xFFF97316), category, titleColor, palette.dark)
            }
            // Null subgroups are dropped, so two values show as "A / B" and a single value shows
            // alone.
            val subgroups = listOfNotNull(product.subgroup1, product.subgroup2)
            if (subgroups.isNotEmpty()) {
                CatalogIdentityField(
                    '\uf914',
                    Color(0xFF22C55E),
                    subgroups.joinToString(" / "),
                    titleColor,
                    palette.dark,
                )
            }
            product.manager?.let { manager ->
                CatalogIdentityField('\uf419', Color(0xFF6366F1), manager, titleColor, palette.dark)
            }
            // Price is shown only when a stock state exists and Price is among the requested
            // fields. A null price renders as an em dash.
            if (reportStock != null && CatalogStoreField.Price in reportFields) {
                val price =
                    reportStock.price?.let { stringResource(R.string.catalog_price_amount, it.toString()) }
                        ?: "\u2014"
                CatalogIdentityField(
                    '$',
                    Color(0xFF22C55E),
                    stringResource(
                        R.string.catalog_price_summary,
                        stringResource(R.string.catalog_sort_price),
                        price,
                    ),
                    titleColor,
                    palette.dark,
                )
            }
        }
        // Metrics depend only on a stock state being present, not on showMetadata, so they also
        // appear in the collapsed view that has a toggle.
        if (reportStock != null) {
            ReportStoreMetrics(reportStock, reportFields, palette, nameScale)
        }
    }
}
