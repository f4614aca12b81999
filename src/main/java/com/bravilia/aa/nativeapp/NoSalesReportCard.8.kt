/*
 * Renders two badges for a no-sales report card: a print-request badge that shows a one-letter
 * code for the label type next to an icon, and a warehouse-request badge that shows a quantity.
 * Both draw the same shadowed, rounded gradient background from one private modifier. A BigDecimal
 * extension turns quantities into short text.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

@Composable
internal fun PrintRequestBadge(type: String, confirmed: Boolean) {
    // One-letter abbreviation of the requested label format.
    val letter = when (type.lowercase(Locale.ROOT)) {
        "large", "medium", "standard" -> "\u0421"
        "small", "mini" -> "\u041c"
        "sticky" -> "\u041f"
        "discount" -> "\u0421"
        else -> "\u0426"
    }
    val fill = if (confirmed) Color(0xff16a34a) else Color(0xffe11d48)
    val stroke = if (confirmed) Color(0xff15803d) else Color(0xffbe123c)
    // The letter is passed into the string resource, so screen readers hear the label code
    // together with whether it is confirmed.
    val description = stringResource(if (confirmed) R.string.no_sales_print_confirmed else R.string.no_sales_print_pending, letter)
    Row(
        modifier = Modifier
            .reportBadgeBackground(fill, stroke)
            .semantics { contentDescription = description }
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReportGlyph(if (confirmed) '\uf3ff' else '\uf48d', Color.White, 12)
        Text(letter, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, lineHeight = 13.sp)
    }
}

@Composable
internal fun WarehouseRequestBadge(quantity: String) {
    val description = stringResource(R.string.no_sales_card_request_pending, quantity)
    Text(
        quantity,
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 22.sp,
        modifier = Modifier
            .reportBadgeBackground(Color(0xffF97316), Color(0xffEA580C))
            .semantics { contentDescription = description }
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/**
 * Rounds half-up to two places, then drops trailing zeros and avoids exponent notation: 3.005
 * gives "3.01", 2.50 gives "2.5", and 10.00 gives "10", not "1E+1".
 */
internal fun BigDecimal.requestLabel(): String = setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/**
 * The shadow and the background use the same 10dp shape, so the shadow follows the badge outline.
 * The shadow is the primary colour at 40% alpha, shifted 2dp down, and the gradient runs from the
 * top-left to the bottom-right.
 */
private fun Modifier.reportBadgeBackground(primary: Color, secondary: Color): Modifier = dropShadow(
    RoundedCornerShape(10.dp),
    Shadow(radius = 6.dp, color = primary.copy(alpha = 0.4f), offset = DpOffset(0.dp, 2.dp)),
).background(Brush.linearGradient(listOf(primary, secondary)), RoundedCornerShape(10.dp))
