package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

// Shadowed panel holding the inspection form; shown only when report buttons are enabled.
// Short screens (below 760dp) get tighter padding and spacing.
@Composable
private fun NoSalesInspectionReportPanel(
    sales: SessionScreen.NoSales,
    row: NoSalesWireRow,
    d: Double?,
    d1: Double?,
    model: SessionViewModel,
    state: State<CatalogProduct?>,
) {
    // When false, nothing is emitted, so the panel takes no space.
    if (sales.showReportButtons) {
        val panelDark = artDarkTheme()
        val panelShape = RoundedCornerShape(16.dp)
        val config = LocalConfiguration.current
        // The same shape goes to the shadow and the background so their corners line up. Dark
        // theme uses a heavier shadow alpha and a dark fill instead of white.
        Column(
            modifier = Modifier.fillMaxWidth().dropShadow(panelShape, Shadow(radius = 12.dp, color = Color.Black.copy(alpha = if (panelDark) 0.30f else 0.06f), offset = DpOffset(0.dp, 4.dp))).background(if (panelDark) Color(0xFF1C1C1E) else Color.White, panelShape).padding(if (config.screenHeightDp < 760) 10.dp else 14.dp),
            verticalArrangement = Arrangement.spacedBy(if (config.screenHeightDp < 760) 6.dp else 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Reading state.value here subscribes this panel to the catalog product, so the form
            // recomposes when it changes; while it is null, the form gets one built from the row's
            // id, name and barcode.
            NoSalesInspectionForm(sales, row, state.value ?: CatalogProduct.fromRow("", mapOf("id" to row.productId, "name" to (row.productName?.takeIf { it.isNotBlank() } ?: row.productId), "barcode" to row.barcode)), d, d1, model)
        }
    }
}
