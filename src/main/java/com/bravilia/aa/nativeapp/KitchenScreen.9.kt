/*
 * Lays out kitchen shipments in a two-column grid with dividers, filling the left column first and
 * then the right. Each cell shows the store name beside a bold weight figure that shrinks to fit
 * one line, with a trial weight above the figure when trialStores is non-null. Two flags set the
 * figure's colour and whether it is clickable: whether the shipment has history entries, and
 * whether orders holds a non-empty list under its code. Tapping an enabled figure passes the
 * shipment and those orders to openShipment; the function keeps no state of its own.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.math.BigDecimal

/**
 * orders is keyed by shipment code, and a code missing from the map counts the same as an empty
 * list.
 */
@Composable
internal fun KitchenShipments(
    shipments: List<KitchenShipment>,
    orders: Map<String, List<KitchenOrder>>,
    colors: KitchenColors,
    openShipment: (KitchenShipment, List<KitchenOrder>) -> Unit,
    trialStores: Map<String, BigDecimal?>?,
) {
    // Number of grid rows, rounded up so an odd count gets a last half-filled row: 5 shipments
    // give 3 rows, and 0 shipments give none, so nothing is drawn.
    val columns = (shipments.size + 1) / 2
    // One softened border colour is shared by the horizontal and vertical dividers.
    val divider = colors.border.copy(alpha = 0.65f)
    // Dividers go only between rows, never above the first.
    repeat(columns) { row ->
        if (row > 0) HorizontalDivider(thickness = 1.dp, color = divider)
        // Minimum intrinsic height makes the row as tall as its tallest cell, so the fillMaxHeight
        // vertical divider spans the full row.
        Row(
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            verticalAlignment = Alignment.Top
        ) {
            repeat(2) { column ->
                if (column > 0) {
                    Spacer(Modifier.fillMaxHeight().width(1.dp).background(divider))
                }
                // Column-major indexing: with 5 shipments and 3 rows, row 0 holds indices 0 and 3,
                // and row 2 holds 2 and 5; index 5 is out of range, so getOrNull yields null.
                val shipment = shipments.getOrNull(row + column * columns)
                val cellModifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 7.dp, vertical = 6.dp)
                if (shipment == null) {
                    // An empty cell keeps the same weight and padding, so the filled left cell
                    // stays at half width.
                    Spacer(cellModifier)
                } else {
                    Row(
                        cellModifier,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The store name takes half the cell and is end-aligned so it sits against
                        // the weight; a long name is cut to one line with an ellipsis.
                        Text(
                            shipment.store,
                            Modifier.weight(1f),
                            color = colors.ink,
                            fontSize = 20.sp,
                            lineHeight = 24.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.End,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false
                        )
                        val shown = shipment.weight
                        // The same orders found here are what openShipment receives on tap.
                        val tempOrders = orders[shipment.code].orEmpty()
                        val hasTempComment = tempOrders.isNotEmpty()
                        val hasLogisticsComment = shipment.history.isNotEmpty()
                        // A null weight shows a dash, and any zero value shows a plain 0,
                        // including one with scale such as 0.00, since signum ignores scale. Only
                        // nonzero weights are formatted.
                        val shownLabel = when {
                            shown == null -> "—"
                            shown.signum() == 0 -> "0"
                            else -> kitchenWeightLabel(shown)
                        }
                        // A description is produced only for a missing weight, so the dash is
                        // announced with the resource text.
                        val unavailableLabel = if (shown == null) {
                            stringResource(R.string.kitchen_shipment_unavailable)
                        } else {
                            null
                        }
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // A null map hides the trial line entirely, while a map lacking this
                            // code still shows it and passes null.
                            trialStores?.let { takenByStore ->
                                CulinaryTrialWeight(takenByStore[shipment.code], colors.dark)
                            }
                            // The figure is clickable only when there is history or at least one
                            // order, so a cell with neither ignores taps. Auto-size steps the font
                            // down from 20sp to 9sp until the single line fits.
                            BasicText(
                                text = buildAnnotatedString {
                                // The unit suffix is split off and re-added at 0.8em, so the
                                // number draws full size and the unit smaller; a label without the
                                // suffix is appended whole.
                                val numberPart = shownLabel.removeSuffix(" кг")
                                append(numberPart)
                                if (shownLabel.endsWith(" кг")) {
                                    withStyle(SpanStyle(fontSize = 0.8.em)) { append(" кг") }
                                }
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .then(
                                        if (hasLogisticsComment || hasTempComment)
                                            Modifier.clickable(
                                                role = Role.Button,
                                                onClick = {
                                                    openShipment(shipment, tempOrders)
                                                }
                                            )
                                        else Modifier
                                    )
                                    .semantics {
                                        // When the weight is present no description is set, so the
                                        // visible text is what gets read.
                                        unavailableLabel?.let {
                                            contentDescription = it
                                        }
                                    },
                                style = LocalTextStyle.current.copy(
                                    color = kitchenShipmentNumberColor(
                                        colors = colors,
                                        hasPreorder = hasTempComment,
                                        edited = hasLogisticsComment
                                    ),
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold
                                ),
                                maxLines = 1,
                                autoSize = TextAutoSize.StepBased(
                                    minFontSize = 9.sp,
                                    maxFontSize = 20.sp
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}
