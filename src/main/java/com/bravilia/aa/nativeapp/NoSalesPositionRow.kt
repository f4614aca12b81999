package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravilia.aa.nativeapp.sync.NoSalesWireRow

/**
 * One position of a store's report. The row of NoSalesScreen.12 and the card of NoSalesReportCard.2
 * stay out of the build (their product-actions menu and metrics call names that exist nowhere), so the
 * row is drawn plainly from the built card parts: the check state's colours, name and barcode, the
 * check indicators with the edit entry, and the warehouse request.
 */
@Composable
internal fun NoSalesPositionRow(
    screen: SessionScreen.NoSales,
    row: NoSalesWireRow,
    visible: NoSalesWireRow,
    today: String,
    model: SessionViewModel,
    list: LazyListState,
    locked: Boolean = false,
) {
    val canEdit = !screen.locking && !locked && screen.canEditRow(row)
    val hasLocalPhoto = screen.drafts[row.id]?.localPhoto != null
    val dark = artDarkTheme()
    val state = if (locked) NoSalesCardState.Locked else visible.reportCardState(today, hasLocalPhoto)
    val background = when (state) {
        NoSalesCardState.Checked -> Color(if (dark) 0xFF0D2B0D else 0xFFE8F5E9)
        NoSalesCardState.Deferred -> Color(if (dark) 0xFF2C2416 else 0xFFFFF8E1)
        NoSalesCardState.Warehouse -> Color(if (dark) 0xFF172030 else 0xFFEBF2FF)
        NoSalesCardState.Locked -> Color(if (dark) 0xFF2C2C2E else 0xFFE5E5EA)
        NoSalesCardState.Unchecked -> if (dark) Color(0xFF1C1C1E) else Color.White
    }
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .background(background, shape)
            .border(1.dp, Color(if (dark) 0xFF38383A else 0xFFE5E5EA), shape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            visible.productName ?: visible.productId,
            color = if (dark) Color.White else Color.Black,
            fontFamily = storefrontFont,
            fontWeight = FontWeight.SemiBold,
            fontSize = 16.sp,
        )
        visible.barcode?.let { Text(it, color = Color(0xFF8E8E93), fontFamily = storefrontFont, fontSize = 13.sp) }
        ReportCardIndicators(
            visible,
            hasLocalPhoto = hasLocalPhoto,
            editInspection = if (canEdit) ({ model.editInspection(row) }) else null,
        )
        visible.requestQuantityDecimal?.let { quantity -> Row { WarehouseRequestBadge(quantity) } }
    }
}
