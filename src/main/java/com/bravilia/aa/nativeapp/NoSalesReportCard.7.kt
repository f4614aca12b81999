/*
 * Draws the right-hand column of square status tiles for one no-sales report row, covering
 * display, price tag, availability, an optional quarantine tile and photo. ReportCardIndicators
 * first turns the row, the optional archive history and the caller's flags into ReportIndicator
 * values. It then draws each one with its count, side badges, click handling and accessibility
 * text. Archived mode uses its own palette, opaque blended backgrounds and no borders.
 * reportDecimal formats a Double to two decimals with Locale.ROOT, so the decimal separator does
 * not follow the device locale.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

import java.util.Locale

// This excerpt is part 7 of 8 of the file NoSalesReportCard.kt. It holds the
// indicator column of a no-sales report card and a number-formatting helper.
// Members used here but declared in other parts:
//   private fun NoSalesWireRow.requiresReportPhoto(hasLocalPhoto: Boolean): Boolean
//   @Composable private fun PrintRequestBadge(String, Boolean)
//   @Composable private fun WarehouseRequestBadge(String)
//   private fun BigDecimal.requestLabel(): String
internal fun Double.reportDecimal(): String =
    "%.2f".format(Locale.ROOT, this)

/**
 * The archived flag defaults to true whenever history is passed, but callers may override it. A
 * null openArchivePhoto or editInspection leaves the matching tiles without a click action.
 */
@Composable
fun ReportCardIndicators(
    row: NoSalesWireRow,
    history: IlliquidsCheck? = null,
    openArchivePhoto: (() -> Unit)? = null,
    archived: Boolean = history != null,
    archivedDeliveredQuantity: String? = null,
    hasLocalPhoto: Boolean = false,
    editInspection: (() -> Unit)? = null,
) {
    // The dark flag picks between the light and dark colour variants. In archived mode the archive
    // colour is chosen first, whatever the theme.
    val dark = artDarkTheme()
    val muted = Color(0xFF8E8E93)
    val positive = Color(if (archived) 0xFF22C55E
    else if (dark) 0xFF30D158
    else 0xFF34C759)
    val negative = Color(if (archived) 0xFFEF4444
    else if (dark) 0xFFFF453A
    else 0xFFFF3B30)
    // The info colour has no archive variant, so it only follows the theme.
    val info = Color(if (dark) 0xFF0A84FF else 0xFF007AFF)
    val warning = Color(if (archived) 0xFFF97316
    else if (dark) 0xFFFF9F0A
    else 0xFFFF9500)
    // Archived rows count as inspected even without checkedAt. When this is false, showcase and
    // priceTag are ignored below, so those tiles show their muted unchecked state.
    val inspectionDone = archived || !row.checkedAt.isNullOrBlank()

    val showcase = if (inspectionDone) row.showcase else null
    // Only codes 0 to 3 are recognised. Null or any other value gives a muted unchecked tile,
    // whose icon differs between archived and live mode.
    val showcaseIndicator = when (showcase) {
        0 -> ReportIndicator('\uf405', negative, R.string.no_sales_card_display_missing)
        1 -> ReportIndicator('\uf424', positive, R.string.verification_visible)
        2 -> ReportIndicator('\uf8e7', info, R.string.verification_mixed)
        3 -> ReportIndicator('\uf662', warning, R.string.verification_hidden)
        else -> ReportIndicator(
            if (archived) '\uf662' else '\uf424',
            muted,
            R.string.no_sales_card_display_unchecked,
        )
    }
    val priceTag = if (inspectionDone) row.priceTag else null
    // Only 0 and 1 are recognised, and anything else is shown as unchecked.
    val priceTagIndicator = when (priceTag) {
        0 -> ReportIndicator('\uf405', negative, R.string.no_sales_card_tag_wrong)
        1 -> ReportIndicator('\uf3fe', positive, R.string.no_sales_card_tag_correct)
        else -> ReportIndicator('\uf48c', muted, R.string.no_sales_card_tag_unchecked)
    }

    val availability = row.availability
    // The request quantity is kept only if it is strictly positive and the picking is collected or
    // the status equals the literal "Выставлен". A quantity of 0, a negative quantity or any other
    // status gives null.
    val deliveredRequest = row.reportRequestQuantity()?.takeIf {
        it.signum() == 1 && (row.pickingCollected == true || row.requestStatus == "Выставлен")
    }
    val deliveredQuantity = deliveredRequest?.requestLabel()
    // The first matching branch wins, so delivery states take precedence over inspection and stock
    // checks.
    val availabilityIndicator = when {
        archived && (row.requestStatus == "Выставлен" || archivedDeliveredQuantity != null) -> {
            ReportIndicator(
                when {
                    (availability ?: 0) > 0 -> '\uf5c4'
                    // In this branch a positive availability takes the first icon. A null or
                    // negative value takes the second icon, and exactly 0 takes the third. For
                    // example, 3, -1 and 0 give three different glyphs.
                    availability == null || availability != 0 -> '\uf3f7'
                    else -> '\uf5c0'
                },
                positive,
                R.string.no_sales_card_delivered,
            )
        }

        // A live row with a delivered request gets "delivered" for the literal status and
        // "collected" otherwise.
        deliveredQuantity != null -> ReportIndicator(
            '\uf3f7', positive,
            if (row.requestStatus == "Выставлен") {
                R.string.no_sales_card_delivered
            } else {
                R.string.no_sales_card_collected
            },
        )

        // Later branches judge stock only when the row is archived or the display code is null or
        // 0. A live row with display code 1 to 3 falls to the final neutral positive tile.
        !inspectionDone || (archived && availability == null) ->
            ReportIndicator('\uf3f7', muted, R.string.no_sales_card_availability)

        (archived || row.showcase == null || row.showcase == 0) && (availability
            ?: 0) > 0 -> ReportIndicator('\uf5c4', positive, R.string.no_sales_card_available)

        (archived || row.showcase == null || row.showcase == 0) && availability == 0 ->
            ReportIndicator('\uf5c0', negative, R.string.no_sales_card_unavailable)

        else -> ReportIndicator('\uf3f7', positive, R.string.no_sales_card_availability)
    }

    // An archive photo callback counts as having a photo, whatever the row says. Otherwise the row
    // must be inspected and have a local photo or a non-blank photo URL.
    val hasPhoto = if (openArchivePhoto != null) true
    else inspectionDone && (hasLocalPhoto || !row.photoUrl.isNullOrBlank())
    // A photo is never mandatory in archived mode.
    val mandatoryPhoto = !archived && row.requiresReportPhoto(hasLocalPhoto)
    // An existing photo outranks the mandatory check, so the red required tile appears only when a
    // photo is missing.
    val photoIndicator = when {
        hasPhoto -> ReportIndicator(
            '\uf3f5', positive,
            if (openArchivePhoto != null) R.string.archive_photo_preview
            else R.string.no_sales_card_with_photo
        )

        mandatoryPhoto -> ReportIndicator('\uf3f6', Color(0xFFEF4444), R.string.no_sales_card_photo_required)
        else -> ReportIndicator('\uf3f5', muted, R.string.no_sales_filter_without_photo)
    }

    // The print badge text is the trimmed price-tag type. It is shown only when the tag was marked
    // wrong (code 0) and the text is not blank.
    val printLabel = row.priceTagType?.trim()?.takeIf {
        it.isNotEmpty() && row.priceTag == 0
    }
    // Unlike deliveredRequest, this quantity has no sign check; it is gated only by the request
    // filter.
    val requestedQuantity = row.reportRequestQuantity()
        ?.takeIf { NoSalesFilter.Request.matches(row) }
        ?.requestLabel()
    // Quarantine codes 1, 2 and 3 carry the counts 2, 4 and 5. Any other code, or having no
    // history, gives null.
    val quarantineIndicator = when (history?.quarantine) {
        1 -> ReportIndicator('\uf4be', warning, R.string.illiquids_quarantine_two, 2L)
        2 -> ReportIndicator('\uf4be', warning, R.string.illiquids_quarantine_four, 4L)
        3 -> ReportIndicator('\uf4be', warning, R.string.illiquids_quarantine_five, 5L)
        else -> null
    }
    // The tile order is fixed. Only the quarantine tile can be null and dropped.
    val indicators = listOfNotNull(
        showcaseIndicator,
        priceTagIndicator,
        availabilityIndicator,
        quarantineIndicator,
        photoIndicator,
    )

    Column(
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.End,
    ) {
        indicators.forEach { indicator ->
            val displayedCount = when {
                // On the availability tile, the caller's archived quantity wins over the live
                // delivered quantity. Other tiles use their own count, which here only the
                // quarantine tile has.
                indicator == availabilityIndicator -> archivedDeliveredQuantity
                    ?: deliveredQuantity

                else -> indicator.count?.toString()
            }
            // The combined label, with the warehouse count, is used only for an archived
            // availability tile that has a count.
            val accessibilityLabel =
                if (indicator == availabilityIndicator && archived && displayedCount != null) {
                    stringResource(
                        R.string.no_sales_card_archive_warehouse_count,
                        stringResource(indicator.label),
                        displayedCount,
                    )
                } else {
                    stringResource(indicator.label)
                }
            val required = indicator == photoIndicator && mandatoryPhoto
            val shape = RoundedCornerShape(8.dp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The badge sits to the left of the price-tag tile and also receives whether a
                // photo exists.
                if (indicator == priceTagIndicator && printLabel != null) {
                    PrintRequestBadge(printLabel, hasPhoto)
                }
                // The warehouse request badge is shown only on live rows.
                if (!archived && indicator == availabilityIndicator && requestedQuantity != null) {
                    WarehouseRequestBadge(requestedQuantity)
                }
                // The photo tile opens the archive photo when that callback exists. Otherwise
                // every tile, including the photo tile, opens editInspection if it is given.
                val clickModifier = when {
                    indicator == photoIndicator && openArchivePhoto != null ->
                        Modifier.clickable(role = Role.Button, onClick = openArchivePhoto)
                    editInspection != null -> Modifier.clickable(
                        role = Role.Button,
                        onClick = editInspection,
                    )
                    else -> Modifier
                }
                // Here && binds tighter than ||, so the stronger 0.18 tint applies to the required
                // photo tile or to archived tiles in the dark theme.
                val surfaceAlpha = if (required || archived && dark) 0.18F else 0.12F
                // Archived tiles blend each channel by hand into an opaque colour. For example, a
                // red channel of 1.0 at alpha 0.18 over the dark base gives 0.18 × 1.0 + 0.82 ×
                // base. Live tiles instead get a translucent copy over whatever lies behind them.
                val surfaceColor = if (archived) {
                    val base = if (dark) Color(0xFF1C1C1E) else Color.White
                    Color(
                        red = indicator.color.red * surfaceAlpha + base.red * (1F - surfaceAlpha),
                        green = indicator.color.green * surfaceAlpha + base.green * (1F - surfaceAlpha),
                        blue = indicator.color.blue * surfaceAlpha + base.blue * (1F - surfaceAlpha),
                    )
                } else indicator.color.copy(alpha = surfaceAlpha)
                // Archived tiles have no border. The required tile gets a thicker, more opaque
                // outline than the others.
                val border = if (archived) Modifier else Modifier.border(
                    width = if (required) 1.dp else 0.5.dp,
                    color = indicator.color.copy(if (required) 0.5F else 0.3F),
                    shape = shape,
                )
                // The semantics modifier comes before clickable, so the custom description is set
                // on the tile together with its button role.
                Column(
                    modifier = Modifier
                        .size(30.dp)
                        .background(surfaceColor, shape)
                        .then(border)
                        .semantics { contentDescription = accessibilityLabel }
                        .then(clickModifier),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    ReportGlyph(indicator.icon, indicator.color, 17)
                    // The quarantine count is not drawn inside its tile; it appears as the day
                    // text below instead.
                    displayedCount?.takeIf { indicator != quarantineIndicator }?.let { count ->
                        Text(
                            text = count,
                            color = indicator.color,
                            fontSize = 9.sp,
                            lineHeight = 9.45.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            // This text is emitted after the tile's Row inside the outer Column, so it sits under
            // the quarantine tile.
            if (indicator == quarantineIndicator) {
                indicator.count?.let { days ->
                    Text(
                        "$days д.",
                        color = if (dark) Color.White else Color.Black,
                        fontFamily = storefrontFont,
                        fontSize = 11.sp,
                        lineHeight = 13.sp,
                        letterSpacing = 0.sp,
                    )
                }
            }
        }
    }
}
