/*
 * Renders one past illiquids position as a rounded, shadowed Compose card. A header row pairs a
 * text column (name, identity, optional metrics) with the indicator block. Swiping the header asks
 * the session model to open the history catalog for the position's check, and an enabled photo
 * indicator asks it to select that check's photo. Archive data passed in optional parameters wins
 * over the position's own name and adds metrics, and archive sales rows add a daily sales table
 * under the header.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one historical illiquids position card: its product name and identity, metrics,
// photo action, indicators and the daily sales table.
@Composable
fun HistoricalIlliquidsPosition(
    item: IlliquidsPosition,
    palette: TaskPalette,
    organization: String,
    model: SessionViewModel,
    assignedStore: String?,
    markers: ReportSalesMarkers? = null,
    showOrigin: Boolean = true,
    archivedProduct: ArchiveHistoryProduct? = null,
    archiveSales: ArchiveSalesRows? = null,
    modifier: Modifier = Modifier,
    archiveCheck: ArchiveCheckCard? = null,
) {
    // Nothing is drawn for a position without a check.
    val check = item.check ?: return
    // One shape is shared by shadow, background and border so all three follow the same 16dp
    // corners.
    val shape = RoundedCornerShape(16.dp)
    // Dark palettes get a darker border and a stronger shadow (alpha 0.3 against 0.06 in light
    // mode).
    val borderColor = Color(if (palette.dark) 0xFF38383A else 0xFFE5E5EA)
    Column(
        modifier
            .fillMaxWidth()
            .dropShadow(
                shape,
                Shadow(
                    radius = 4.dp,
                    color = Color.Black.copy(alpha = if (palette.dark) 0.3f else 0.06f),
                    offset = DpOffset(0.dp, 2.dp),
                ),
            )
            .background(palette.card, shape)
            .border(1.dp, borderColor, shape)
            .padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The 8dp bottom padding applies only when no sales table follows; with a table, the
        // column's 8dp spacing already separates the two.
        Row(
            Modifier.fillMaxWidth().padding(bottom = if (archiveSales == null) 8.dp else 0.dp).reportCardSwipe(
                { model.openIlliquidsHistoryCatalog(check) },
                false,
            ),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1 gives this column the width left after the indicators are measured, so they
            // stay at their own width on the right.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The archived product's name is preferred over the position's own name, and long
                // names are cut with an ellipsis after two lines.
                Text(
                    archivedProduct?.product?.name ?: item.name,
                    color = palette.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = LocalArchiveCardFont.current,
                    letterSpacing = 0.sp,
                    lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // The barcode comes only from the archived product, so it is null when none is
                // passed.
                ArchiveProductIdentity(item.article, archivedProduct?.product?.barcode, palette.ink)
                if (archiveCheck != null) ArchiveHistoricalMetrics(archiveCheck, palette.ink)
                // Catalog metrics are drawn only when both the archived product and its metrics
                // are present.
                archivedProduct?.metrics?.let { metrics ->
                    Column(verticalArrangement = Arrangement.Top) {
                        CatalogCardMetrics(archivedProduct.product, metrics, assignedStore, item.store, palette, true)
                    }
                }
            }
            // The photo action is offered only when the check has a media path.
            val onPhoto: (() -> Unit)? =
                if (check.photoEligible && illiquidsMediaPath("https://media-host.example", organization, check) != null) {
                    { model.selectIlliquidsHistoryPhoto(check) }
                } else {
                    null
                }
            // A null onPhoto hands the indicators no photo action.
            ReportCardIndicators(check.archiveReportRow(), check, onPhoto)
        }
        if (archiveSales != null) {
            // The table is keyed by the position's article and store and shows the given archive
            // rows, markers and origin flag.
            NoSalesDailySalesTable(null, item.article, item.store, true, markers, archiveSales, showOrigin)
        }
    }
}
