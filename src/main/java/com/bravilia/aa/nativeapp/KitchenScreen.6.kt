/*
 * Draws a collapsible card for one dish: a clickable header with title, id and plan weight, and,
 * when expanded, its shipment list. Real shipments and stores that have orders or trial entries
 * are merged into one list before any layout, so the header tint and the expanded body both come
 * from the same derived values.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card for one dish: a header row, and when expanded the dish's shipments, completed with
// placeholder shipments for stores that have orders or trial entries but no planned shipment.
@Composable
internal fun KitchenDishCard(
    id: String,
    title: String,
    dish: KitchenDish?,
    orders: List<KitchenOrder>,
    expanded: Boolean,
    colors: KitchenColors,
    weightAction: (() -> Unit)?,
    historyAction: (() -> Unit)?,
    openShipment: (KitchenShipment, List<KitchenOrder>) -> Unit,
    toggle: () -> Unit,
) {
    // With no dish there are no planned shipments, so every entry in the list comes from orders or
    // trial stores.
    val shipments = dish?.shipments.orEmpty()
    // Keys preserve the order in which each store first appears in orders; the map is handed to
    // KitchenShipments for lookup by store.
    val ordersByStore = orders.groupBy { it.store }
    val shipmentShops = shipments.mapTo(mutableSetOf()) { it.code }
    val trialStores = dish?.trialStores ?: emptyMap()
    // Either field being non-null counts as an active trial, even when the trial store map itself
    // is absent.
    val trialActive = dish?.trial != null || dish?.trialStores != null
    // Both key sets merge into a set, so a store is added once. For example, shipments A and B,
    // order stores B and C, and trial stores C and D give A, B, then placeholders for C and D with
    // no shipment data.
    val shipmentList = shipments + (ordersByStore.keys + trialStores.keys)
        .filterNot { it in shipmentShops }
        .map { KitchenShipment(it, it, null) }
    // Only planned shipments count, so a card holding just placeholders keeps the transparent,
    // unhighlighted panel.
    val started = shipments.isNotEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 7.dp)
            .kitchenPanel(
                colors = colors,
                tint = if (started) colors.success.copy(alpha = 0.12f) else Color.Transparent,
                highlight = started,
            )
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .animateContentSize(tween(180)),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Width left after a fixed 64dp, never below 120dp.
            val columnWidth = (maxWidth - 64.dp).coerceAtLeast(120.dp)
            // The whole header row toggles; the caller owns the expanded flag and passes it back
            // in.
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = toggle),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Column(
                    modifier = Modifier.width(columnWidth),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Column {
                        Text(
                            title,
                            color = colors.ink,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 21.5.sp,
                        )
                        // A missing dish marks the id with the manual label.
                        Text(if (dish != null) id else "$id - ${stringResource(R.string.kitchen_manual)}", color = colors.secondary, fontSize = 14.5.sp, lineHeight = 17.sp)
                    }
                    // Without a dish there is no plan weight, so the row is skipped entirely.
                    if (dish != null) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        KitchenPlanWeight(dish, orders.isNotEmpty(), colors, weightAction, historyAction)
                    }
                }
                Text(
                    text = if (expanded) "⌄" else "›",
                    color = colors.secondary,
                    fontSize = 34.sp,
                )
            }
        }
        if (expanded) {
            Spacer(Modifier.height(10.dp))
            // The list is empty only when there are no shipments, no orders and no trial stores.
            if (shipmentList.isEmpty()) {
                Text(
                    stringResource(R.string.kitchen_shipments_unplanned),
                    color = colors.secondary,
                    fontSize = 15.sp,
                )
            } else {
                Text(
                    stringResource(R.string.kitchen_shipments),
                    color = colors.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 19.sp,
                )
                Spacer(Modifier.height(6.dp))
                KitchenShipments(
                    shipments = shipmentList,
                    orders = ordersByStore,
                    colors = colors,
                    openShipment = openShipment,
                    trialStores = trialStores.takeIf { trialActive },
                )
            }
        }
    }
}
