package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.round

private val dynamicsViolet = Color(0xFF7C5CFC)

@Composable
internal fun DynamicsPanel(
    title: String,
    subtitle: String,
    palette: DynamicsPalette,
    modifier: Modifier = Modifier,
    contentSpacing: Dp = 10.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clip comes before background so the surface takes the rounded corners. Padding comes after,
    // so the surface also fills the padded margin.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(palette.surface)
            .padding(18.dp),
    ) {
        Text(title, color = palette.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // An empty subtitle also drops its spacer, so the title sits directly above the 18dp gap.
        if (subtitle.isNotEmpty()) {
            Spacer(Modifier.height(5.dp))
            Text(subtitle, color = palette.muted, fontSize = 12.sp, lineHeight = 16.8.sp)
        }
        Spacer(Modifier.height(18.dp))
        Column(verticalArrangement = Arrangement.spacedBy(contentSpacing), content = content)
    }
}

@Composable
internal fun DynamicsTextAction(
    label: String,
    topInset: Dp = 0.dp,
    open: () -> Unit,
) {
    // The 44dp minimum keeps the tap target usable. The top inset is applied after clickable, so
    // it stays inside the tappable area.
    Box(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clickable(role = Role.Button, onClick = open)
            .padding(top = topInset),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(label, color = dynamicsViolet, fontSize = 13.sp)
    }
}

@Composable
private fun DynamicsAction(label: String, open: () -> Unit) {
    TextButton(onClick = open, contentPadding = PaddingValues(0.dp)) {
        Text(label, color = dynamicsViolet, fontSize = 13.sp)
    }
}

internal fun dynamicsQty(value: Number): String {
    // Locale.ROOT fixes the decimal separator as '.', and grouping uses a narrow no-break space so
    // numbers never wrap mid-value. One fraction digit, half-even: 1234567.25 gives "1 234 567.2"
    // and 3.0 gives "3".
    val symbols = DecimalFormatSymbols(Locale.ROOT).apply { groupingSeparator = '\u202F' }
    return DecimalFormat("#,##0.#", symbols).format(value)
}

// Rounds half to even before formatting as roubles.
internal fun dynamicsMoney(value: Double): String = "${dynamicsQty(round(value).toLong())} ₽"
