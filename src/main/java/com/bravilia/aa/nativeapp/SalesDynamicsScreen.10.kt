package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val dynamicsViolet = Color(0xFF7C5CFC)
private val dynamicsMint = Color(0xFF19B68B)

@Composable
internal fun DynamicsExtraExample(
    example: SalesDynamicsEffect,
    stores: Map<String, String>,
    palette: DynamicsPalette,
    confirm: (SalesDynamicsCheck) -> Unit,
) {
    val check = example.check
    // A store key missing from the stores map is shown as the raw key rather than left blank.
    val storeName = stores[check.position.store] ?: check.position.store
    // Clickable comes before padding, so the 10 dp vertical padding is part of the tap target, and
    // a tap anywhere in the row passes this example's check to confirm.
    Column(
        modifier = Modifier.fillMaxWidth().clickable(role = Role.Button) { confirm(check) }.padding(vertical = 10.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // Long names stop at two lines with an ellipsis, which keeps each row's height bounded.
        Text(check.name, color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2)
        Spacer(Modifier.height(5.dp))
        Text("$storeName · ${dynamicsDate(check.day)} · ${check.manager}", color = palette.muted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            DynamicsPill("${dynamicsQty(example.before)} → ${dynamicsQty(example.after)} за ${example.days} дн.", dynamicsMint)
            // This pill appears only when revived is set, and its text is fixed rather than built
            // from example.days.
            if (example.revived) DynamicsPill("7 дней без продаж → продано", dynamicsViolet)
        }
    }
}

@Composable
private fun DynamicsPill(label: String, color: Color) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(color.copy(alpha = 0.10f))
            .padding(horizontal = 8.dp, vertical = 5.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun DynamicsFinancePanel(
    finance: SalesDynamicsFinance,
    names: Map<String, String>,
    palette: DynamicsPalette,
    showStock: Boolean,
    toggleStock: () -> Unit,
    openReport: (SalesDynamicsCheck) -> Unit,
) {
    DynamicsPanel(
        "Результат в деньгах",
        "Оценка в текущих ценах магазинов, не фактическая выручка.",
        palette,
    ) {
        // The panel's own content scope is passed on as scope, so the finance content is laid out
        // inside this panel.
        finance(
            finance = finance,
            p = palette,
            onToggleEstimate = toggleStock,
            showEstimate = showStock,
            onReport = openReport,
            storeNames = names,
            scope = this,
        )
    }
}
