/*
 * Renders one row of the no-sales report as a card. It first picks a visual state, then lays out
 * the product title, identity line, metrics, status indicators, a photo warning and a daily sales
 * table. NoSalesReportCard derives the card state once and uses it for the background, border and
 * shadow tint. It also attaches edit and menu callbacks to the whole card. ReportCardIndicators
 * reads the same row to draw status icons plus a quantity and depot line. Archived cards swap in
 * archive identity and historical metrics, and withhold the edit callback from every child that
 * accepts one.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

/**
 * Visual states of a report card; each value has its own background, border and shadow branch
 * below, and every archived card uses Unchecked.
 */
enum class NoSalesCardState {
    Checked,
    Deferred,
    Warehouse,
    Locked,
    Unchecked,
}

@Composable
fun NoSalesReportCard(
    row: NoSalesWireRow,
    product: NoSalesProduct?,
    showMetrics: Boolean,
    dailySales: NoSalesDailySales?,
    showsStoreTotal: Boolean,
    today: String,
    conflict: Boolean,
    edit: (() -> Unit)?,
    navigate: ((Boolean) -> Unit)?,
    salesMarkers: ReportSalesMarkers? = null,
    allowSubgroup: Boolean = true,
    archived: Boolean = false,
    archivedProduct: ArchiveHistoryProduct? = null,
    archiveSales: ArchiveSalesRows? = null,
    archiveOrigin: Boolean = false,
    modifier: Modifier = Modifier,
    openMenu: (() -> Unit)? = null,
    archiveAssignedStore: String? = null,
    archiveCheck: ArchiveCheckCard? = null,
    openArchivePhoto: (() -> Unit)? = null,
    archivedDeliveredQuantity: String? = null,
    hasLocalPhoto: Boolean = false,
    networkSsr: Double? = null,
    locked: Boolean = false,
) {
    val themeDark = artDarkTheme()
    val textColor = if (themeDark) Color(0xFFF2F2F7) else Color.Black
    val secondaryColor = Color(if (themeDark) 0xFFAEAEB2 else 0x993C3C43)
    // Order matters: archived is tested before locked, so an archived and locked row still shows
    // as Unchecked. Only when neither flag is set does the row compute its own state from today
    // and hasLocalPhoto.
    val cardState = when {
        archived -> NoSalesCardState.Unchecked
        locked -> NoSalesCardState.Locked
        else -> row.reportCardState(today, hasLocalPhoto)
    }
    // Exhaustive over the enum, like the border and shadow tables, so a new state needs a branch
    // in all three; each branch picks a dark or light variant.
    val backgroundColor = when (cardState) {
        NoSalesCardState.Checked -> Color(if (themeDark) 0xFF0D2B0D else 0xFFE8F5E9)
        NoSalesCardState.Deferred -> Color(if (themeDark) 0xFF2C2416 else 0xFFFFF8E1)
        NoSalesCardState.Warehouse -> Color(if (themeDark) 0xFF172030 else 0xFFEBF2FF)
        NoSalesCardState.Locked -> Color(if (themeDark) 0xFF2C2C2E else 0xFFE5E5EA)
        NoSalesCardState.Unchecked -> if (themeDark) Color(0xFF1C1C1E) else Color.White
    }
    val borderColor = when (cardState) {
        NoSalesCardState.Checked -> if (themeDark) Color(0xFF22C55E).copy(alpha = 0.6f) else Color(0xFF4ADE80)
        NoSalesCardState.Deferred -> (if (themeDark) Color(0xFFF97316) else Color(0xFFFDBA74)).copy(alpha = if (themeDark) 0.35f else 0.6f)
        NoSalesCardState.Warehouse -> (if (themeDark) Color(0xFF2563EB) else Color(0xFF93C5FD)).copy(alpha = if (themeDark) 0.4f else 0.6f)
        NoSalesCardState.Locked -> Color(if (themeDark) 0xFF48484A else 0xFFD1D1D6)
        NoSalesCardState.Unchecked -> Color(if (themeDark) 0xFF38383A else 0xFFE5E5EA)
    }
    val cardShape = RoundedCornerShape(16.dp)
    // Modifier order sets the layering: the shadow is drawn first, then background and border
    // share cardShape, then click handling, and padding comes last so the padded inner area is
    // clickable too.
    val cardBackground = modifier
        .fillMaxWidth()
        .dropShadow(
            shape = cardShape,
            shadow = Shadow(
                radius = 4.dp,
                color = when (cardState) {
                    NoSalesCardState.Checked -> Color(0xFF22C55E).copy(alpha = if (themeDark) 0.25f else 0.12f)
                    NoSalesCardState.Deferred -> Color(0xFFF97316).copy(alpha = if (themeDark) 0.25f else 0.12f)
                    NoSalesCardState.Warehouse -> Color(0xFF3B82F6).copy(alpha = if (themeDark) 0.25f else 0.12f)
                    NoSalesCardState.Locked -> Color(0xFF9E9E9E).copy(alpha = if (themeDark) 0.30f else 0.15f)
                    NoSalesCardState.Unchecked -> Color.Black.copy(alpha = if (themeDark) 0.30f else 0.06f)
                },
                offset = DpOffset(0.dp, 2.dp),
            ),
        )
        .background(backgroundColor, cardShape)
        .border(1.dp, borderColor, cardShape)
        .then(
            if (edit == null) {
                // With no edit callback the card gets no click handling at all, even when openMenu
                // is set.
                Modifier
            } else if (openMenu != null) {
                // Both callbacks present: a tap edits and a long press opens the menu, each with
                // its own accessibility label.
                Modifier.combinedClickable(
                    onClickLabel = stringResource(R.string.verification_edit),
                    role = Role.Button,
                    onLongClickLabel = stringResource(R.string.catalog_product_actions),
                    onLongClick = openMenu,
                    onClick = edit,
                )
            } else {
                // Edit only: a plain click with the same edit label, and no long press.
                Modifier.clickable(
                    onClickLabel = stringResource(R.string.verification_edit),
                    role = Role.Button,
                    onClick = edit,
                )
            },
        )
        .padding(if (archived) 13.dp else 12.dp)

    Column(modifier = cardBackground, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // An archived card without a sales table needs extra space at the bottom
                .padding(bottom = if (archived && archiveSales == null && dailySales == null) 8.dp else 0.dp)
                .reportCardSwipe(navigate, allowSubgroup),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The title falls back from the archived product name to the row's product name
                // and finally to productId.
                Text(
                    archivedProduct?.product?.name ?: row.productName ?: row.productId,
                    color = textColor,
                    fontSize = 16.sp,
                    lineHeight = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    fontFamily = if (archived) {
                        LocalArchiveCardFont.current
                    } else {
                        storefrontFont
                    },
                    letterSpacing = 0.sp,
                )
                // Archived branch: identity prefers the archived product's barcode over the row's
                // barcode.
                if (archived) {
                    ArchiveProductIdentity(
                        row.productId,
                        archivedProduct?.product?.barcode ?: row.barcode,
                        textColor,
                    )
                    // Historical metrics appear only when archiveCheck is given, and catalog
                    // metrics only when archivedProduct and its metrics are both non-null.
                    archiveCheck?.let { ArchiveHistoricalMetrics(it, textColor) }
                    archivedProduct?.let { archive ->
                        archive.metrics?.let { metrics ->
                            Column {
                                CatalogCardMetrics(
                                    archive.product,
                                    metrics,
                                    archiveAssignedStore,
                                    row.storeCode,
                                    TaskPalette(themeDark),
                                    true,
                                )
                            }
                        }
                    }
                } else {
                    // Splits the comma-joined barcode list and drops blanks. For example, "111,
                    // 222,,333" gives three codes and displays "111 (+2)". A single code is shown
                    // alone, and a null or blank barcode leaves out the barcode part entirely.
                    val barcodes = (row.barcode ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    val first = barcodes.firstOrNull()
                    Text(
                        stringResource(R.string.no_sales_card_article_short, row.productId) + (first?.let { " " + stringResource(R.string.no_sales_card_barcode_short, if (barcodes.size > 1) "$first (+${barcodes.size - 1})" else first) } ?: ""),
                        color = textColor.copy(alpha = 0.78f),
                        fontSize = 13.sp,
                        lineHeight = 16.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontFamily = storefrontFont,
                        letterSpacing = 0.sp,
                    )
                }
                // Runs for live and archived cards alike whenever product is non-null;
                // NoSalesCardMetrics itself draws nothing when showMetrics is false.
                product?.let { NoSalesCardMetrics(it, showMetrics, textColor, secondaryColor, networkSsr) }
                if (!archived) {
                    NoSalesChecker(row, today, secondaryColor)
                }
                if (conflict) Text(stringResource(R.string.verification_conflict), color = textColor, fontSize = 13.sp)
            }
            // The indicators sit to the right of the weighted text column; onEdit is cleared for
            // archived cards so the indicator row cannot open the editor.
            ReportCardIndicators(
                row = row,
                onArchivePhotoClick = openArchivePhoto,
                archived = archived,
                archivedDeliveredQuantity = archivedDeliveredQuantity,
                hasLocalPhoto = hasLocalPhoto,
                onEdit = if (archived) null else edit,
            )
        }
        // The photo warning never appears on archived cards, whatever needsReportPhotoWarning
        // would return.
        if (!archived && showsReportPhotoWarning(row, today, hasLocalPhoto)) NoSalesPhotoWarning(themeDark)
        // The table is shown when either live or archive sales exist, and its edit action is
        // withheld on archived cards.
        if (dailySales != null || archiveSales != null) {
            NoSalesDailySalesTable(
                dailySales,
                row.productId,
                row.storeCode,
                showsStoreTotal,
                salesMarkers,
                archiveSales,
                archiveOrigin,
                if (archived) null else edit,
            )
        }
    }
}

/**
 * Draws the status icons for a row in a fixed order: store placement, zero-quantity stores,
 * firmness, non-grocery, depth, compilation, then TPR. Each icon appears only when its field
 * qualifies. It then adds an optional quantity and depot line and always ends with a divider.
 */
@Composable
fun ReportCardIndicators(
    row: NoSalesWireRow,
    check: IlliquidsCheck? = null,
    onArchivePhotoClick: (() -> Unit)?,
    archived: Boolean,
    archivedDeliveredQuantity: String?,
    hasLocalPhoto: Boolean,
    onEdit: (() -> Unit)?,
) {
    val themeDark = LocalDarkTheme.current
    val red = if (themeDark) Color(0xFFFF6B6B) else Color(0xFFC62828)
    val amberColor = if (themeDark) Color(0xFFFFD54F) else Color(0xFFE65100)
    val indicatorCompilation = row.productCompilation
    val indicatorTpr = row.productTpr
    // A null, empty or whitespace-only explicit store draws nothing. Otherwise the tint comes from
    // the TPR value when that mapping yields a specified color, and falls back to the
    // out-of-status color.
    row.explicitStore?.trim()?.takeIf { it.isNotEmpty() }?.let {
        ReportCardPlacementIcon(
            icon = SponsoredNotificationBranchOutlineIcon,
            contentDescription = stringResource(R.string.verification_placement_store, it),
            color = row.productTpr?.let(::verificationTprIndicatorIconTint)?.takeUnless { it == Color.Unspecified } ?: verificationOutOfStatusColor(themeDark),
            filled = false,
        )
    }
    // One icon per listed store: "A, ,B" yields two icons, and the store code goes into each
    // content description.
    row.productZeroQtyStores?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.forEach {
        ReportCardPlacementIcon(
            icon = ZeroQtyStoreIcon,
            contentDescription = stringResource(R.string.verification_zero_qty_store, it),
            color = red,
        )
    }
    // Only the values "2" and "3" draw an icon; "3" counts as hard and is tinted red, while "2"
    // counts as medium and gets a fixed tint.
    row.productFirmness?.takeIf { it == "2" || it == "3" }?.let {
        val isHardFirmness = it == "3"
        ReportCardPlacementIcon(
            icon = FirmnessStatusIcon,
            contentDescription = if (isHardFirmness) {
                stringResource(R.string.verification_firmness_hard)
            } else {
                stringResource(R.string.verification_firmness_medium)
            },
            color = if (isHardFirmness) red else Color(0xFFE65100),
        )
    }
    // Any non-blank grocery value draws the block icon, whatever its content.
    if (!row.productGrocery.isNullOrBlank()) ReportCardPlacementIcon(
        icon = Icons.Filled.Block,
        contentDescription = stringResource(R.string.verification_non_grocery),
        color = red,
    )
    // Drawn only when positiveIntOrNull returns a value; Color.Unspecified makes Icon apply no
    // tint, so the depth bars keep their own colors.
    row.depth?.positiveIntOrNull()?.let { d ->
        ReportCardPlacementIcon(depthBarsIcon(d), stringResource(R.string.verification_depth_filter, d), Color.Unspecified)
    }
    if (indicatorCompilation) {
        ReportCardPlacementIcon(DemoStatusIcon, stringResource(R.string.verification_compilation), amberColor)
    }
    if (indicatorTpr != null) {
        TaskTprActionIcon(
            indicatorTpr,
            if (themeDark) Color.White.copy(alpha = 0.88f) else Color.Black.copy(alpha = 0.82f),
        )
    }
    // The quantity and depot line appears only for archived cards or when a photo or edit callback
    // exists.
    if (onArchivePhotoClick != null || archived || onEdit != null) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                legacyQuantityText(row.quantity, ""),
                color = Color(255, 140, 0),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.weight(1f))
            // The text prefers depotCode over nsUnit, but the color is always derived from
            // depotCode, even when nsUnit supplies the text.
            val depot = row.depotCode ?: row.nsUnit
            depot?.takeIf { it.isNotBlank() }?.let {
                val depotColor = verificationDepotColor(row.depotCode, themeDark)
                Text(it, color = depotColor, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
    // Drawn unconditionally, so every indicator block ends with a divider.
    HorizontalDivider(color = Color.White.copy(alpha = 0.10f))
}

/**
 * All placement icons share a fixed 18dp size; the content description carries the meaning for
 * accessibility.
 */
@Composable
private fun ReportCardPlacementIcon(
    icon: ImageVector,
    contentDescription: String,
    color: Color,
    filled: Boolean = true,
) {
    Icon(
        imageVector = icon,
        contentDescription = contentDescription,
        tint = color,
        modifier = Modifier.size(18.dp),
    )
}

/**
 * Builds one ellipsized metrics line plus optional pills from the product's residuals and SSR
 * days. It returns early without drawing anything when showMetrics is false.
 */
@Composable
private fun NoSalesCardMetrics(
    product: NoSalesProduct,
    showMetrics: Boolean,
    textColor: Color,
    secondaryColor: Color,
    networkSsrPercent: Double? = null,
) {
    if (!showMetrics) return
    // Співвідношення залишків сусідів до наших; без наших залишків його немає
    val needRatio = product.metrics.ourResidual12to18.takeIf { it > 0 }?.let { product.metrics.otherResiduals.toDouble() / it }
    // The advertising pill appears when any of our offers has exactly the kind string "акція".
    if (product.ourOffers.any { it.kind == "акція" }) ReportCardPill("Реклама", AASponsoredType)
    // A zero or negative own residual shows the error pill; that is the same case where needRatio
    // is null.
    if (product.metrics.ourResidual12to18 <= 0) ReportCardPill("Не в успішній", AA.error)
    // «-сусіди ... d» лише якщо у сусідів не менше, ніж у нас
    val neighborRemainder = needRatio?.takeIf { it >= 1.0 }?.let { "(-сусіди ${product.metrics.otherResiduals - product.metrics.ourResidual12to18} d)" } ?: ""
    // Example: ourResidual12to18 = 4 and otherResiduals = 10 give a ratio of 2.5, which is at
    // least 1, so the remainder is 6. The line reads "Потр -10 (2.50×) (-сусіди 6 d) ССР …d". With
    // ourResidual12to18 = 0 the ratio segment is dropped entirely.
    val metricLabels = buildList {
        add("Потр -" + product.metrics.otherResiduals)
        needRatio?.let { add("(" + String.format("%.2f×", it) + ") $neighborRemainder") }
        add("ССР " + product.metrics.ssrDays + "d")
        // The network SSR segment is added only for percentages of 1.0 or more; null or smaller
        // values are skipped.
        networkSsrPercent?.takeIf { it >= 1.0 }?.let { add("(cc " + network_project.verification_app.appSsrPctString(it) + ")") }
    }
    Text(metricLabels.joinToString(" "), color = textColor, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * Thin wrapper so the card's warning condition has a single named entry point; it returns
 * needsReportPhotoWarning unchanged.
 */
private fun showsReportPhotoWarning(
    row: NoSalesWireRow,
    today: String,
    hasLocalPhoto: Boolean,
): Boolean {
    return needsReportPhotoWarning(row, today, hasLocalPhoto)
}

@Composable
private fun NoSalesPhotoWarning(themeDark: Boolean) {
    val pink = if (themeDark) Color(0xFFF48FB1) else Color(0xFFC2185B)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (themeDark) Color(0xFF4A1E2B) else Color(0xFFFCE4EC), RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The same string serves as the icon's content description and the visible label.
        Icon(PhotoIndicatorIcon, stringResource(R.string.verification_photo_needed), Modifier.size(17.dp), pink)
        Text(stringResource(R.string.verification_photo_needed), color = pink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun NoSalesChecker(row: NoSalesWireRow, today: String, color: Color) {
    // Shows when the row was checked, formatted relative to today; the dark-theme flag is passed
    // through to the text helper.
    val checkedAt = verificationCheckedAtText(row)
    Text(verificationCheckVisibilityText(checkedAt, today, LocalDarkTheme.current), color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
