/*
 * Builds the warehouse screen from the state and flags its caller passes in: a fixed header, a
 * fixed action row, and a scrolling body below them. The body's content is picked by a single
 * when, where the first matching condition wins, so it shows a waiting, sign-in, error, loading or
 * empty panel, or else the order list. User actions leave through callbacks: the header calls
 * back, openSidebar or refresh, the action button calls openNewOrder, and each order tile calls
 * openCollection with its own ticket.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Keeps no state of its own beyond the remembered scroll position, so whatever the parameters say
 * on each recomposition is exactly what gets drawn.
 */
@Composable
fun WarehouseScreen(
    state: WarehouseState,
    refreshing: Boolean,
    palette: TaskPalette,
    expandedTicketId: String?,
    pickedOrder: WarehousePickedOrder?,
    loadingPickedOrder: Boolean,
    creating: Boolean,
    savingLineId: String?,
    packingOrderId: String?,
    sendingOrderId: String?,
    packLabeling: WarehousePackLabeling?,
    sendingCarrier: String?,
    savePickedQuantity: (TaskLineView, String?, String, (WarehouseOperationResult) -> Unit) -> Unit,
    updatePackLabeling: (WarehouseOrderView?, WarehousePickedOrder?, WarehousePackLabeling) -> Unit,
    openCollection: (WarehouseOrderView) -> Unit,
    closeCollection: () -> Unit,
    packOrder: (String, (WarehouseOperationResult) -> Unit) -> Unit,
    sendOrder: (String, String, (WarehouseOperationResult) -> Unit) -> Unit,
    openNewOrder: () -> Unit,
    closeNewOrder: () -> Unit,
    submitNewOrder: (CreateWarehouseOrderInput, (WarehouseOperationResult) -> Unit) -> Unit,
    back: () -> Unit,
    openSidebar: () -> Unit,
    refresh: () -> Unit,
) {
    // Fills the whole screen, with black behind the content when the palette is dark and light
    // grey otherwise.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(if (palette.dark) Color.Black else Color(0xFFF2F2F2)),
    ) {
        // The header's home action is wired to openSidebar, so it opens the sidebar rather than
        // leaving the screen.
        WarehouseHeader(
            refreshing = refreshing,
            palette = palette,
            back = back,
            home = openSidebar,
            refresh = refresh,
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The button is enabled in every state, including while the body shows an error or a
            // waiting panel, so a new order can be started at any time.
            CompactButton(
                text = stringResource(R.string.new_warehouse_order),
                enabled = true,
                primary = true,
                palette = palette,
                onClick = openNewOrder,
            )
            Spacer(modifier = Modifier.width(8.dp))
            // weight(1f) gives this text the row's width left over after the button and spacer; it
            // wraps to at most two lines and then ends in an ellipsis.
            Text(
                text = stringResource(R.string.receiving_orders_waiting_for_collection),
                modifier = Modifier.weight(1f),
                color = palette.subtle,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // weight(1f) gives the body all the height below the header and action row. Because the
        // scroll modifier sits only here, those two stay in place while the list scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Order matters here: if the app is waiting to go online and an error is also set,
            // only the waiting panel appears. The error view appears only once awaitingOnline and
            // missingBaseUrl are both false.
            when {
                state.awaitingOnline -> EmptyWarehousePanel(
                    title = stringResource(R.string.warehouse),
                    message = stringResource(R.string.warehouse_awaiting_online),
                    pulsing = true,
                    palette = palette,
                )
                state.missingBaseUrl -> EmptyWarehousePanel(
                    title = stringResource(R.string.not_logged_in),
                    message = stringResource(R.string.sign_in_required),
                    pulsing = false,
                    palette = palette,
                )
                state.error != null -> WarehouseErrorView(
                    message = state.error,
                    palette = palette,
                    retry = refresh,
                )
                // Matches only while a refresh runs and no orders are loaded yet. A refresh with
                // orders already present falls through to the list, so the tiles stay visible
                // during the reload.
                refreshing && state.orders.isEmpty() -> EmptyWarehousePanel(
                    title = stringResource(R.string.warehouse),
                    message = stringResource(R.string.warehouse_login_refresh_hint),
                    pulsing = true,
                    palette = palette,
                )
                // Tests displayOrders, not orders, so a non-empty orders list that yields no
                // display entries still shows the no-orders message.
                state.displayOrders.isEmpty() -> EmptyWarehousePanel(
                    title = stringResource(R.string.warehouse),
                    message = stringResource(R.string.no_warehouse_orders),
                    pulsing = false,
                    palette = palette,
                )
                else -> {
                    // Each tile's onOpen captures its own ticket, and the parent column's spacedBy
                    // puts 10dp between tiles.
                    state.displayOrders.forEach { ticket ->
                        WarehouseOrderTile(
                            ticket = ticket,
                            palette = palette,
                            onOpen = { openCollection(ticket) },
                        )
                    }
                }
            }
        }
    }

}
