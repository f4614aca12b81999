package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun DynamicsMetric(
    label: String,
    value: String,
    note: String,
    glyph: Char,
    color: Color,
    palette: DynamicsPalette,
    modifier: Modifier
) {
    // The caller's modifier comes first, so any size or padding it sets lies outside the rounded
    // background.
    Column(
        modifier
            .clip(RoundedCornerShape(19.dp))
            .background(palette.surface)
            .padding(15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ReportGlyph(glyph, color, size = 20)
        Spacer(Modifier.height(12.dp))
        Text(
            value,
            color = palette.ink,
            fontWeight = FontWeight.Bold,
            fontSize = 25.sp,
            letterSpacing = (-0.7).sp
        )
        Spacer(Modifier.height(5.dp))
        Text(
            label,
            color = palette.ink,
            fontWeight = FontWeight.SemiBold,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(3.dp))
        Text(
            note,
            color = palette.muted,
            fontSize = 10.sp
        )
    }
}

/**
 * Shows one check's effect as a before-and-after pair sharing the same day count.
 */
@Composable
private fun DynamicsFirstExample(
    effect: SalesDynamicsEffect,
    stores: Map<String, String>,
    palette: DynamicsPalette,
    confirm: (SalesDynamicsCheck) -> Unit
) {
    val check = effect.check
    // Falls back to the raw store key when the map has no display name for it.
    val storeName = stores[check.position.store] ?: check.position.store
    DynamicsPanel(
        "Вот реальный пример",
        "$storeName · проверил(а) ${check.manager}",
        palette,
        padding = 0.dp
    ) {
        Text(
            check.name,
            color = palette.ink,
            fontWeight = FontWeight.SemiBold,
            fontSize = 17.sp
        )
        Spacer(Modifier.height(14.dp))
        // A revived effect replaces the before-quantity with the fixed seven-day no-sales text, so
        // effect.before is not shown then.
        DynamicsExampleStep(
            if (effect.revived) "7 дней без единой продажи" else "До проверки: ${dynamicsQty(effect.before)} ед. за ${effect.days} дн.",
            '\uf736',
            dynamicsViolet,
            palette.ink
        )
        ReportGlyph('\uf35d', palette.muted, size = 20, modifier = Modifier.padding(start = 25.dp, top = 5.dp, bottom = 5.dp))
        DynamicsExampleStep(
            "После проверки: ${dynamicsQty(effect.after)} ед. за ${effect.days} дн.",
            '\uf3fe',
            dynamicsMint,
            dynamicsMint
        )
        // Keyed on confirm and check, so the action gets the same lambda across recompositions
        // until either changes.
        DynamicsTextAction("Открыть подтверждающий отчёт →", 14.dp, remember(confirm, check) { { confirm(check) } })
    }
}

@Composable
private fun DynamicsExampleStep(label: String, glyph: Char, accent: Color, textColor: Color) {
    val strong = glyph == '\uf3fe'
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(accent.copy(alpha = if (strong) 0.10f else 0.07f))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ReportGlyph(glyph, accent, size = 25)
        Text(
            label,
            Modifier.weight(1f),
            color = textColor,
            fontWeight = if (strong) FontWeight.Bold else FontWeight.Normal,
            fontSize = if (strong) 15.sp else 14.sp
        )
    }
}

private val dynamicsViolet = Color(0xFF7C5CFC)
private val dynamicsMint = Color(0xFF19B68B)
