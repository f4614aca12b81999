/*
 * Renders a kitchen shipment's details dialog and supplies the helpers it uses to colour the
 * shipment number, format history timestamps and format weights. KitchenShipmentDetails fills a
 * CulinaryAlertPanel with a title, the store, one entry per preorder and one entry per history
 * change, then a divider and a close action. Weights pass through kitchenWeight and then the
 * culinary_quantity string resource, so every quantity shown uses the same format.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date

/**
 * A preorder takes priority over an edit, so a shipment that is both preordered and edited gets
 * the preorder colour.
 */
internal fun kitchenShipmentNumberColor(colors: KitchenColors, hasPreorder: Boolean, edited: Boolean): Color =
    when {
        hasPreorder -> colors.preorder
        edited -> colors.warning
        else -> colors.shipment
    }

@Composable
internal fun KitchenShipmentDetails(
    shipment: KitchenShipment,
    orders: List<KitchenOrder>,
    colors: KitchenColors,
    close: () -> Unit,
) {
    CulinaryAlertPanel(colors.dark, close) { textColor, dividerColor ->
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An empty history selects the preorder-details title; any recorded change selects the
            // history title.
            CulinaryAlertText(
                stringResource(
                    if (shipment.history.isEmpty()) R.string.kitchen_preorder_details
                    else R.string.kitchen_shipment_history
                ),
                textColor,
                17,
                22,
                0.0,
                weight = FontWeight.SemiBold,
            )
            CulinaryAlertText(shipment.store, textColor, 13, 18, 0.0, modifier = Modifier.padding(top = 4.dp))
            orders.forEach { order ->
                CulinaryAlertText(
                    stringResource(R.string.kitchen_shipment_preorder, kitchenWeightLabel(order.weight)),
                    colors.preorder,
                    13,
                    18,
                    0.0,
                    modifier = Modifier.padding(top = 8.dp),
                )
                // A null note shows nothing; each non-null note appears directly under its
                // preorder line.
                order.note?.let {
                    CulinaryAlertText(it, textColor, 13, 18, 0.0)
                }
            }
            shipment.history.forEach { change ->
                CulinaryAlertText(
                    "${change.actor} · ${kitchenHistoryTime(change.at) ?: "—"}",
                    textColor,
                    13,
                    18,
                    0.0,
                    modifier = Modifier.padding(top = 12.dp),
                )
                // With no previous quantity, a resource string wraps the new quantity instead of
                // showing an old → new pair.
                val quantity = kitchenWeightLabel(change.quantity)
                CulinaryAlertText(
                    change.previous?.let { "${kitchenWeightLabel(it)} → $quantity" }
                        ?: stringResource(R.string.kitchen_shipment_previous_missing, quantity),
                    textColor,
                    13,
                    18,
                    0.0,
                )
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
        CulinaryAlertAction(R.string.kitchen_close, colors.accent, true, close)
    }
}

/**
 * Yields null when raw is null or the parser returns null. The parsed value is divided by 1000 to
 * get the milliseconds Date expects, then formatted as day.month hour:minute with a fixed suffix.
 */
fun kitchenHistoryTime(raw: String?): String? =
    raw
        ?.let(NoSalesTimestampParser()::instant)
        ?.let { preorderDateFormat("dd.MM HH:mm").format(Date(it / 1_000)) + " МСК" }

/**
 * Rounds to three decimals and drops trailing zeros, then uses a comma as the decimal mark: 1.2500
 * becomes "1,25", and 100 becomes "100" because toPlainString avoids the 1E+2 form.
 */
private fun kitchenWeight(weight: BigDecimal): String =
    weight.setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString().replace('.', ',')

@Composable
fun kitchenWeightLabel(weight: BigDecimal): String =
    stringResource(R.string.culinary_quantity, kitchenWeight(weight))
